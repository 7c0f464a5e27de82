/*
 * Item kinds: local or remote video and photo, preview, unknown.
 */
package com.talrenor.model;

public enum MediaType {
		LOCAL_VIDEO,LOCAL_PHOTO,REMOTE_VIDEO,REMOTE_PHOTO, PREVIEW, UNKNOWN
}
