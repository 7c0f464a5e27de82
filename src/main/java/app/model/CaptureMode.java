/*
 * Enum of four mode constants, in declaration order for ordinal use.
 */
package app.model;

public enum CaptureMode {
	ICH_MODE_CAMERA, ICH_MODE_VIDEO, ICH_MODE_TIMELAPSE, ICH_MODE_UNDEFINED;
}
