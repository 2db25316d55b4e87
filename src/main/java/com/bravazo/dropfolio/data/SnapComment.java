/*
 * Holds one comment's id, date, text, and author id and name as serializable strings set by the
 * constructor.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;

public class SnapComment implements Serializable {
	private static final long serialVersionUID = 3658058585378363346L;
	public String m_id;
	public String m_date;
	public String m_text;
	public String m_userId;
	public String m_user;
	
	public SnapComment(String id, String date, String text, String userId, String user) {
		m_id = id;
		m_date = date;
		m_text = text;
		m_userId = userId;
		m_user = user;
	}
}
