/*
 * Serializable value holding one comment's id, date, text, author id and author name, set once
 * through the constructor, which takes userId before user.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;

public class SmugComment implements Serializable
{
	public String m_id = null;
	public String m_date = null;
	public String m_text = null;
	public String m_user = null;
	public String m_userId = null;
	
	/**
	 * Standard long that defines the serial id
	 */
	private static final long serialVersionUID = 3658058585378363346L;

	public SmugComment(String id, String date, String text, String userId, String user)
	{
		m_id = id;
		m_date = date;
		m_text = text;
		m_userId = userId;
		m_user = user;
	}
}
