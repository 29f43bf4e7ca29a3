/*
 * Single configuration record for the ticketing plugin, offered as a configuration item. It holds
 * a reply threshold and whether closing a ticket is final. Neither getter substitutes a value, so
 * callers see null for anything never set.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(resourceKey = TicketConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ConfigurationItem(resourceKey = TicketConfiguration.RESOURCE_KEY, icon="fa-tickets")
public class TicketConfiguration extends SingletonUUIDEntity {

    private static final long serialVersionUID = 5941688248352234483L;

    public static final String RESOURCE_KEY = "ticketConfiguration";

    /**
     * Validated to the range 0 to 3600 inclusive; unlike closeIsFinal it declares no default.
     */
    @ObjectField(type = FieldType.INTEGER)
    @Validator(type = ValidationType.RANGE, value = "0-3600")
    Integer replyThreshold;

    /**
     * The field itself starts as null; the "true" default exists only in the annotation.
     */
    @ObjectField(type = FieldType.BOOL, defaultValue = "true")
    Boolean closeIsFinal;

    public Integer getReplyThreshold() {
        return replyThreshold;
    }

    public void setReplyThreshold(Integer replyThreshold) {
        this.replyThreshold = replyThreshold;
    }

    public Boolean getCloseIsFinal() {
        return closeIsFinal;
    }

    public void setCloseIsFinal(Boolean closeIsFinal) {
        this.closeIsFinal = closeIsFinal;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
}
