/*
 * Singleton system object holding the OpenAI API key and the output token limit, registered
 * through its annotations as an object definition and a configuration page. OpenAIAI reads it
 * again on every request and every model listing.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(resourceKey = OpenAIConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@ConfigurationItem(resourceKey = OpenAIConfiguration.RESOURCE_KEY, icon = "fa-robot", bundle = OpenAIConfiguration.RESOURCE_KEY, system = true)
public class OpenAIConfiguration extends AiConfiguration {

    private static final long serialVersionUID = 7823014567894321987L;

    public static final String RESOURCE_KEY = "openaiConfiguration";

    @ObjectField(type = FieldType.TEXT)
    String apiKey;

    @ObjectField(type = FieldType.INTEGER, defaultValue = "8192")
    int maxTokens = 8192;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getMaxTokens() {
        // A stored zero or negative value falls back to 8192, so requests always get a positive
        // limit.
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
        // Ties this configuration to the provider id returned by OpenAIAI.getProviderId.
        return OpenAIAI.PROVIDER_ID;
    }
}
