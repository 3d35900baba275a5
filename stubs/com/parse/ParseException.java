// Stands in for the Parse SDK and its server (the hosted service is shut down): the error that
// the store on this device reports.
package com.parse;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int OTHER_CAUSE = -1;
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int MISSING_OBJECT_ID = 104;
	public static final int USERNAME_MISSING = 200;
	public static final int USERNAME_TAKEN = 202;

	private final int code;

	public ParseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
