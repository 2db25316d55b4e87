/*
 * Callback that receives a file path to scan.
 */
package com.bravazo.dropfolio;

public interface IMediaScanner {
	public void scan(String path);
}
