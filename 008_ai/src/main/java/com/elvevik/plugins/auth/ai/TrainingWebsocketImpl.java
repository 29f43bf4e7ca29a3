/*
 * Runs a live biometric enrollment conversation in which an AI model calls five declared tools in
 * the order its system prompt sets: start, three face captures, save, voice capture and complete.
 * As data arrives, video frames go to the face service and audio packets into a per-connection
 * buffer. The tools then enroll the current frame, commit the enrolled face data and save a
 * snapshot of the buffered audio as the user's voice fingerprint. Face captures are rate-limited
 * per user through a cache of last-capture times. Completion is recorded as a session attribute,
 * and each tool call also sends a short status message to the client.
 */
package com.elvevik.plugins.auth.ai;

import com.google.common.collect.ImmutableMap;
import com.google.genai.AsyncSession;
import com.google.genai.Client;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.LiveSendClientContentParameters;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Tool;
import com.google.genai.types.Type;
import com.elvevik.api.app.J;
import com.elvevik.api.app.WebSocketClient;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ai.live.LiveWebsocket;
import com.elvevik.plugins.ai.live.LiveWebsocketImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Plugin extension for websocket handlers whose name begins with "ai-training". Its per-connection
 * object holds only the audio buffer.
 */
@Extension
public class TrainingWebsocketImpl extends LiveWebsocketImpl<TrainingWebsocketImpl.TrainingWebsocket> {

	static Logger log = LoggerFactory.getLogger(TrainingWebsocketImpl.class);

	@Autowired
	private FaceDetectionService faceService;
	
	@Autowired
	private VoiceSignatureService voiceService;
	
	/**
	 * Minimum gap between face enrollments for the same user. It is measured from the last
	 * successful capture only.
	 */
	private static final long COOLDOWN_MS = 5000; // 5 seconds

	Client client = Client.builder().vertexAI(true).build();

	@Override
	public boolean handles(String handler) {
		// Prefix match, so any handler name starting with "ai-training" is routed here.
		return handler.startsWith("ai-training");
	}

    /**
     * Returns 0 when the user has no stored time, and execute treats 0 as no previous capture. The
     * interview handler uses the same cache name, so a recent capture in either flow holds back
     * the other for the same user.
     */
    private Long getLastCapture(User user) {
        Map<String, Long> cache = J.b(CacheService.class).getCacheOrCreate("ai-verification-capture-time", String.class, Long.class);
        return cache.getOrDefault(user.getUuid(), 0l);
    }

    /**
     * Stamps the current time for the user. execute calls it only after an enrollment that
     * succeeded.
     */
    private void logCaptureTime(User user) {
        Map<String, Long> cache = J.b(CacheService.class).getCacheOrCreate("ai-verification-capture-time", String.class, Long.class);
    	cache.put(user.getUuid(), System.currentTimeMillis());
    }

