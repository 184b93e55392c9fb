package com.appleframework.exception;

/**
 * Stand-in for the appleframework service exception.
 */
public class ServiceException extends AppleException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String code, String message) {
		super(code, message);
	}
}
