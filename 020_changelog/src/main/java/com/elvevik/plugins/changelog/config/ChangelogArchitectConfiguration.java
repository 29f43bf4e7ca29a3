/*
 * Defines the changelog plugin's persisted singleton settings and the nested object types it
 * embeds. The top-level entity holds an on/off flag and one embedded source provider entry, which
 * in turn embeds the credentials for that provider. The class annotations expose the settings as a
 * configuration item and a menu page under the changelog bundle. Each class returns from
 * getResourceKey the same RESOURCE_KEY constant named in its @ObjectDefinition and in any field
 * that references it, so those keys must stay in step. GlobalOptions is a separate object type
 * carrying a query-size limit and a timeout.
 */
package com.elvevik.plugins.changelog.config;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.pages.config.ConfigurationItem;
import com.elvevik.plugins.changelog.model.ProviderTypes.SourceSystem;

/**
 * The menu path ends in the same text as RESOURCE_KEY, and both annotations draw labels from the
 * changelog bundle.
 */
@ConfigurationItem(
        resourceKey = "changelogArchitectConfig",
        bundle = "changelog",
        system = false,
        icon = "code-branch"
)
@PageMenu(
        parent = "7dc19db3-0547-451f-8f7b-cf5c3e147c97",
        path = "/app/ui/config/changelogArchitectConfig",
        i18n = "changelogArchitectConfig.name",
        icon = "fa-code-branch",
        bundle = "changelog"
)
@ObjectDefinition(
        type = ObjectType.SINGLETON,
        resourceKey = ChangelogArchitectConfiguration.RESOURCE_KEY)
public class ChangelogArchitectConfiguration extends SingletonUUIDEntity {

    /**
     * Fixed serialization version; changing it stops previously serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = -3645264525718431569L;
    
    public static final String RESOURCE_KEY = "changelogArchitectConfig";

    /**
     * Whether Changelog Architect is enabled.
     */
    @ObjectField
    private boolean enabled = true;

    /**
     * Configured source system provider and its authentication.
     */
    @ObjectField(
            type = FieldType.OBJECT_EMBEDDED,
            references = SourceProviderConfig.RESOURCE_KEY
    )
    @Validator(type = ValidationType.RESOURCE_KEY, value = SourceProviderConfig.RESOURCE_KEY)
    private SourceProviderConfig sourceProviders = new SourceProviderConfig();

    /**
     * Defaults to true, so a freshly created configuration starts enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Non-null on a new instance because the field is initialised, but setSourceProviders accepts
     * null and this then returns it.
     */
    public SourceProviderConfig getSourceProviders() {
        return sourceProviders;
    }

    public void setSourceProviders(SourceProviderConfig sourceProviders) {
        this.sourceProviders = sourceProviders;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    /**
     * Configuration for a single source system provider and its authentication.
     */
    @ObjectDefinition(
            type = ObjectType.OBJECT,
            resourceKey = SourceProviderConfig.RESOURCE_KEY)
    public static class SourceProviderConfig extends AbstractUUIDEntity {

        /**
         * Fixed serialization version for the nested provider entry.
         */
        private static final long serialVersionUID = 7175963906482696999L;
        
        /**
         * Named by the outer sourceProviders field both as its referenced type and as its
         * validator value.
         */
        public static final String RESOURCE_KEY = "changelogSourceProvider";

        /**
         * The type of the source system.
         */
        @ObjectField(type = FieldType.ENUM)
        private SourceSystem type;

        /**
         * API endpoint for this provider.
         */
        @ObjectField
        @Validator(type = ValidationType.URL)
        private String apiUrl;

        /**
         * Authentication credentials for this provider.
         */
        @ObjectField(
                type = FieldType.OBJECT_EMBEDDED,
                references = ProviderAuth.RESOURCE_KEY
        )
        private ProviderAuth auth = new ProviderAuth();

        /**
         * Null until set, because the field has no default.
         */
        public SourceSystem getType() {
            return type;
        }

        public void setType(SourceSystem type) {
            this.type = type;
        }

        /**
         * Returns whatever setApiUrl stored; the URL validator is declared on the field, and the
         * setter performs no check itself.
         */
        public String getApiUrl() {
            return apiUrl;
        }

        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        /**
         * Starts as a new empty ProviderAuth, so its token and username are null until set.
         */
        public ProviderAuth getAuth() {
            return auth;
        }

        public void setAuth(ProviderAuth auth) {
            this.auth = auth;
        }

        @Override
        public String getResourceKey() {
            return RESOURCE_KEY;
        }
    }

    /**
     * Authentication credentials for a source provider.
     */
    @ObjectDefinition(
            type = ObjectType.OBJECT,
            resourceKey = ProviderAuth.RESOURCE_KEY)
    public static class ProviderAuth extends AbstractUUIDEntity {

        /**
         * Fixed serialization version for the credentials object.
         */
        private static final long serialVersionUID = -8263442928133046462L;
        
        /**
         * Named by SourceProviderConfig.auth as its embedded type.
         */
        public static final String RESOURCE_KEY = "changelogProviderAuth";

        /**
         * Access token, stored encrypted.
         */
        @ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, renderer = FieldRenderer.SET_PASSWORD)
        private String token;

        /**
         * Optional username for username + token style auth.
         */
        @ObjectField
        private String username;

        /**
         * Returns the field exactly as set; this getter performs no decryption.
         */
        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * Null unless set; nothing in this class requires it to accompany the token.
         */
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        @Override
        public String getResourceKey() {
            return RESOURCE_KEY;
        }
    }

    /**
     * Optional limits or defaults shared by all providers.
     */
    @ObjectDefinition(
            type = ObjectType.OBJECT,
            resourceKey = GlobalOptions.RESOURCE_KEY)
    public static class GlobalOptions extends AbstractUUIDEntity {
        
        /**
         * Fixed serialization version for the global options object.
         */
        private static final long serialVersionUID = -554493000087215817L;

        /**
         * Repeated nowhere else in this file; any field that embeds GlobalOptions must reference
         * this key.
         */
        public static final String RESOURCE_KEY = "changelogGlobalOptions";

        /**
         * Maximum number of results to return in a single query.
         */
        @ObjectField
        private int maxResultsPerQuery = 100;

        /**
         * Request timeout in seconds.
         */
        @ObjectField
        private int timeoutSeconds = 30;

        /**
         * Defaults to 100; the setter stores any int, including zero or negatives, without
         * checking.
         */
        public int getMaxResultsPerQuery() {
            return maxResultsPerQuery;
        }

        public void setMaxResultsPerQuery(int maxResultsPerQuery) {
            this.maxResultsPerQuery = maxResultsPerQuery;
        }

        /**
         * Defaults to 30 seconds, and, like the other setter, setTimeoutSeconds stores any int
         * unchecked.
         */
        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        public void setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public String getResourceKey() {
            return RESOURCE_KEY;
        }
    }
}