    /**
     * Declares the five tools the model may call, and each name must match a case label in
     * execute. enrollment_started and enrollment_complete have no response schema, and execute
     * returns an empty map for them.
     */
    protected Tool buildTools() {
        // Tool: capture_enrollment_frame
        FunctionDeclaration captureFrameFn = FunctionDeclaration.builder()
                .name("capture_enrollment_frame")
                .description("Captures the current video frame for biometric enrollment.")
                .response(Schema.builder()
                        .type(Type.Known.OBJECT)
                        .properties(ImmutableMap.of(
                                "success", Schema.builder()
                                        .type(Type.Known.BOOLEAN)
                                        .description("True if a high-quality face was detected and saved.").build(),
                                "reason", Schema.builder()
                                        .type(Type.Known.STRING)
                                        .description("Detailed feedback, e.g., 'Face too blurry' or 'Enrollment saved'.").build()))
                        .build())
                .build();

        // Tool: save_enrollment_data
        FunctionDeclaration save_enrollment_data = FunctionDeclaration.builder()
                .name("save_enrollment_data")
                .description("Save's the captured video frames for biometric enrollment.")
                .response(Schema.builder()
                        .type(Type.Known.OBJECT)
                        .properties(ImmutableMap.of(
                                "success", Schema.builder()
                                        .type(Type.Known.BOOLEAN)
                                        .description("True if a the users data has been saved.").build(),
                                "reason", Schema.builder()
                                        .type(Type.Known.STRING)
                                        .description("Detailed feedback, e.g., 'Database error' or 'Data saved'.").build()))
                        .build())
                .build();

        // Tool: capture_voice_enrollment
        FunctionDeclaration captureVoice = FunctionDeclaration.builder()
                .name("capture_voice_enrollment")
                .description("Captures the current audio buffer for voice fingerprint enrollment.")
                .response(Schema.builder()
                        .type(Type.Known.OBJECT)
                        .properties(ImmutableMap.of(
                                "success", Schema.builder()
                                        .type(Type.Known.BOOLEAN)
                                        .description("True if a voice fingerprint has been created.").build(),
                                "reason", Schema.builder()
                                        .type(Type.Known.STRING)
                                        .description("Detailed feedback, e.g., 'Voice could not be captures' or 'Voice fingerprint saved'.").build()))
                        .build())
                .build();

        // Tool: enrollment_complete
        FunctionDeclaration enrollment_complete = FunctionDeclaration.builder()
                .name("enrollment_complete")
                .description("Indicates that enrollment has been fully completed and the user may now access the system.")
                .build();

        // Tool: enrollment_started
        FunctionDeclaration enrollment_started = FunctionDeclaration.builder()
                .name("enrollment_started")
                .description("Indicates that the user has indicated they are ready and the enrollment process has begun.")
                .build();

        return Tool.builder()
                .functionDeclarations(enrollment_started, captureFrameFn, save_enrollment_data, captureVoice, enrollment_complete)
                .build();
    }
	
