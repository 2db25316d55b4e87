/*
 * Serializable set of counters for total bytes, hits, each image size and each video resolution,
 * held in public ints that start at -1 to mark values not yet filled.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;

public class SmugStatistics implements Serializable
{
	/**
	 * Standard long that defines the serial id
	 */
	private static final long serialVersionUID = 2004989456933147669L;

	public int m_bytes = -1;
	public int m_hits = -1;
	public int m_large = -1;
	public int m_medium = -1;
	public int m_original = -1;
	public int m_small = -1;
	public int m_video1280 = -1;
	public int m_video1920 = -1;
	public int m_video320 = -1;
	public int m_video640 = -1;
	public int m_video960 = -1;
	public int m_X2Large = -1;
	public int m_X3Large = -1;
	public int m_XLarge = -1;
}
