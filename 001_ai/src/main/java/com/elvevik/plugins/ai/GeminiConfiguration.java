/*
 * Declares the stored singleton settings for the Gemini provider, which also appear as a system
 * configuration page under the same resource key. The annotated text fields hold a project, a
 * location, a model name and an API key, with defaults for all but the key.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(
        resourceKey = GeminiConfiguration.RESOURCE_KEY,
        type = ObjectType.SINGLETON,
        system = true
)
@ConfigurationItem(
        resourceKey = GeminiConfiguration.RESOURCE_KEY,
        icon = "fa-google",
        iconGroup = "fa-brands",
        bundle = "geminiConfiguration",
        system = true
)
public class GeminiConfiguration extends AiConfiguration {

    private static final long serialVersionUID = 3012745690734891234L;
    /**
     * One key names both the object definition and the configuration page, and getResourceKey
     * returns the same value.
     */
    public static final String RESOURCE_KEY = "geminiConfiguration";

    @ObjectField(type= FieldType.TEXT, defaultValue = "your-project-id")
    String project;

    @ObjectField(type= FieldType.TEXT, defaultValue = "us-central1")
    String location;

    @ObjectField(type= FieldType.TEXT, defaultValue = "gemini-2.5-flash")
    String modelName;

    /**
     * Has no default; GeminiGenAI reads this value on each request, treats null as empty, and
     * builds a client without a key when it is blank.
     */
    @ObjectField(type=FieldType.TEXT)
    String apiKey;

    @Override
    public String getProviderId() {
        // Same id as GeminiGenAI.PROVIDER_ID.
        return "gemini";
    }


    public String getModelName() {
        return modelName;
    }

    public String getProject() {
        return project;
    }


    public void setProject(String project) {
        this.project = project;
    }


    public String getLocation() {
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public String getApiKey() {
        return apiKey;
    }


    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }


    public String getResourceKey() {
        return RESOURCE_KEY;
    }



}
