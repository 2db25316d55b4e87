/*
 * Serializable highlight record whose int id, key and type are set once in the constructor and
 * only read through getters. The two TYPE constants give the type values for featured and random
 * highlights.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable
{
	public static final String TYPE_FEATURED = "Featured";
	public static final String TYPE_RANDOM = "Random";

	/**
	 * Standard long that defines the serial id
	 */
	private static final long serialVersionUID = 845801780870483381L;
	private int m_id = 0;
	private String m_key = null;
	private String m_type = null;
	
	public SmugHighlight(int id, String key, String type)
	{
		m_id = id;
		m_key = key;
		m_type = type;
	}

	public int getId()
	{
		return m_id;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getType()
	{
		return m_type;
	}
}
