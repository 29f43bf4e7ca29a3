/*
 * Runs a live identity-verification interview in which an AI model leads the conversation and
 * calls back into this class through five declared tools. As audio packets arrive they build up in
 * a per-connection buffer, and video frames go to the face service. When the model calls the
 * scoring tools, the current frame and the buffered audio are scored by the face and voice
 * services. Both scores are kept on the per-connection object and read again when the model calls
 * unlock_vault_access, which grants access only if both reach MIN_SCORE. Image scoring is
 * rate-limited per user through a cache of last-capture times, and each tool call also sends a
 * short status message to the client.
 */
package com.elvevik.plugins.auth.ai;

import com.google.common.collect.ImmutableMap;
import com.google.genai.AsyncSession;
import com.google.genai.Client;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.FunctionDeclaration;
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
 * Plugin extension for websocket handlers whose name begins with "ai-interview". Each connection
 * is bound to an InterviewWebsocket, which holds that connection's audio and scores.
 */
@Extension
public class InterviewWebsocketImpl extends LiveWebsocketImpl<InterviewWebsocketImpl.InterviewWebsocket> {

	static Logger log = LoggerFactory.getLogger(InterviewWebsocketImpl.class);

	@Autowired
	private FaceDetectionService faceService;
	
	@Autowired
	private VoiceSignatureService voiceService;
	
	/**
	 * Minimum gap in milliseconds between two image scorings for the same user. A
	 * capture_image_score call inside this window is refused without scoring.
	 */
	private static final long COOLDOWN_MS = 5000; 
    /**
     * Session attribute set to TRUE when unlock_vault_access finds both stored scores at or above
     * MIN_SCORE.
     */
    private static final String IDENTITY_VERIFIED = "identityVerified"; 
    /**
     * Session attribute set to TRUE when the model calls lock_vault_access, or when it calls
     * unlock_vault_access with either score below MIN_SCORE.
     */
    private static final String ACCESS_DENIED = "accessDenied";
    /**
     * The lowest face and voice score the system prompt accepts (step 6: 0.80).
     */
    private static final double MIN_SCORE = 0.80;

	Client client = Client.builder().vertexAI(true).build();

	@Override
	public boolean handles(String handler) {
		// Prefix match, so any handler name that starts with "ai-interview" is routed here.
		return handler.startsWith("ai-interview");
	}

    /**
     * Reads the user's last image-capture time from a cache keyed by user UUID. It returns 0 when
     * nothing is stored, so the first capture is never held back. The enrollment handler uses the
     * same cache name, so both flows share one cooldown per user.
     */
    private Long getLastCapture(User user) {
        Map<String, Long> cache = J.b(CacheService.class).getCacheOrCreate("ai-verification-capture-time", String.class, Long.class);
        return cache.getOrDefault(user.getUuid(), 0l);
    }

    /**
     * Stamps the current time as the user's last capture. It is called after every scoring that
     * passed the cooldown, even when the service returned -99.
     */
    private void logCaptureTime(User user) {
        Map<String, Long> cache = J.b(CacheService.class).getCacheOrCreate("ai-verification-capture-time", String.class, Long.class);
    	cache.put(user.getUuid(), System.currentTimeMillis());
    }

    /**
     * Declares the five functions the model may call, and each name must match a case label in
     * execute. The two scoring tools describe success, reason and score, which are the keys
     * execute puts in its result map.
     */
    protected Tool buildTools() {
        FunctionDeclaration captureFrameFn = FunctionDeclaration.builder()
                .name("capture_image_score")
                .description("Captures the current video frame for biometric verification.")
                .response(Schema.builder()
                                .type(Type.Known.OBJECT)
                                .properties(ImmutableMap.of(
                                        "success", Schema.builder()
                                                .type(Type.Known.BOOLEAN)
                                                .description("True if a score was generated.").build(),
                                        "reason", Schema.builder()
                                                .type(Type.Known.STRING)
                                                .description("Detailed feedback, e.g., 'Face too blurry' or 'Score generated'.").build(),
                                        "score", Schema.builder()
                                                .type(Type.Known.NUMBER)
                                                .description("The score after comparing the stored data against this interview").build()))
                                .build())
                .build();

        FunctionDeclaration captureVoice = FunctionDeclaration.builder()
                .name("capture_voice_score")
                .description("Captures the current audio buffer for voice fingerprint verification.")
                .response(Schema.builder()
                                .type(Type.Known.OBJECT)
                                .properties(ImmutableMap.of(
                                        "success", Schema.builder()
                                                .type(Type.Known.BOOLEAN)
                                                .description("True if a score was generated.").build(),
                                        "reason", Schema.builder()
                                                .type(Type.Known.STRING)
                                                .description("Detailed feedback, e.g., 'Cannot generate score' or 'Score generated'.").build(),
                                        "score", Schema.builder()
                                                .type(Type.Known.NUMBER)
                                                .description("The score after comparing the stored data against this interview").build()))
                                .build())
                .build();

        FunctionDeclaration interview_started = FunctionDeclaration.builder()
                .name("interview_started")
                .description("Indicates that the interview has started and that the system should start capturing images and voice for scoring.")
                .build();

        FunctionDeclaration unlock_vault_access = FunctionDeclaration.builder()
                .name("unlock_vault_access")
                .description("Instructs the system that the user has passed verification and may proceed with their login.")
                .build();

        FunctionDeclaration lock_vault_access = FunctionDeclaration.builder()
                .name("lock_vault_access")
                .description("Denies access to the system and stop the interview.")
                .build();

        return Tool.builder()
                .functionDeclarations(interview_started, captureFrameFn, captureVoice, unlock_vault_access, lock_vault_access)
                .build();
    }
	
