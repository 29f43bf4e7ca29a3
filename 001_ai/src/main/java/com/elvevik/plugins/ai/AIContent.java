/*
 * Wraps request content as a fixed list of parts, each holding either text or binary data with a
 * MIME type, and built only through the static factories. A part made from a null text or a null
 * byte array reports false from both isText and isBinary.
 */
package com.elvevik.plugins.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A build of parts of content that may come from a source. These can
 * be provided to JSON generation, see:
 * {@link AIService#generateJsonResponse(AIContext, java.util.Collection, AISchema, AIContext...)}
 */
public final class AIContent {
	
	private final List<Part> parts;
	
	public static final class Part {
		
		private final String text;
		private final byte[] binaryData;
		private final String mimeType;
		
		private Part(String text) {
			this.text = text;
			this.binaryData = null;
			this.mimeType = null;
		}
		
		private Part(byte[] binaryData, String mimeType) {
			this.text = null;
			this.binaryData = binaryData;
			this.mimeType = mimeType;
		}
		
		public boolean isText() {
			return text != null;
		}
		
		public String getText() {
			return text;
		}
		
		public boolean isBinary() {
			return binaryData != null;
		}
		
		public byte[] getBinaryData() {
			return binaryData;
		}
		
		public String getMimeType() {
			return mimeType;
		}
	}
	
	private AIContent(List<Part> parts) {
		// The list is wrapped read-only, so the parts cannot be added, removed or replaced through
		// getParts.
		this.parts = Collections.unmodifiableList(parts);
	}
	
	public List<Part> getParts() {
		return parts;
	}
	
	public static AIContent fromText(String text) {
		Part part = new Part(text);
		return new AIContent(Collections.singletonList(part));
	}
	
	/**
	 * Each string becomes its own text part, in argument order; with no arguments the content has
	 * an empty part list.
	 */
	public static AIContent fromTexts(String... texts) {
		List<Part> parts = new ArrayList<>(texts.length);
		for (String text : texts) {
			parts.add(new Part(text));
		}
		return new AIContent(parts);
	}
	
	public static AIContent fromBinaryData(byte[] data, String mimeType) {
		Part part = new Part(data, mimeType);
		return new AIContent(Collections.singletonList(part));
	}

}
