/*
 * UserException with code 1, the login error text and no cause.
 */
package com.bravazo.dropfolio.exceptions;

import com.bravazo.dropfolio.R;

public class InvalidLoginException extends UserException {
	public InvalidLoginException() {
		super(1, R.string.error_login, null);
	}

}
