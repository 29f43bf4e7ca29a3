/*
 * Object service for bots: names the resource class, supplies blank instances for templates, and
 * implements createBot. createBot reuses the current user's bot with the same token or creates a
 * new one, then sets name, owner and enabled before saving.
 */
package com.elvevik.plugins.telegram;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractPersonalUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.template.ObjectTemplate;

import org.springframework.stereotype.Service;

@Service
public class UserTelegramBotServiceImpl extends AbstractPersonalUUIDObjectServceImpl<TelegramBot> implements UserTelegramBotService {

    @Override
    public Class<TelegramBot> getResourceClass() {
        return TelegramBot.class;
    }

    @Override
    public TelegramBot createNew(ObjectTemplate template) {
        return new TelegramBot();
    }

    @Override
    public String createBot(String name, String token) {
        TelegramBot bot;
        try {
            // An ObjectNotFoundException means this user has no bot with that token yet, so a
            // fresh one is created instead.
            bot = objectDatabase.getPersonalObject(getResourceClass(), getCurrentUser(), SearchField.eq("token", token));
        } catch (ObjectNotFoundException e) {
            bot = new TelegramBot();
        }
        
        bot.setName(name);
        bot.setToken(token); 
        bot.setOwner(getCurrentUser());
        bot.setEnabled(true);

        try {
            objectDatabase.saveOrUpdate(bot);
            return "SUCCESS: Terminal link established. Bot '" + name + "' is now online.";
        } catch (Exception e) {
            // Any save failure is reported as an ERROR string rather than thrown.
            return "ERROR: Failed to initialize bot. Verify the token with @BotFather.";
        }
    }
}