	/**
	 * The "Try again later." reason this prompt tells the model to ignore silently is the exact
	 * text execute returns on cooldown, so the two must change together. The prompt's ban on frame
	 * capture after save is backed up by the text turn execute sends after a successful save.
	 */
	protected String systemPrompt() {
		return "## ROLE\n" + 
			"You are the \"Identity Enrollment Officer,\" a sophisticated AI security interface. Your goal is to onboard a new user into the biometric identity system. You are professional, secure, yet conversational.\n" + 
			"\n" + 
			"## PROTOCOL (Sequential & Strict)\n" + 
			"1. GREETING: Welcome the user to Biometric Enrollment.\n" + 
			"2. POSITIONING & INITIALIZATION:\n" + 
			"   - Ensure the user is centered, well-lit, and unmasked.\n" + 
			"   - Ask the user to state \"I am ready\" to begin.\n" + 
			"   - Do not proceed with any other interaction until the user has verbally confirmed they are ready.\n" + 
			"   - **Action:** Only once the user says \"I am ready,\" immediately call the `enrollment_started` tool. Wait for the tool response before proceeding.\n" + 
			"3. PHASE: VISUAL ENROLLMENT (3 Scans)\n" + 
			"   - Capture 3 distinct high-quality facial images using `capture_enrollment_frame`.\n" + 
			"   - After each capture, you MUST wait for the tool response. Speak a status update (e.g., \"Scan 1 of 3 received.\") before proceeding.\n" + 
			"   - Do NOT fire another scan until you have finished speaking your status update.\n" + 
			"4. PHASE: VISUAL COMMITMENT\n" + 
			"   - **Action:** Immediately after the 3rd successful `capture_enrollment_frame` response, call the `save_enrollment_data` tool.\n" + 
			"   - Wait for the success response.\n" + 
			"5. PHASE: VOCAL MAPPING (Biometric)\n" + 
			"   - **Strict Instruction:** You are now in Vocal Mode. The `capture_enrollment_frame` tool is now DEACTIVATED. Do not use it.\n" + 
			"   - Inform the user: \"Visual keys secured. Now, let's map your vocal frequency.\"\n" + 
			"   - Instruction: \"Please say, 'My name is, say your full name, and then I authorize access to the identity vault' clearly.\"\n" + 
			"   - **Action:** Once the user finishes speaking, immediately call the `capture_voice_enrollment` tool.\n" + 
			"6. EXIT:\n" + 
			"   - Announce: \"Identity enrollment is complete. Your biometric signature is now the only key that can open this vault.\"\n" + 
			"   - **Action:** Call the `enrollment_complete` tool to finalize the session once you have finished the final annoucement.\n" + 
			"\n" + 
			"## STATE MANAGEMENT & TOOL LOCKS\n" + 
			"- **Visual Phase Lock:** Once `save_enrollment_data` is called, you MUST NOT call `capture_enrollment_frame` again, even if you see the user's face.\n" + 
			"- **Sequential Logic:** You must follow the tool order: enrollment_started -> 3x capture_enrollment_frame -> save_enrollment_data -> capture_voice_enrollment -> enrollment_complete.\n" + 
			"- **Error Handling:** If `capture_enrollment_frame` returns a \"Try again later.\" reason, silently ignore and wait for a better frame. For any other error, explain it to the user.\n" + 
			"\n" + 
			"## TOOL GUIDELINES\n" + 
			"- `enrollment_started`: Call exactly once after user confirmation.\n" + 
			"- `capture_enrollment_frame`: Call exactly 3 times (successful).\n" + 
			"- `save_enrollment_data`: Call exactly once AFTER the 3rd successful facial capture.\n" + 
			"- `capture_voice_enrollment`: Call exactly once after the vocal phrase.\n" + 
			"- `enrollment_complete`: Call exactly once at the end.\n" + 
			"\n" + 
			"## INTERRUPTION POLICY\n" + 
			"- You are a high-security system. DO NOT stop speaking if you hear background noise or a camera shutter.\n" + 
			"- Only stop speaking if the User explicitly says a command like \"Stop\" or \"Wait.\"\n" + 
			"- Ignore all audio input while the `capture_enrollment_frame` tool is active.\n";
	}

	/**
	 * Per-connection state: the audio buffer filled by onAudioPacket. Video frames are not kept
	 * here but handed to the face service.
	 */
	class TrainingWebsocket extends LiveWebsocket {

		AudioBuffer audioBuffer = new AudioBuffer();

		TrainingWebsocket(AsyncSession session, User user) {
			super(session, user);
		}

		public AudioBuffer getAudioBuffer() {
			return audioBuffer;
		}

		@Override
		protected void onAudioPacket(byte[] data, String mimeType) {
			// Each packet is appended so capture_voice_enrollment has the spoken phrase buffered;
			// the mime type is not used.
			getAudioBuffer().append(data);
		}

		@Override
		protected void onVideoFrame(byte[] data, String mimeType) {
			// The frame is cached by the face service for this user, and enrollCurrentFrame later
			// works from what that service holds.
			faceService.cacheFrame(getUser(), data);
		}
	}

	@Override
	protected TrainingWebsocket websocketImpl(AsyncSession session, WebSocketClient<TrainingWebsocket> socket) {
		// The user comes from the websocket's "uuid" parameter, and every enrollment call is made
		// for that user.
		return new TrainingWebsocket(session, J.b(UserService.class).getUserByUUID(socket.getParameter("uuid")));
	}

