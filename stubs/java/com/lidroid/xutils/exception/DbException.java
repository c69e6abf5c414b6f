/** Stand-in for xUtils 2 (not served here): a failed DbUtils operation. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
