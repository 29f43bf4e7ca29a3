/*
 * Object service for bots, adding createBot to register one by token.
 */
package com.elvevik.plugins.telegram;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface UserTelegramBotService extends AbstractUUIDObjectService<TelegramBot> {
	String createBot(String name, String token);
}
