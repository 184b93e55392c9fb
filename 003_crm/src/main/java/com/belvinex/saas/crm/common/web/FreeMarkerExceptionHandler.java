/*
 * A FreeMarker exception handler that writes nothing to the output on a template error. It aborts
 * rendering by rethrowing each error as an unchecked RuntimeException, keeping the original error
 * as the cause.
 */
package com.belvinex.saas.crm.common.web;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.Writer;

public class FreeMarkerExceptionHandler implements TemplateExceptionHandler {
	@Override
	public void handleTemplateException(TemplateException te, Environment env, Writer out)
			throws TemplateException {
		throw new RuntimeException("freeMarker error", te);
	}
}