	/**
	 * Sets the order of tool calls: interview_started, then capture_image_score during the spoken
	 * phrase, then capture_voice_score after it, then one vault tool. The 0.80 and 0.95 bands here
	 * only choose the model's follow-up challenge; execute checks MIN_SCORE on its own before
	 * granting access.
	 */
	protected String systemPrompt() {
		return "## ROLE\n" + 
			"You are the \"Identity Security Officer.\" Your mission is to verify the identity of the person attempting access. You are skeptical, precise, and authoritative.\n" + 
			"\n" + 
			"## PROTOCOL (Sequential & Strict)\n" + 
			"1. GREETING: Welcome the user to Identity Verification.\n" + 
			"2. POSITIONING & INITIALIZATION:\n" + 
			"   - Ensure the user is centered, well-lit, and unmasked.\n" + 
			"   - Ask the user to state \"I am ready\" to begin.\n" + 
			"   - Do not proceed with any other interaction until the user has verbally confirmed they are ready.\n" + 
			"   - **Action:** Only once the user says \"I am ready,\" immediately call the `interview_started` tool. Wait for the tool response before proceeding.\n" +
			"\n" +
			"## PROTOCOL\n" +
			"1. Tell the user that the interview is now starting and that you will be scanning the image and analisying their voice.\n" + 
			"2. INITIAL SCAN: Ask the user to repeat a random phase, select an easy to remember phrase that would take around at least 4 seconds to repeat and contais at least 7 words.\n" + 
			"3. Whilst they are repeating the phrase call the 'capture_image_score' tool to get the image similarity score.\n" + 
			"4. Once the user has completed the random phrase, call `capture_voice_score` to get the voice similarity score.\n" + 
			"5. Once you have both scores, state that you are now verifying their identity.\n" + 
			"6. DYNAMIC CHALLENGE:\n" + 
			"   - If scores are > 0.95: Perform one \"Liveness Check\" (e.g., \"Look to your far left, then back at me\").\n" + 
			"   - If scores are 0.80 - 0.95: You must perform a \"Triple-Check\":\n" + 
			"     a. Liveness: \"Blink three times slowly.\"\n" + 
			"     b. Vocal: Ask the user to say another random phrase.\n" + 
			"7. DECISION:\n" +
			"   - Based on the `capture_voice_score` and 'capture_image_score' results and the user's responses, decide if they are authentic.\n" +
			"   - If they fail ANY part of the challenge, call `lock_vault_access` and end the session.\n" + 
			"   - If they pass, call `unlock_vault_access` and welcome them.\n" + 
			"\n" + 
			"## INTERROGATION RULES\n" + 
			"- Watch for \"Gaze Drift\": If the user looks away from the camera for too long, ask them why.\n" + 
			"- Watch for \"Voice Lag\": If the audio transcript doesn't match the lip movement, flag it.\n" + 
			"- **NEVER** tell the user their scores. Only tell them if they are \"Verified\" or \"Denied.\"\n";
	}

	/**
	 * Per-connection state: the buffered audio and the latest face and voice scores. Both scores
	 * start at -99, so an unlock before any scoring is denied.
	 */
	class InterviewWebsocket extends LiveWebsocket {

		AudioBuffer audioBuffer = new AudioBuffer();
		double faceScore = -99, voiceScore = -99;

		InterviewWebsocket(AsyncSession session, User user) {
			super(session, user);
		}

		public AudioBuffer getAudioBuffer() {
			return audioBuffer;
		}

