/*
 * Holds the Ollama provider's stored settings, a system singleton shown on the configuration
 * pages: server URL, optional key and token limit. The getters supply defaults, so callers never
 * see a blank URL or a non-positive limit. The key is returned exactly as stored, and OllamaAI
 * substitutes its own value when it is blank.
 */
package com.elvevik.plugins.ai;

import java.io.Serial;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import org.apache.commons.lang3.StringUtils;

@ObjectDefinition(type=ObjectType.SINGLETON,resourceKey = OllamaConfiguration.RESOURCE_KEY, system = true)
@ConfigurationItem(resourceKey = OllamaConfiguration.RESOURCE_KEY, icon = "fa-server",
                   bundle="ollamaConfiguration", system = true)
public class OllamaConfiguration extends AiConfiguration {

    @Serial
    private static final long serialVersionUID = 5643012789456321098L;

    public static final String RESOURCE_KEY = "ollamaConfiguration";

    /**
     * Stored as entered; getBaseUrl falls back to the local default when this is blank.
     */
    @ObjectField(type=FieldType.TEXT, defaultValue = "http://localhost:11434")
    String baseUrl;

    @ObjectField(type=FieldType.TEXT)
    String apiKey;

    /**
     * A value of zero or below is treated as unset and read back as 8192.
     */
    @ObjectField(type=FieldType.INTEGER, defaultValue = "8192")
    int maxTokens = 8192;

    public String getBaseUrl() {
        return StringUtils.defaultIfBlank(baseUrl, "http://localhost:11434");
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getMaxTokens() {
        return maxTokens > 0 ? maxTokens : 8192;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    @Override
    public String getProviderId() {
        // Returns the same id that OllamaAI reports as its provider id.
        return OllamaAI.PROVIDER_ID;
    }
}
