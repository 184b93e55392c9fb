package com.appleframework.exception;

/**
 * Stand-in for the appleframework checked exception: an error code with its message.
 */
public class AppleException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public AppleException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
