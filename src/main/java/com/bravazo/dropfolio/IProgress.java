/*
 * Lets work hand over its progress dialog and later have it dismissed.
 */
package com.bravazo.dropfolio;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress {
	public void setProgress(MaterialDialog dialog);
	public void stopProgress();
}
