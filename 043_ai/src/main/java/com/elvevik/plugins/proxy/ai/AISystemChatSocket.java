/*
 * Serves a WebSocket chat in which a Gemini model administers an SSH device for the logged-in
 * user. Opening the socket builds a DeviceChatState, attaches it to the socket, opens a PTY shell
 * on the device through its configured connector and creates a chat whose one tool is
 * executeCommand. Each browser prompt runs on the scheduler executor inside newOperation, which
 * publishes the state in a thread-local so that executeCommand, called by the model during the
 * chat call, can reach the shell and socket. Commands are risk-classified before they run. Their
 * output streams back as binary frames, and browser keystrokes are written to the running process.
 */
package com.elvevik.plugins.proxy.ai;

import com.google.genai.Chat;
import com.google.genai.Client;
import com.google.genai.types.AutomaticFunctionCallingConfig;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.HttpOptions;
import com.google.genai.types.Part;
import com.google.genai.types.Tool;
import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.PluginWebSocketHandler;
import com.elvevik.api.app.WebSocketClient;
import com.elvevik.api.app.WebSocketOutput;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.plugins.ai.GeminiConfiguration;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceConnector;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.ai.risk.RiskClassificationService;
import com.elvevik.plugins.proxy.ai.risk.SecurityRisk;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.tasks.ShellTask;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.DistributedRunnable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

	@Extension
	public class AISystemChatSocket implements PluginWebSocketHandler<AISystemChatSocket.DeviceChatState> {
		/**
		 * These two ids bracket a unit of work on the browser side and carry the session or
		 * operation id as their only field. Every id is cast to a byte when framed, so 255 goes
		 * out as the single byte 0xFF and ids must stay below 256.
		 */
		private static final int MSG_OPERATION_STARTED = 0;
		private static final int MSG_OPERATION_ENDED = 255;
	
		/**
		 * Outbound ids for chat text and for the lifecycle of one shell command, all keyed by the
		 * same per-command UUID.
		 */
		private static final int MSG_CHAT_SYSTEM = 1;
		private static final int MSG_CHAT_USER = 2;
		private static final int MSG_COMMAND_START = 10;
		private static final int MSG_COMMAND_OUTPUT = 11;
		private static final int MSG_COMMAND_SUCCESS = 12;
		private static final int MSG_COMMAND_ERROR = 13;
		
		/**
		 * Outbound ids for file transfer start and progress frames.
		 */
		private static final int MSG_DOWNLOAD_START = 20;
		private static final int MSG_UPLOAD_START = 21;
		private static final int MSG_PROGRESS = 22;
		private static final int MSG_PROGRESS_SUCCESS = 23;
		private static final int MSG_PROGRESS_ERROR = 24;
		
		/**
		 * Inbound ids, read as the first byte of a frame in DeviceChatState.receive.
		 */
		private static final int MSG_PROMPT_INPUT = 100;
		private static final int MSG_COMMAND_INPUT = 101;
		
		/**
		 * executeCommand is static and is called by the chat library, not by this class, so it
		 * finds its session only through this thread-local. newOperation sets it and clears it, so
		 * executeCommand works only on a thread that is inside newOperation.
		 */
		static ThreadLocal<DeviceChatState> currentState = new ThreadLocal<>(); 
		
		@AutowiredExtension
		private SSHDeviceService deviceService;
		
		@Autowired
		private SchedulerService schedulerService;
		
		@Autowired
		private EncryptionService encryptionService;
		
		@Autowired
		private PermissionService permissionService;

		@Autowired
		private SystemSingletonObjectDatabase<GeminiConfiguration> configDatabase;
	
		static Logger log = LoggerFactory.getLogger(AISystemChatSocket.class);
	
		
		@FunctionalInterface
		interface RunWithError {
			void run() throws Exception;
		}
				
		public boolean handles(String handler) {
			// Binds this handler to sockets opened under the name "device-chat-socket".
			return handler.equals("device-chat-socket");
		}
	
		@Override
		public void handleError(WebSocketClient<DeviceChatState> websocket, Throwable exception) {
			exception.printStackTrace();
			websocket.close();
		}
	
		@Override
		public void connectionClosed(WebSocketClient<DeviceChatState> websocket, String reason) {
			websocket.close();
		}
	
		@Override
		public void handleBinaryMessage(WebSocketClient<DeviceChatState> websocket, ByteBuffer payload, int payloadLength)
				throws IOException {
			// Copies exactly payloadLength bytes out of the buffer, so the state gets a standalone
			// array in the same format that text frames produce.
			byte[] data = new byte[payloadLength];
			payload.get(data);
			websocket.getAttachment().receive(data);
		}
	
		@Override
		public void handleTextMessage(WebSocketClient<DeviceChatState> websocket, String payload, int payloadLength)
				throws IOException {
			// A text frame is turned into its UTF-8 bytes and parsed just like a binary frame, so
			// its first character must be a message id.
			websocket.getAttachment().receive(payload.getBytes("UTF-8"));
		}
		
		/**
		 * Runs work within an operation that is already open. It sends no start or end markers and
		 * does not touch the thread-local. Any failure is rethrown as IllegalStateException, so
		 * the caller's own handling (newOperation's catch, or executeCommand's) decides the
		 * outcome.
		 */
		private void continueOperation(DeviceChatState state, String sessionId, RunWithError r) {			
			try {

				if(log.isInfoEnabled()) {
					log.info("Continuing operation");
				}
				
				r.run();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e.getMessage(), e);
			}
			finally {
				if(log.isInfoEnabled()) {
					log.info("Finished contiuned operation");
				}
			}
		}
		
		private void newOperation(DeviceChatState state, String sessionId, RunWithError r) {			
			log.info("Setting state");
			// The thread-local is set before r runs because the chat call inside r may call
			// executeCommand on this same thread.
			currentState.set(state);
			try {

				if(log.isInfoEnabled()) {
					log.info("Starting new operation");
				}

				sendMessage(state.websocket, MSG_OPERATION_STARTED, sessionId);
				
				r.run();
			} catch (Exception e) {
				// Errors are only printed here, so one failed prompt does not stop later ones on
				// the same socket.
				e.printStackTrace();
			}
			finally {
				if(log.isInfoEnabled()) {
					log.info("Completed new operation");
				}

				// ENDED is sent in finally, so the browser gets the closing marker even when the
				// operation threw.
				try {
					sendMessage(state.websocket, MSG_OPERATION_ENDED, sessionId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				log.info("Removing state");
				// Removing the state keeps a pooled executor thread from carrying this session
				// into an unrelated task.
				currentState.remove();
			}
		}
		
		
		public SessionChannelNG createSession(SshConnection con) {
			return new SessionChannelNG(con);
		}
		
		@Override
		public synchronized void connectionOpened(WebSocketClient<DeviceChatState> websocket) throws IOException {
			// The device UUID comes from the socket's query parameters, and sessionId is a fresh
			// id for this connection's setup operation.
			String uuid = websocket.getParameter("uuid");
			var sessionId = UUID.randomUUID().toString();
			
			// The user is captured on the socket thread because the work below runs on an executor
			// thread, where permissionService.as restores that identity.
			var user = permissionService.getCurrentUser();
			
			schedulerService.getExecutor().submit(DistributedRunnable.builder(
					() -> {
			
				permissionService.as(user, () -> {	
					var state = new DeviceChatState();
					state.device = deviceService.getObjectByUUID(uuid);
					state.websocket = websocket;
					// The state is attached before any frames can arrive so that receive has
					// somewhere to deliver them.
					state.sftp = createSftpClient(state.device);
					websocket.setAttachment(state);

					try {
						// STARTED is sent directly here; the matching ENDED comes from inside the
						// shell task once the chat is ready.
						sendMessage(state.websocket, MSG_OPERATION_STARTED, sessionId);
						continueOperation(state, sessionId, () -> {
		
							/* Actual connection */
							sendChatResponse(websocket, UUID.randomUUID().toString(),
									String.format("Connecting to %s", state.device.getName()));
							
							/* Create a connection using the device's configured connector */
							SSHDeviceConnector connector = (SSHDeviceConnector) App.bean(state.device.getConnectorType());
							// The connector bean is looked up by the device's connector type and
							// produces the connection and session factory for this device.
							var sshConnector = connector.createSessionFactory(state.device);
							ShellTask session = ShellTask.ShellTaskBuilder.create()
									.withPty(true)
									.withTermType("dumb")
									.onTask((task,ctx)-> {			
										// This callback runs once the shell channel is open, so
										// the ExpectShell wraps a live task.
										state.shell = ExpectShell.ExpectShellBuilder.create().withTask(task).build();
										
										if(state.device instanceof SSHClientDevice ssh) {
											state.username = ssh.getUsername();
											// A stored password is decrypted and handed to the
											// shell as the sudo password, which the system prompt
											// tells the model to rely on.
											if(StringUtils.isNotBlank(ssh.getPassword()))
												state.shell.setSudoPassword(Optional.of(encryptionService.decrypt(ssh.getPassword())));
										}
										else if(state.device instanceof CallbackDevice callback) {
											state.username = callback.getWhoAmI();
										}
										// The chat is created only after username is known,
										// because startChat inserts it into the system
										// instruction.
										startChat(state);
										
										log.info("Creating security expert for session");
										
										sendChatResponse(websocket, UUID.randomUUID().toString(),
												String.format("I am ready")
												);			
		
										/* All done. This will prevent the task from exiting immediately
										 * so that we maintain the connection.
										 */
										sendMessage(websocket, MSG_OPERATION_ENDED, sessionId);
										// Blocking until the close future completes keeps the
										// shell task, and so the shell, alive for every later
										// prompt on this socket.
										ctx.getCloseFuture().waitForever();
										
									})
									.withConnection(sshConnector.getConnection())
									.withSession(sshConnector::createSession)
									.build();
		
							// Adding the task to the connection starts the shell. The lambda then
							// returns, and the setup work ends without waiting for the shell.
							sshConnector.getConnection().addTask(session);
						});
		
					}
					catch(IOException ioe) {
						ioe.printStackTrace();
					}
				});
			}).withAffinity(Affinity.LOCAL).build());
		}
	
		private SftpClient createSftpClient(SSHDevice device) {
			return null;
		}
	
		private static void sendChatResponse(WebSocketClient<DeviceChatState> websocket, String uuid,
				String msg) throws IOException {
			// Frames are: one id byte, a 4-byte big-endian UUID length, the UUID bytes, then each
			// field as a 4-byte length followed by its UTF-8 bytes.
			sendMessage(websocket, MSG_CHAT_SYSTEM, uuid, msg);
		}
	
		private static void sendChatInput(WebSocketClient<DeviceChatState> websocket, String uuid,
				String msg) throws IOException {
			sendMessage(websocket, MSG_CHAT_USER, uuid, msg);
		}
	
		private static void sendCommandStart(WebSocketClient<DeviceChatState> websocket, String uuid, String command, String risk, String reason)
				throws IOException {
			sendMessage(websocket, MSG_COMMAND_START, uuid, command, risk, reason);
		}
		
		private static void sendCommandSuccess(WebSocketClient<DeviceChatState> websocket, String uuid)
				throws IOException {
			sendMessage(websocket, MSG_COMMAND_SUCCESS, uuid);
		}
		
		private static void sendCommandOutput(WebSocketClient<DeviceChatState> websocket, String uuid, byte[] data, int off, int len)
				throws IOException {
			sendMessage(websocket, MSG_COMMAND_OUTPUT, uuid, data, off, len);
		}
		
		private static void sendCommandError(WebSocketClient<DeviceChatState> websocket, String uuid)
				throws IOException {
			sendMessage(websocket, MSG_COMMAND_ERROR, uuid);
		}
	
		private static void sendDownloadStart(WebSocketClient<DeviceChatState> websocket, String uuid,
				String path, int size) throws IOException {
			sendMessage(websocket, MSG_DOWNLOAD_START, uuid, path, size);
		}
		
		private static void sendUploadStart(WebSocketClient<DeviceChatState> websocket, String uuid,
				String path, int size) throws IOException {
			sendMessage(websocket, MSG_UPLOAD_START, uuid, path, size);
		}
		
		private static void sendProgress(WebSocketClient<DeviceChatState> websocket, String uuid,
				int progress) throws IOException {		
			sendMessage(websocket, MSG_PROGRESS, uuid, progress);
		}
		
		private static void sendProgressSuccess(WebSocketClient<DeviceChatState> websocket, String uuid)
				throws IOException {		
			sendMessage(websocket, MSG_PROGRESS_SUCCESS, uuid);
		}
		
		/**
		 * Sends a frame that holds only the header, id and UUID.
		 */
		private static void sendMessage(WebSocketClient<DeviceChatState> websocket, int id, String uuid) throws IOException {		
			ByteBuffer buf = ByteBuffer.allocate(65535);
			buf.put((byte)id);
			var tmp = uuid.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
			websocket.sendBinaryMessage(buf.flip());
		}
		
		private static void sendMessage(WebSocketClient<DeviceChatState> websocket, int id, String uuid, String ... msg) throws IOException {		
			var tmp = uuid.getBytes("UTF-8");
			// The buffer is sized exactly. For a 36-byte UUID and one string "hi", size = 1 + 4 +
			// 36 + (4 + 2) = 47.
			int size = 1 + 4 + tmp.length;
			for(var m : msg) {
				size += 4 + m.getBytes("UTF-8").length;
			}
			ByteBuffer buf = ByteBuffer.allocate(size);
			buf.put((byte)id);
			buf.putInt(tmp.length);
			buf.put(tmp);
			for(var m : msg) {
				tmp = m.getBytes("UTF-8");
				buf.putInt(tmp.length);
				buf.put(tmp);
			}
			websocket.sendBinaryMessage(buf.flip());
		}
		
		/**
		 * The data field is written as a 4-byte length followed by the raw bytes.
		 */
		private static void sendMessage(WebSocketClient<DeviceChatState> websocket, int id, String uuid, byte[] msg, int off, int len) throws IOException {		
			ByteBuffer buf = ByteBuffer.allocate(65535);
			buf.put((byte)id);
			var tmp = uuid.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
			buf.putInt(len);
			buf.put(msg, 0, len);
			websocket.sendBinaryMessage(buf.flip());
		}
		
		/**
		 * Used by the upload and download start frames, where the int size is written as an 8-byte
		 * long after the path string.
		 */
		private static void sendMessage(WebSocketClient<DeviceChatState> websocket, int id, String uuid,
				String msg, int val) throws IOException {
			ByteBuffer buf = ByteBuffer.allocate(65535);
			buf.put((byte)id);
			var tmp = uuid.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
			tmp = msg.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
			buf.putLong(val);
			websocket.sendBinaryMessage(buf.flip());
		}
		
		/**
		 * Used for progress frames, where the value is written as a 4-byte int after the header.
		 */
		private static void sendMessage(WebSocketClient<DeviceChatState> websocket, int id, String uuid, int val) throws IOException {		
			ByteBuffer buf = ByteBuffer.allocate(65535);
			buf.put((byte)id);
			var tmp = uuid.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
			buf.putInt(val);
			websocket.sendBinaryMessage(buf.flip());
		}
	
		private void startChat(DeviceChatState state) {
			try {
				
				/* The AI client, with the key of the Gemini settings (setting elvevik.ai.gemini.baseUrl
				 * points it at another address of the Gemini API) */
				var options = HttpOptions.builder();
				// The system property elvevik.ai.gemini.baseUrl, if set, overrides the Gemini base
				// URL.
				Optional.ofNullable(System.getProperty("elvevik.ai.gemini.baseUrl")).ifPresent(options::baseUrl);
				// Each socket gets its own client, built with the API key from the stored Gemini
				// configuration.
				state.ai = Client.builder().apiKey(configDatabase.getObject(GeminiConfiguration.class).getApiKey())
						.httpOptions(options.build()).build();
	
				Content systemInstruction = Content.fromParts(Part.fromText(
						String.format(
						"""
						You are a system administrator and will be asked to perform commands, maintenance, reporting
						and other commands. Via the functions provided you have access to the system shell where you
						can execute commands, download/upload file content and perform other file system operations.
						
						The username you are logged into is %s. If this is a non-root user you should execute priviledged
						commands using the sudo command. The calling application is able to handle any prompt for the
						users password if presented. You should assume this will be provided automatically and that the
						command will execute.
						
						The user will see the output of each command you execute is able to provide input if a command
						prompts the user to do so.
						
						You will receive the completed commands output which you can then process according to the users
						request. There is no need to return the output of the command in your response unless directed
						to by the user. You may comment on the response and if appropriate suggest further actions that
						are available.
						""", state.username
						)));
					
				// Provide the system instruction, the function calling limit and the tools.
				final GenerateContentConfig config =
		            GenerateContentConfig.builder()
		                .systemInstruction(systemInstruction)
		                .automaticFunctionCalling(AutomaticFunctionCallingConfig.builder().maximumRemoteCalls(20).build())
		                .tools(buildTools())
		                .build();
				
				// Create a chat
				state.chat = state.ai.chats.create("gemini-2.5-flash", config);
			}
			catch(Throwable e) {
				// Any failure, including a missing executeCommand method in buildTools, surfaces
				// as IllegalStateException inside the shell task's callback.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	
		private Tool.Builder buildTools() throws NoSuchMethodException, SecurityException {
			// The tool is found by reflection, so renaming executeCommand or changing its
			// parameters makes getDeclaredMethod throw NoSuchMethodException.
			var method1 = AISystemChatSocket.class.getDeclaredMethod("executeCommand", String.class);			
			return Tool.builder().functions(method1);
		}
	
		/**
		 * This record is returned to the model as the tool result. allowed is false when the
		 * command was refused or failed, with exit code -1 for a refusal and -99 for an exception.
		 */
		public record CommandResult(boolean allowed, int exitCode, String output, String error) {}
		
		public static CommandResult executeCommand(String command) throws PermissionDeniedException {
			var state = currentState.get();
			var uuid = UUID.randomUUID().toString();
			try {
				
				// The command is classified before anything runs, and the classification carries a
				// risk level and a reason.
				var riskClassification = App.bean(RiskClassificationService.class).classifyRisk(command);
				if(riskClassification.getRisk() == SecurityRisk.Inspect) {
					
					// TODO Scripts inspection
					if(riskClassification.getScriptsToInspect().isEmpty())
						throw new IllegalStateException("Risk classificationw was Inspect but no script locations were provided!");
					
					for(var script : riskClassification.getScriptsToInspect()) {
						
					}

				}
				
				// Risk levels are compared by enum ordinal, so any classification declared after
				// the session's policy (Medium by default) is refused. The refusal is explained in
				// the chat and the command is never sent to the shell.
				if(riskClassification.getRisk().ordinal() > state.risk.ordinal()) {
					sendChatResponse(state.websocket, uuid,
							String.format("""
									I was unable to execute the command `%s` because it's has been
									classified as a `%s` risk which exceeds the `%s` risk policy of
									this session.
									
									`%s`
									""", command, riskClassification.getRisk().name(), state.risk.name(), riskClassification.getReason())
							);
	
					return new CommandResult(false, -1, null, null);
				}

				if(log.isInfoEnabled()) {
					log.info("AI is executing {}", command);
				}
				
				App.bean(AISystemChatSocket.class).continueOperation(state, uuid, () -> {
					
					/* Tell the client the command is starting, along with its risk */
					sendCommandStart(state.websocket, uuid, command, riskClassification.getRisk().name(), riskClassification.getReason());

					synchronized(state) {
						// The process is published under the state's monitor, so receive can write
						// browser input to its stdin while the output is read below.
						state.process = state.shell.executeCommand(command);
					}
					
					var tmp = new byte[1024];
					try(var in = state.process.getInputStream()) {
						int r;
						// Output is relayed in chunks of up to 1024 bytes as they arrive, until
						// the process closes its stream.
						while((r = in.read(tmp)) != -1) {
							sendCommandOutput(state.websocket, uuid, tmp, 0, r);
						}
					}	
					if (state.process.getExitCode() == 0)
						sendCommandSuccess(state.websocket, uuid);
					else
						sendCommandError(state.websocket, uuid);
							
				});
				
				// This result is built before the finally block clears state.process, so it still
				// reads the finished process.
				return new CommandResult(true, state.process.getExitCode(), state.process.getCommandOutput(), null);
			} catch (Throwable e) {
				try {
					sendCommandError(state.websocket, uuid);
				} catch (IOException e1 ) {}
				return new CommandResult(false, -99, "", e.getMessage());
			}
			finally {
				// Clearing the process stops later browser input from reaching a finished command.
				synchronized(state) {
					state.process = null;
				}
			}
	
		}
		
	
		/**
		 * Holds one socket's session: device, shell, AI chat and the risk policy. The websocket's
		 * attachment and the thread-local both point to it.
		 */
		class DeviceChatState implements WebSocketOutput {
	
			public String username;
			SSHDevice device;
			Client ai;
			Chat chat;
			WebSocketClient<DeviceChatState> websocket;
			ExpectShell shell;
			SftpClient sftp;
			/**
			 * Non-null only while executeCommand runs a command. Reads and writes are made under
			 * this object's monitor.
			 */
			ShellProcess process;
			GenerateContentConfig model;

			/**
			 * The highest risk level that executeCommand will still run for this session.
			 */
			SecurityRisk risk = SecurityRisk.Medium;
			
			public void receive(byte[] data) {
				try {
					ByteArrayReader r = new ByteArrayReader(data);
					// The first byte selects the message type, and frames with any other id are
					// ignored.
					switch(r.read()) {
					case MSG_PROMPT_INPUT:
						var prompt = r.readString();
						
						// The prompt goes to the executor, so the socket thread is not blocked
						// while the model works and runs commands.
						schedulerService.getExecutor().submit(DistributedRunnable.builder(()-> {
							var uuid = UUID.randomUUID().toString();
							newOperation(DeviceChatState.this, uuid, ()-> {
								
								if(log.isInfoEnabled()) {
									log.info("User prompt: {}", prompt);
								}
								
								sendChatInput(websocket, uuid, prompt);
								var res = chat.sendMessage(prompt);
								var response = res.text();
								// Non-blank text is sent as one chat message. Otherwise each
								// response part is sent in its string form, so the browser still
								// sees something.
								if (StringUtils.isNotBlank(response)) {
									if(log.isInfoEnabled()) {
										log.info("System response: {}", response);
									}
									
									sendChatResponse(websocket, uuid, response);
								} else {
									for (var part : res.parts()) {
										sendChatResponse(websocket, uuid, part.toString());
									}
								}
							});
						}).withAffinity(Affinity.LOCAL).build());
						break;
					case MSG_COMMAND_INPUT:
						// Raw bytes are written to the running command's stdin. Input that arrives
						// with no command running is dropped.
						var input = r.readBinaryString();
						synchronized(DeviceChatState.this) {
							if(Objects.nonNull(process))
								process.getOutputStream().write(input);
						}
						break;
					}
				}
				catch(IOException ioe) {
					throw new IllegalStateException(ioe.getMessage(), ioe);
				}
			}
	
			@Override
			public void close() {
				if(Objects.nonNull(shell)) {
					try {
						shell.close();
					} catch (IOException | SshException e) {
					}
					// Setting shell to null makes a second close skip the shell.
					shell = null;
				}
				device = null;
			}
		}
	}