		@Override
		protected void onAudioPacket(byte[] data, String mimeType) {
			// Audio is appended as it arrives so capture_voice_score has buffered speech to score;
			// the mime type is not used.
			getAudioBuffer().append(data);
		}

		@Override
		protected void onVideoFrame(byte[] data, String mimeType) {
			// The frame goes to the face service under this connection's user. capture_image_score
			// later asks that service to score its current frame rather than passing a frame in.
			faceService.cacheFrame(getUser(), data);
		}
	}

	@Override
	protected InterviewWebsocket websocketImpl(AsyncSession session, WebSocketClient<InterviewWebsocket> socket) {
		// The user is looked up from the websocket's "uuid" parameter, and every later biometric
		// call is made for that user.
		return new InterviewWebsocket(session, J.b(UserService.class).getUserByUUID(socket.getParameter("uuid")));
	}

	@Override
	protected Map<String, Object> execute(FunctionCall call, WebSocketClient<InterviewWebsocket> socket)
			throws IOException {

		// The whole tool dispatch runs inside doInSession, and the map it builds is returned. Tool
		// names not listed fall to default and yield an empty map.
		return socket.doInSession(session -> {

			// call.name() is an Optional, and get() throws NoSuchElementException if the call
			// carries no name.
			String name = call.name().get();

			Map<String, Object> resultValues = new HashMap<>();
			switch (name) {
			
			case "capture_image_score": {
				long currentTime = System.currentTimeMillis();
				long lastCaptureTime = getLastCapture(socket.getAttachment().getUser());
				// Example: a last capture at 100000 ms and a call at 103000 ms give 3000 < 5000.
				// The call returns success false with a wait reason and no score, and the stored
				// faceScore is unchanged. With no stored time the difference is the whole current
				// time, far above 5000.
				if (currentTime - lastCaptureTime < COOLDOWN_MS) {
					resultValues.put("success", false);
					resultValues.put("reason", "Capture requested too soon, please wait.");
					break;
				}
				var score = faceService.scoreCurrentFrame(socket.getAttachment().getUser());
				log.info("Biometric image score completed with {}", score);
				// Kept on the connection so unlock_vault_access can compare it to MIN_SCORE. Each
				// later scoring overwrites it.
				socket.getAttachment().faceScore = score;
				resultValues.put("score", score);
				// success is false only when the service returns exactly -99. Any other value,
				// however low, counts as a generated score.
				resultValues.put("success", score != -99);
				resultValues.put("reason", "Image score calcuated.");
				// The cooldown is stamped only after scoring, so a refused call does not extend
				// the wait.
				logCaptureTime(socket.getAttachment().getUser());
				sendJsonMessage(socket, "CAPTURED", "");
				break;
			}
				
			case "capture_voice_score": {
				log.info("Capturing voice data for {}", socket.getAttachment().getUser().getUsername());

				// A snapshot of the buffered audio is scored. No cooldown applies to voice
				// scoring.
				var audio = socket.getAttachment().getAudioBuffer().getSnapshot();
				var score = voiceService.scoreVoice(socket.getAttachment().getUser(), audio);

				log.info("Biometric voice score completed with {}", score);
				socket.getAttachment().voiceScore = score;
				resultValues.put("score", score);
				resultValues.put("success", score != -99);
				resultValues.put("reason", "Voice score calculated.");
				sendJsonMessage(socket, "BUSY", "");
				break;
			}
			case "interview_started":
				log.info("Interview started");
				sendJsonMessage(socket, "CAPTURING", "");
				break;
			case "unlock_vault_access":
				// Both stored scores must be at least 0.80. Example: face 0.91 and voice 0.79
				// fails, so ACCESS_DENIED is set even though the model chose to unlock.
				var passed = socket.getAttachment().faceScore >= MIN_SCORE && socket.getAttachment().voiceScore >= MIN_SCORE;
				log.info(passed ? "Identity verified" : "Identity NOT verifified");
				try {
					socket.doInSession(s -> {
						// The verdict is written as a session attribute; if this throws
						// IOException, the trace is printed and DONE is still sent.
						s.setAttribute(passed ? IDENTITY_VERIFIED : ACCESS_DENIED, Boolean.TRUE);
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendJsonMessage(socket, "DONE", "");
				break;
			case "lock_vault_access":
				log.info("Identity NOT verifified");
				try {
					socket.doInSession(s -> {
						// Set whatever the stored scores are, since the model has chosen to deny
						// access.
						s.setAttribute(ACCESS_DENIED, Boolean.TRUE);
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendJsonMessage(socket, "DONE", "");
				break;
			default:
				break;
			}

			return resultValues;
		});
	}

}