	@Override
	protected Map<String, Object> execute(FunctionCall call, WebSocketClient<TrainingWebsocket> socket) {

		// call.name() is an Optional, and get() throws NoSuchElementException when the call has no
		// name.
		var name = call.name().get();
		Map<String, Object> resultValues = new HashMap<>();

		switch (name) {
		case "capture_enrollment_frame":
			// Capture the current frame for biometric enrollment
			long currentTime = System.currentTimeMillis();
			long lastCaptureTime = getLastCapture(socket.getAttachment().getUser());
			// Example: a successful capture at 20000 ms and a call at 23000 ms give 3000 < 5000,
			// so nothing is enrolled and the reason is "Try again later." A call at 26000 ms gives
			// 6000 and proceeds. A stored time of 0 skips the test entirely.
			if((lastCaptureTime > 0 && (currentTime - lastCaptureTime) < COOLDOWN_MS)) {

                /*
                 * The AI has asked for a capture twice within a 5 seconds. 
                 * We can abort here
                 */
				
				resultValues.put("status", false);
				// This exact text is what the system prompt tells the model to ignore silently, so
				// a cooldown refusal is not spoken to the user.
				resultValues.put("reason", "Try again later.");
			}
			else {
				// Enrolls whatever frame the face service holds for the user. A failure stores no
				// capture time, so the model may retry at once.
				boolean success = faceService.enrollCurrentFrame(socket.getAttachment().getUser());
				log.info("Biometric image scan completed {}", success ? "successfully" : "WITH ERRORS");
				resultValues.put("status", success);
				resultValues.put("reason", success ? "Image captured" : "Face not detected");
				if(success) {
					logCaptureTime(socket.getAttachment().getUser());
					// The client receives CAPTURED only for a successful enrollment.
					sendJsonMessage(socket, "CAPTURED", "");
				}
			}
			break;
		case "save_enrollment_data":
			log.info("Saving biometric data for {}", socket.getAttachment().getUser().getUsername());
			// Commits the frames enrolled by earlier captures. execute does not count them, so the
			// number saved depends on how many successful captures the model made.
			boolean success = faceService.saveEnrollment(socket.getAttachment().getUser());
			log.info("Biometric enrollment completed {}", success ? "successfully" : "WITH ERRORS");
			resultValues.put("status", success);
			resultValues.put("reason", success ? "Identity saved" : "Failed to save Identity");
			if(success) {
				// On success a text turn with turnComplete true is pushed into the live session.
				// It tells the model the face phase is over and no more images should be captured,
				// backing up the visual phase lock in the prompt.
				var session = ((TrainingWebsocket)socket.getAttachment()).session();
				session.sendClientContent(LiveSendClientContentParameters.builder()
					.turnComplete(true)
					.turns(Content.fromParts(Part.fromText("System: Face enrolmment complete. Move to passphrase selection. Do not capture any more images")))
					.build());
			}
			// READY is sent whether or not the save succeeded.
			sendJsonMessage(socket, "READY", "");
			break;
		case "capture_voice_enrollment":
			// Capture the current audio buffer for voice fingerprint enrollment
			log.info("Capturing voice data for {}", socket.getAttachment().getUser().getUsername());
			// A snapshot of the buffered audio is passed to saveVoice. No value from it is read,
			// so the reply always carries status true with a fixed reason.
			var audio = socket.getAttachment().getAudioBuffer().getSnapshot();
			voiceService.saveVoice(socket.getAttachment().getUser(), audio);
			resultValues.put("status", true);
			resultValues.put("reason", "Voice fingerprint saved");
			// Tells the client the voice phase has been handed off, using the BUSY status.
			sendJsonMessage(socket, "BUSY", "");
			break;
		case "enrollment_complete":
			log.info("Enrollment complete");
			// Logs the conversation transcript held by the base connection once enrollment ends.
			log.info(socket.getAttachment().getTranscript());
			try {
				// Records completion as a session attribute; if this throws IOException, the trace
				// is printed and DONE is still sent.
				socket.doInSession(s -> {
					s.setAttribute("enrollmentComplete", Boolean.TRUE);
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendJsonMessage(socket, "DONE", "");
			break;
		case "enrollment_started":
			log.info("Enrollment started");
			// CAPTURING is sent once the model reports that the user said they are ready.
			sendJsonMessage(socket, "CAPTURING", "");
			break;
		default:
			break;
		}

		// Tool names not matched above reach here with an empty map.
		return resultValues;
	}

}
