/*
 * Declares a NamedUUIDEntity subclass for categories that holds a free-text description, a set of
 * linked AI contexts and a support level, with plain getters and setters and no other logic. The
 * class annotations give metadata for the object, table and menu views. getResourceKey returns the
 * same string the object definition declares, so the two must change together.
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

@ObjectDefinition(resourceKey = "categories")
@TableView(defaultColumns = "name")
@PageMenu(weight = 400, icon = "fa-layer-group", i18n = "categories.names", parent = "396aa758-214e-4398-9bc3-8cec29a478f9", withPermission = "categories.read")
public class Category extends NamedUUIDEntity {


    private static final long serialVersionUID = -5188707519542458462L;

    public static final String RESOURCE_KEY = "categories";

    @ObjectField(type = FieldType.TEXT_AREA)
    String description;

    /**
     * Starts as an empty HashSet, so a new Category has no contexts and equal AIContext entries
     * collapse into one.
     */
    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "aiContext")
    Collection<AIContext> responseContexts = new HashSet<>();

    /**
     * Stays null in Java until set; the BASIC default exists only in the field annotation.
     */
    @ObjectField(type = FieldType.ENUM, defaultValue = "BASIC")
    SupportLevel supportLevel;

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
     * Stores the caller's collection itself, not a copy, so later changes to it show through
     * getResponseContexts.
     */
    public void setResponseContexts(Collection<AIContext> responseContexts) {
        this.responseContexts = responseContexts;
    }

    public SupportLevel getSupportLevel() {
        return supportLevel;
    }

    public void setSupportLevel(SupportLevel supportLevel) {
        this.supportLevel = supportLevel;
    }
}
