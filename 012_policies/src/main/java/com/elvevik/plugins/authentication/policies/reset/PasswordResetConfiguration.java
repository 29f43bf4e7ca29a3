/*
 * Holds the singleton settings for password reset: whether the forgot-password link is offered,
 * and an optional URL for it to point to. The annotations register it under the
 * passwordResetConfig key in the authenticationPolicy bundle. LoginPageExtender reads it through
 * SingletonObjectDatabase.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = PasswordResetConfiguration.RESOURCE_KEY, bundle = "authenticationPolicy", type = ObjectType.SINGLETON)
@AuthenticationConfig(bundle = "authenticationPolicy", icon = "fa-key", resourceKey = PasswordResetConfiguration.RESOURCE_KEY)
public class PasswordResetConfiguration extends SingletonUUIDEntity {

    private static final long serialVersionUID = 7905040262898501690L;

    public static final String RESOURCE_KEY = "passwordResetConfig";
    
    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
    
    /**
     * Defaults to true, so the link shows unless it is switched off.
     */
    @ObjectField(type = FieldType.BOOL, defaultValue = "true")
    Boolean enabled;
    
    /**
     * Validated as a URL. If it is left empty, the login page links to /start-password-reset
     * instead.
     */
    @ObjectField(type = FieldType.TEXT)
    @Validator(type = ValidationType.URL)
    String url;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
