/*
 * Holds a Google Gen AI client, configured for the Vertex AI backend when the object is
 * constructed.
 */
package com.elvevik.plugins.auth.ai;

import com.google.genai.Client;

public class AIAuthPOC {

    private final Client client;

    public AIAuthPOC() {
        this.client = Client.builder()
                .vertexAI(true)
                .build();
    }

    public void startSecureInterview(String modelId, byte[] videoFrame) {
    }
}
