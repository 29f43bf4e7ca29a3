/*
 * Service interface for stored inbox starters; it adds nothing to its generic base.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface InboxConversationStarterService extends AbstractUUIDObjectService<InboxConversationStarter> {

}
