package com.elvevik.plugins.ai.live;

import com.google.genai.AsyncSession;
import com.elvevik.api.user.User;

/**
 * One browser's connection to a Live agent: the agent's session, the user it serves, what was said
 * on both sides, and the camera and microphone data the browser sends.
 */
public abstract class LiveWebsocket {

	private final AsyncSession session;
	private final User user;
	private final StringBuilder transcript = new StringBuilder();

	protected LiveWebsocket(AsyncSession session, User user) {
		this.session = session;
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public AsyncSession session() {
		return session;
	}

	/**
	 * What the agent and the user said, a line each turn of speech.
	 */
	public synchronized String getTranscript() {
		return transcript.toString();
	}

	synchronized void transcribe(String speaker, String text) {
		transcript.append(speaker).append(": ").append(text).append('\n');
	}

	protected abstract void onAudioPacket(byte[] data, String mimeType);

	protected abstract void onVideoFrame(byte[] data, String mimeType);
}
