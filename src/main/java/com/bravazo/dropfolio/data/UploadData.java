/*
 * Serializable record of one upload: its source URL, caption and album details, privacy flags,
 * size, progress, error text and status. m_status starts at -1, which is the value of STATE_NEW.
 * The fragment and uploader fields are transient, so they come back null after deserialization.
 * Two records are equal when their m_url values match, and hashCode is derived from that same
 * field.
 */
package com.bravazo.dropfolio.data;

import androidx.fragment.app.Fragment;

import com.dropbox.core.v2.files.UploadUploader;

import java.io.Serializable;

public class UploadData implements Serializable {
	public static final int STATE_NEW = -1;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_FAILED = -2;
	public static final int STATE_STOP = -3;

	public String m_url = null;
	public String m_caption = null;
	public String m_description = null;
	public String m_keywords = null;
	public String m_album = null;
	public String m_albumTitle = null;
	public boolean m_hidden = false;
	public boolean m_family = false;
	public boolean m_friends = false;
	public long m_size = 0;
	public String m_uploadLocation = null;

	public int m_progress = 0;

	public transient Fragment m_fragment = null;
	public String m_error = null;
	public transient UploadUploader mUploader;
	
	public long m_status = -1;

	public boolean equals(Object o) {
		if (null == o)
			return false;
		UploadData data = (UploadData)o;
		return m_url.equals(data.m_url);
	}
	public int hashCode() {
		return m_url.hashCode();
	}
}
