package panorama.render;

/**
 * A shader that does not compile or a program that does not link.
 */
public class ShaderException extends Exception {

    /**
     * The message starts with "compile: " or "link: " and carries GL's info log.
     */
    public ShaderException(String message) {
        super(message);
    }
}
