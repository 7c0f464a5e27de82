package app.model;

/**
 * Enum of four preview-mode constants distinguishing still and video previews.
 */
public enum PreviewMode {
	ICH_STILL_PREVIEW_MODE, ICH_VIDEO_PREVIEW_MODE, ICH_TIMELAPSE_STILL_PREVIEW_MODE, ICH_TIMELAPSE_VIDEO_PREVIEW_MODE;
}
