/*
 * Callback interface receiving an UploadData item through changed.
 */
package com.bravazo.dropfolio;

import com.bravazo.dropfolio.data.UploadData;

public interface UploadListener 
{
	public void changed(UploadData data);
}
