/*
 * Spring controller, registered as a plugin extension, that exposes connected callbacks in two
 * ways. A JSON table endpoint pages through the list from callbackService for a Bootstrap table. A
 * connect endpoint looks up one callback by UUID and registers a terminal session factory over
 * that callback's existing SSH connection with TerminalConnectionService. It then redirects the
 * browser to the terminal page for the returned session id. When asked, the factory opens a
 * session channel over a client built on that connection and waits up to 30 seconds for it.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.BootstrapTableController;
import com.elvevik.api.json.BootstrapTablePageProcessor;
import com.elvevik.api.json.BootstrapTableResult;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.elvevik.plugins.term.TerminalConnectionService;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.callback.Callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class CallbackClientController extends BootstrapTableController<ConnectedCallback> implements PluginController {
	
	static Logger log = LoggerFactory.getLogger(CallbackClientController.class);
	
	@Autowired
	private CallbackService callbackService;
	
	@Autowired
	private App appService;
	
	@AutowiredExtension
	private SSHInterfaceService interfaceService;

	/**
	 * Returns one page of connected callbacks plus a total count, both produced by the processor
	 * passed to processDataTablesRequest.
	 */
	@RequestMapping(value = "/app/api/objects/callbacks/table", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public BootstrapTableResult<ConnectedCallback> tableCallbacks(HttpServletRequest request,@RequestParam(required = false, defaultValue = "asc")  String order,
			@RequestParam(required = false, defaultValue = "0") int offset, @RequestParam(required = false, defaultValue = "100") int limit)
            throws RepositoryException, UnknownEntityException, ObjectException {
		try {
			return processDataTablesRequest(request, new BootstrapTablePageProcessor() {
				
				@Override
				public Collection<?> getPage(String searchColumn, String searchPattern, int start, int length,
						String sortBy) throws UnauthorizedException, AccessDeniedException {
					
					// Each call reads the list afresh, so a page and the total from getTotalCount
					// can disagree if callbacks connect or drop in between.
					var cons = callbackService.getCallbacks();
					
					// Clamps the page to what is left. For example, with 5 callbacks, start 3 and
					// length 100, this gives length 2 and copies indexes 3 and 4. A start at or past
					// the list size gives an empty page.
					if(start >= cons.size()) {
						return new ArrayList<ConnectedCallback>();
					}
					length = Math.min(cons.size() - start, length);
					
					List<ConnectedCallback> results = new ArrayList<>();
					// The collection is copied to an array so a range can be cut by index, since a
					// Collection has no positional access.
					for(var con : Arrays.copyOfRange(cons.toArray(new ConnectedCallback[0]), start, start + length)) {
						results.add(con);
					}
					return results;
				}
				
				@Override
				public Long getTotalCount(String searchColumn, String searchPattern)
						throws UnauthorizedException, AccessDeniedException {
					// Counts all callbacks, so the total matches the unfiltered list that getPage
					// slices.
					return (long)callbackService.getCallbacks().size();
				}

			});
		} catch (Throwable e) {
			// Any failure, checked or not, is logged and rethrown as IllegalStateException with
			// the same message and cause.
			if (log.isErrorEnabled()) {
				log.error("GET api/objects/callbacks/table", e);
			}
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
	@RequestMapping(value = "/app/callbacks/connect/{uuid}", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			"application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void connectTerminal(HttpServletRequest req, HttpServletResponse resp, @PathVariable String uuid) throws RepositoryException, UnknownEntityException,
			ObjectException, IOException {

		// The callback found here is captured by the anonymous factory below for its memo and
		// connection.
		Callback con = callbackService.getCallbackByUUID(uuid);
		
		if(log.isInfoEnabled()) {
			log.info("Creating callback connection for {}", con.getUsername());
		}

		// The terminal service keeps this factory and calls its methods, and it returns the
		// session id used in the redirect.
		var sessionId = appService.getBean(TerminalConnectionService.class).registerConnection(new SshSessionFactory() {
			
			@Override
			public String getConnectionInfo() {
				// The callback's memo is shown as the connection info.
				return con.getMemo();
			}

			@Override
			public SessionChannelNG createSession(SshConnection con) {
				// Here con is the SSH connection parameter and shadows the captured callback of
				// the same name.
				return new SessionChannelNG(con);
			}

			@Override
			public SessionChannelNG openSession(SshConnection con, ConnectingStateFeedback feedback,
					ChannelEventListener... listeners) throws IOException, SshException {

				try {
					
					feedback.writeLine(String.format("Attaching to callback"));
					// Builds a client around the given connection rather than a new one, so no
					// host or credentials are needed here.
					var ssh = SshClient.SshClientBuilder.create(con).
							build();


					feedback.writeLine(String.format("Opening session"));
					var session = new SessionChannelNG(ssh.getConnection());
					// Listeners are attached before the channel is opened so they see its events
					// from the start.
					Arrays.asList(listeners).forEach(l -> session.addEventListener(l));
					ssh.getConnection().openChannel(session);
					// waitFor(30000) waits up to 30 seconds; if the open has not succeeded by
					// then, whether it is still pending or failed, an IOException is thrown.
					session.getOpenFuture().waitFor(30000);
					if(!session.getOpenFuture().isDoneAndSuccess()) {
						throw new IOException("Timeout waiting for session to open!");
					}
					feedback.writeLine(String.format("Session opened"));
					return session;
				}
				catch(Throwable e) {
					// Every failure is reported to the user through feedback, then rethrown as
					// IOException wrapping the cause, including the timeout thrown above.
					feedback.writeLine("Failed to attach: " + e.getMessage());
					throw new IOException(e.getMessage(), e);
				}
			}

			@Override
			public SshConnection getConnection() {
				return con.getConnection();
			}

			// The agent's connection outlives the terminal.
			@Override
			public boolean isDisconnectOnClose() {
				return false;
			}
		});
		
		// Ends the request with a redirect rather than a body, to /app/ui/term/ followed by the id
		// returned above.
		throw new UriRedirect(String.format("/app/ui/term/%s", sessionId));
	}
}
