/*
 * Declares a NamedUUIDEntity subclass for topics. Like Category it holds a description and linked
 * AI contexts, but it has no support level and adds a hidden integer migration id. The accessors
 * only read and write fields. getResourceKey returns the constant that must match the object
 * definition's resourceKey.
 */
package com.elvevik.plugins.conversations.topics;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.ai.AIContext;

import java.util.Collection;
import java.util.HashSet;

@ObjectDefinition(resourceKey = "topics")
@TableView(defaultColumns = "name")
@PageMenu(i18n = "topics.names", parent = "396aa758-214e-4398-9bc3-8cec29a478f9", icon = "fa-megaphone", weight = 300, withPermission = "topics.read")
public class Topic extends NamedUUIDEntity {

    private static final long serialVersionUID = -5188707519542458462L;

    public static final String RESOURCE_KEY = "topics";

    /**
     * Boxed Integer, so a Topic without a migration id holds null; the annotation marks the field
     * hidden.
     */
    @ObjectField(type = FieldType.INTEGER, hidden = true)
    Integer migrationId;

    @ObjectField(type = FieldType.TEXT_AREA)
    String description;

    /**
     * Starts as an empty HashSet, so a new Topic reports no contexts rather than null.
     */
    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "aiContext")
    Collection<AIContext> responseContexts = new HashSet<>();

    public Integer getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(Integer migrationId) {
        this.migrationId = migrationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    public Collection<AIContext> getResponseContexts() {
        return responseContexts;
    }

    /**
     * Keeps the given collection by reference, so a null or a later-mutated list is what the
     * getter returns.
     */
    public void setResponseContexts(Collection<AIContext> responseContexts) {
        this.responseContexts = responseContexts;
    }
}
