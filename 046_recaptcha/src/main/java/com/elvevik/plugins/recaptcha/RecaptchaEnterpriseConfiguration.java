/*
 * Holds the plugin's single stored settings object, edited through one view in the
 * recaptchaEnterprise bundle. The page, provider and service each read it through
 * SingletonObjectDatabase. Annotations give each field its form type, default and validator. The
 * service still falls back to a 0.5 minimum score and a login action when those fields are null or
 * blank, and the page copies type, site key and action into the login page.
 */
package com.elvevik.plugins.recaptcha;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = RecaptchaEnterpriseConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, bundle = "recaptchaEnterprise")
@AuthenticationConfig(resourceKey = RecaptchaEnterpriseConfiguration.RESOURCE_KEY, icon = "fa-robot")
@ObjectViews(@ObjectViewDefinition(value = RecaptchaEnterpriseConfiguration.VIEW, bundle = "recaptchaEnterprise"))
public class RecaptchaEnterpriseConfiguration extends SingletonUUIDEntity {

    /**
     * Fixed serialization version; changing it stops previously serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = 3067342946567729727L;

    /**
     * Serves as the resource key of both the object definition and the authentication config, and
     * getResourceKey returns it.
     */
    public static final String RESOURCE_KEY = "recaptchaEnterpriseConfiguration";
    public static final String VIEW = "recaptchaEnterprise";

    /**
     * Starts as SCORE in both the initializer and the form default. The page chooses script
     * loading and template section from it.
     */
    @ObjectField(type = FieldType.ENUM, defaultValue = "SCORE", view = VIEW)
    RecaptchaType type = RecaptchaType.SCORE;

    @ObjectField(type = FieldType.TEXT, view = VIEW)
    @Validator(type = ValidationType.REQUIRED)
    private String projectId;

    @ObjectField(type = FieldType.TEXT, view = VIEW)
    @Validator(type = ValidationType.REQUIRED)
    private String siteKey;

    /**
     * Edited as a PASSWORD field; the service sends it URL-encoded as the key query parameter of
     * the assessment request.
     */
    @ObjectField(type = FieldType.PASSWORD, view = VIEW)
    @Validator(type = ValidationType.REQUIRED)
    private String apiKey; // Google API key (not OAuth bearer)

    /**
     * Compared as score >= minimumScore, so with 0.5 a score of 0.5 passes and 0.4 fails. The
     * service treats null as 0.5.
     */
    @ObjectField(type = FieldType.DECIMAL, defaultValue = "0.5", view = VIEW)
    @Validator(type = ValidationType.RANGE, value = "0.0-1.0")
    private Double minimumScore; // 0.0 - 1.0

    /**
     * Sent as expectedAction in the assessment event and published to the page as
     * data-expected-action.
     */
    @ObjectField(type = FieldType.TEXT, defaultValue = "login", view = VIEW)
    @Validator(type = ValidationType.REQUIRED)
    private String expectedAction; // "login", "signin", etc.

    public RecaptchaType getType() {
        return type;
    }
    public void setType(RecaptchaType type) {
        this.type = type;
    }
    public String getProjectId() {
        return projectId;
    }
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    public String getSiteKey() {
        return siteKey;
    }
    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }
    public String getApiKey() {
        return apiKey;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public Double getMinimumScore() {
        return minimumScore;
    }
    public void setMinimumScore(Double minimumScore) {
        this.minimumScore = minimumScore;
    }
    public String getExpectedAction() {
        return expectedAction;
    }
    public void setExpectedAction(String expectedAction) {
        this.expectedAction = expectedAction;
    }

    public String getResourceKey() {
        return RESOURCE_KEY;
    }
}
