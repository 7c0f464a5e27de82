package app.camera.control;

/**
 * Made by CameraManager.initialize, which keeps no reference to it. Nothing in the tree reads
 * anything from it, so it holds nothing.
 */
public class ConfigLoader {
}
