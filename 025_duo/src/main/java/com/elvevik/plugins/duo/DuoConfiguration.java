/*
 * Holds the plugin's single Duo settings object, split into two views. The general view carries
 * the login credentials and the enrolment flag that DuoAuthenticationPage uses to build its
 * client. The admin view carries the Admin API credentials that DuoServiceImpl uses to look up and
 * disable users. Each setter only assigns its field, and nothing here validates values.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(resourceKey = DuoConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews({
    @ObjectViewDefinition(value = DuoConfiguration.GENERAL_VIEW, bundle = DuoAuthenticationPage.DUO),
    @ObjectViewDefinition(value = DuoConfiguration.ADMIN_VIEW, bundle = DuoAuthenticationPage.DUO)
})
public class DuoConfiguration extends SingletonUUIDEntity {

    private static final long serialVersionUID = -8399924920280451466L;

    public static final String RESOURCE_KEY = "duoConfiguration";
    public static final String GENERAL_VIEW = "general";
    public static final String ADMIN_VIEW = "admin";

    @ObjectField(type = FieldType.TEXT, view = GENERAL_VIEW)
    String integrationKey;

    // Both secret keys are declared as PASSWORD fields with the AUTOMATIC_ENCRYPTION option and
    // the SET_PASSWORD renderer; getSecretKey feeds the login client and getAdminSecretKey signs
    // Admin API requests.
    @ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = GENERAL_VIEW, renderer = FieldRenderer.SET_PASSWORD)
    String secretKey;

    @ObjectField(type = FieldType.TEXT, view = GENERAL_VIEW)
    String apiHostname;

    // DuoAuthenticationPage.canAuthenticate reads this flag only when the admin settings are
    // incomplete, and a null value there would fail on unboxing, so the declared default of false
    // matters.
    @ObjectField(type = FieldType.BOOL, defaultValue = "false", view = GENERAL_VIEW)
    Boolean enrolmentEnabled;

    // All three admin fields must be non-empty for canCallAdminAPI to return true; leaving any one
    // blank makes canAuthenticate fall back to the enrolment flag.
    @ObjectField(type = FieldType.TEXT, view = ADMIN_VIEW)
    String adminIntegrationKey;

    @ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = ADMIN_VIEW, renderer = FieldRenderer.SET_PASSWORD)
    String adminSecretKey;

    @ObjectField(type = FieldType.TEXT, view = ADMIN_VIEW)
    String adminAPIHostname;

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    public String getIntegrationKey() {
        return integrationKey;
    }

    public void setIntegrationKey(String integrationKey) {
        this.integrationKey = integrationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getApiHostname() {
        return apiHostname;
    }

    public void setApiHostname(String apiHostname) {
        this.apiHostname = apiHostname;
    }

    public String getAdminIntegrationKey() {
        return adminIntegrationKey;
    }

    public void setAdminIntegrationKey(String adminIntegrationKey) {
        this.adminIntegrationKey = adminIntegrationKey;
    }

    public String getAdminSecretKey() {
        return adminSecretKey;
    }

    public void setAdminSecretKey(String adminSecretKey) {
        this.adminSecretKey = adminSecretKey;
    }

    public String getAdminAPIHostname() {
        return adminAPIHostname;
    }

    public void setAdminAPIHostname(String adminAPIHostname) {
        this.adminAPIHostname = adminAPIHostname;
    }

    public Boolean getEnrolmentEnabled() {
        return enrolmentEnabled;
    }

    public void setEnrolmentEnabled(Boolean enrolmentEnabled) {
        this.enrolmentEnabled = enrolmentEnabled;
    }

}
