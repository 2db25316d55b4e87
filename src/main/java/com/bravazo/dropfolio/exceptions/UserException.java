/*
 * Checked exception carrying an Android string resource id for display and an optional numeric
 * code. Both values stay -1 unless a constructor sets them.
 */
package com.bravazo.dropfolio.exceptions;

public class UserException extends Exception {
	private int m_text = -1;
	private int m_code = -1;
	
	public UserException(int text)  {
		m_text = text;
	}
	
	public UserException(int text, Throwable e) {
		super(e);
		m_text = text;
	}
	
	public UserException(int code, int text, Throwable e) {
		super(e);
		m_text = text;
		m_code = code;
	}
	
	public int getCode() {
		return m_code;
	}
	
	public int getResourceText() {
		return m_text;
	}
}
