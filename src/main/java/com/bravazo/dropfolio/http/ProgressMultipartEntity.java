/*
 * Holds the UploadData passed to its constructor in a package-private field.
 */
package com.bravazo.dropfolio.http;

import com.bravazo.dropfolio.data.UploadData;

public class ProgressMultipartEntity {
	UploadData data;

	public ProgressMultipartEntity(UploadData data) {
		this.data = data;
	}
}
