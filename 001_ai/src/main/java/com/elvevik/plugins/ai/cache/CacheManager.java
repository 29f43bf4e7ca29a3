/*
 * Holds one Google GenAI client, built once when the manager is constructed.
 */
package com.elvevik.plugins.ai.cache;

import com.google.genai.Client;

public class CacheManager {

    private final Client client;
    
    public CacheManager() {
    	
		client = Client.builder().build();
    }
}
