package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.Callable;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Runs a page's own code on this thread as if a request were being served (for a job that the
 * licence check keeps its page from serving).
 */
public class OnRequest {

	public static <T> T run(HttpServletRequest request, Callable<T> task) throws Exception {
		Request.request.set(request);
		Request.response.set(new MockHttpServletResponse());
		try {
			return task.call();
		} finally {
			Request.request.remove();
			Request.response.remove();
		}
	}
}
