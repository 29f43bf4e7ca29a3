/*
 * Holds the singleton settings the Anthropic provider reads on every request: the API key and the
 * response token limit. It is registered both as a stored object and as a configuration page.
 */
package com.elvevik.plugins.ai;

import java.io.Serial;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(type = ObjectType.SINGLETON, resourceKey  = AnthropicConfiguration.RESOURCE_KEY, system = true)
@ConfigurationItem(
        resourceKey  = AnthropicConfiguration.RESOURCE_KEY,
        icon = "fa-comment-dots",
        bundle = AnthropicConfiguration.RESOURCE_KEY,
        system = true
)
public class AnthropicConfiguration extends AiConfiguration {

    @Serial
    private static final long serialVersionUID = 2198456123789045612L;

    public static final String RESOURCE_KEY = "anthropicConfiguration";

    @ObjectField(type = FieldType.TEXT)
    String apiKey;

    /**
     * The field and its default both start at 8192, so a new configuration has a usable limit
     * before anyone edits it.
     */
    @ObjectField(type = FieldType.INTEGER, defaultValue = "8192")
    int maxTokens = 8192;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * A non-positive stored value falls back to 8192; for example 0 gives 8192 and 4096 gives
     * 4096.
     */
    public long getMaxTokens() {
        return maxTokens > 0 ? maxTokens : 8192;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    /**
     * Links this configuration to the provider through the same id that
     * AnthropicAI.getProviderId() returns.
     */
    @Override
    public String getProviderId() {
        return AnthropicAI.PROVIDER_ID;
    }
}
