/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): answers the global requests of
 * the names it supports.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.synergy.nio.ProtocolContext;

public interface GlobalRequestHandler<T extends ProtocolContext> {

	String[] supportedRequests();

	boolean processGlobalRequest(GlobalRequest request, ConnectionProtocol<T> connection, boolean wantreply,
			ByteArrayWriter out) throws GlobalRequestHandlerException;

	class GlobalRequestHandlerException extends Exception {

		private static final long serialVersionUID = 1L;

		public GlobalRequestHandlerException(String message) {
			super(message);
		}
	}
}
