/*
 * Acts as a server-side session channel that relays a client's shell, command, subsystem,
 * environment, signal and terminal requests to a session channel on the proxied server, using the
 * SshClient stored on the connection. The remote session opens on the first request through
 * ensureChannelOpen. Each request that returns a result waits up to 30 seconds for the remote
 * reply. Data is copied both ways by listeners that queue each received chunk as a task, with one
 * queue per direction, and each task tops up a flow-control window before writing. Closing either
 * channel closes the other, and EOF is passed across in both directions.
 */
package com.elvevik.plugins.proxy;

import com.sshtools.client.SshClient;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.ExecutorOperationQueues;
import com.sshtools.common.ssh.RequestFuture;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.server.SessionChannelNG;
import com.sshtools.synergy.ssh.TerminalModes;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxySession extends SessionChannelNG {
	
	static Logger log = LoggerFactory.getLogger(ProxySession.class);
	
	protected SshClient ssh = null;
	protected com.sshtools.client.SessionChannelNG session;
	
	/**
	 * Each direction gets its own executor queue id, so remote-to-client and client-to-remote
	 * tasks are queued apart.
	 */
	private static final Integer PROXY_DATA_IN = ExecutorOperationQueues.generateUniqueQueue("ProxySession.channelDataIn");
	private static final Integer PROXY_DATA_OUT = ExecutorOperationQueues.generateUniqueQueue("ProxySession.channelDataOut");
	
	public ProxySession(SshConnection con) throws SshException {
		super(con, true);
		// The proxied client is read once, so it must be on the connection before this channel is
		// built.
		ssh = (SshClient)con.getProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION);
	}
	
	/**
	 * Returns at once when the remote session exists. If opening fails, session stays null, the
	 * caller reports failure, and the next request tries to open it again.
	 */
	protected void ensureChannelOpen() {
		
		if(session != null) {
			return;
		}
		

		setAutoconsume(true);
		try {
			session = ssh.openSessionChannel(true);
			session.addEventListener(new ChannelEventListener() {
				public void onChannelClose(Channel channel) {
					ProxySession.this.close();
				}
				public void onChannelEOF(Channel channel) {
					ProxySession.this.sendEOF();
				}
				public void onChannelDataIn(Channel channel, final ByteBuffer buffer) {
					// The bytes are copied out of the buffer before queuing because the task runs
					// after this listener has returned.
					final byte[] tmp = new byte[buffer.remaining()];
					buffer.get(tmp);
					channel.getConnection().addTask(PROXY_DATA_IN, new ConnectionAwareTask(channel.getConnection()) {
						protected void doTask() throws Throwable {
							try {
								long w = session.getLocalWindow().longValue();
								long m = session.getMinimumWindowSpace().longValue();
								// When the remote session's receive window falls below its
								// minimum, it is refilled to the maximum. For example, with a
								// maximum of 1048576, a minimum of 131072 and a window of 100000,
								// the adjustment is 948576.
								if(w < m) {
									long x = session.getMaximumWindowSpace().longValue();
									long c = x - w;
									session.sendWindowAdjust(new UnsignedInteger32(c));
								}
								// The blocking send runs inside the queued task, not in the
								// listener.
								ProxySession.this.sendChannelDataAndBlock(ByteBuffer.wrap(tmp));
							} catch (IOException e) {
								log.error("Failed to send proxy in session data", e);
							}
						}
					});
				}
			});
			// Handles the client-to-remote direction. It mirrors the listener above, but refills
			// this channel's own window before writing to the remote session.
			addEventListener(new ChannelEventListener() {
				public void onChannelClose(Channel channel) {
					session.close();				
				}
				public void onChannelDataIn(Channel channel, final ByteBuffer buffer) {
					final byte[] tmp = new byte[buffer.remaining()];
					buffer.get(tmp);
					channel.getConnection().addTask(PROXY_DATA_OUT, new ConnectionAwareTask(channel.getConnection()) {

						@Override
						protected void doTask() throws Throwable {
							
							if(getLocalWindow().longValue() < getMinimumWindowSpace().longValue()) {
								sendWindowAdjust();
							}
							
							try {
								session.sendChannelDataAndBlock(ByteBuffer.wrap(tmp));
							} catch (IOException e) {
								log.error("Failed to send proxy out session data", e);
							}
							
						}
						
					});
				}
			});
		} catch (SshException e) {
			Log.error("Failed to open session channel", e);
		}

	}

	@Override
	protected void onChannelClosed() {
        if(Log.isDebugEnabled())
            Log.debug("ProxySession is closed");

        try {
            if (session != null) {
                session.close();
            }
            // The remote session is closed before the parent's cleanup, and an exception from
            // either step is logged, not thrown.
            super.onChannelClosed();
        } catch (Exception e) {
            Log.error("Error in session ending", e);
        }
	}

	@Override
	protected void onRemoteEOF() {
		// Client EOF that arrives before any request has opened the remote session is dropped.
		if(session!=null) {
			session.sendEOF();
		}
	}

	@Override
	protected void onLocalEOF() {
	}

	@Override
	protected boolean allocatePseudoTerminal(String term, int cols, int rows,
			int width, int height, TerminalModes modes) {
		ensureChannelOpen();
		// A null session here means the open failed, so the request is refused.
		if(session == null) {
			return false;
		}
		RequestFuture future = session.allocatePseudoTerminal(term, cols, rows, width, height, modes);
		// After at most 30 seconds the answer is whatever isSuccess reports.
		future.waitFor(30000L);
		return future.isSuccess();
	}

	@Override
	protected void changeWindowDimensions(int cols, int rows, int width, int height) {
		ensureChannelOpen();
		if(session == null) {
			return;
		}
		session.changeTerminalDimensions(cols, rows, width, height);
	}

	@Override
	protected void processSignal(String signal) {
		ensureChannelOpen();
		if(session == null) {
			return;
		}
		session.signal(signal);
	}

	@Override
	public boolean setEnvironmentVariable(String name, String value) {
		ensureChannelOpen();
		if(session == null) {
			return false;
		}
		RequestFuture future = session.setEnvironmentVariable(name, value);
		future.waitFor(30000L);
		return future.isSuccess();
	}

	@Override
	protected boolean startShell() {
		ensureChannelOpen();
		if(session == null) {
			return false;
		}
		RequestFuture future = session.startShell();
		future.waitFor(30000L);
		return future.isSuccess();
	}

	@Override
	protected boolean executeCommand(String[] command) {
		ensureChannelOpen();
		if(session == null) {
			return false;
		}
		// The argument array is flattened into one command string, because the remote request
		// takes a single line.
		RequestFuture future = session.executeCommand(printCommandLine(command));
		future.waitFor(30000L);
		return future.isSuccess();
	}

	@Override
	protected boolean startSubsystem(String name) {
		ensureChannelOpen();
		if(session == null) {
			return false;
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Starting subsystem on proxied session: " + name);
		}
		
		RequestFuture future = session.startSubsystem(name);
		future.waitFor(30000L);
		return future.isSuccess();
	}

	 /**
	  * Joins the arguments with single spaces and wraps any argument that contains a space in
	  * double quotes. For example, [ls, -l, my dir] becomes ls -l "my dir".
	  */
	 private String printCommandLine(String[] args)
     {
         StringBuffer buf = new StringBuffer();
         for (String arg : args) {
             if (buf.length() > 0) {
                 buf.append(" ");
             }

             // if the arg has spaces, protect it with quotes
             if (arg.indexOf(' ') > -1) {
                 buf.append("\"");
                 buf.append(arg);
                 buf.append("\"");
             } else {
                 buf.append(arg);
             }
         }
         return buf.toString();
     }

}
