package com.appleframework.rest;

/**
 * Stand-in for the appleframework REST request: gives the raw servlet request of the call.
 */
public abstract class AbstractRestRequest {

	public abstract RestRequestContext getRestRequestContext();

	public interface RestRequestContext {
		Object getRawRequestObject();
	}
}
