package app.model;

/**
 * Enum of six media-type constants, with ALL and UNKNOWN declared last.
 */
public enum MediaType
{
	ICH_TYPE_IMAGE, ICH_TYPE_VIDEO, ICH_TYPE_AUDIO, ICH_TYPE_TEXT, 
	ICH_TYPE_ALL, ICH_TYPE_UNKNOWN;
}
