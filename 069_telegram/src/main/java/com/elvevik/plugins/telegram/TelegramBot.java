/*
 * Persistent record of one Telegram bot owned by a single user: its token, whether polling should
 * run, and the last update id already handled. The annotations declare it a personal collection
 * backed by UserTelegramBotService, with default table columns and generated event templates keyed
 * by the same resource key that getResourceKey returns.
 */
package com.elvevik.plugins.telegram;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.PersonalNamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;

/**
 * Represents the pull credentials and state for a Telegram Bot.
 */
@ObjectDefinition(resourceKey = TelegramBot.RESOURCE_KEY, scope = ObjectScope.PERSONAL, type = ObjectType.COLLECTION)
@ObjectServiceBean(bean = UserTelegramBotService.class)
@TableView(defaultColumns = {"name", "enabled", "lastModified"})
@GenerateEventTemplates(TelegramBot.RESOURCE_KEY)
public class TelegramBot extends PersonalNamedUUIDEntity {

    public static final String RESOURCE_KEY = "telegramBot";

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    private static final long serialVersionUID = 1L;

    // Marked unique; other code finds the bot by this token and places it in every Bot API URL
    // path.
    @ObjectField(type = FieldType.TEXT, unique = true)
    private String token;

    @ObjectField(type = FieldType.BOOL)
    private boolean enabled;

    // Read-only in forms; the polling loop writes the highest update id it processed here, and a
    // restarted loop begins at this value plus one.
    @ObjectField(type = FieldType.INTEGER, readOnly = true)
    private int lastUpdateId;
    
  

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLastUpdateId() {
        return lastUpdateId;
    }

    public void setLastUpdateId(int lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

}
