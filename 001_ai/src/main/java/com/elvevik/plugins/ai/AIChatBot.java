/*
 * Declares a persisted, named, assignable chat bot whose annotations make the platform generate
 * its table, a per-row "start chat" action and a menu entry. The row action calls the chat-start
 * URL with the row's uuid, and the menu entry needs the read permission built from the resource
 * key. Fields are grouped into views: instructions, referenced knowledge contexts, text and binary
 * attachments, and a cache view. AIChatBotServiceImpl reads the attachments and extensions to
 * build a remote content cache. It then writes cacheName and cachedAttachments back onto the bot
 * and saves it.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.Collection;

@ObjectDefinition(resourceKey = AIChatBot.RESOURCE_KEY)
@TableView(defaultColumns = {"name"})
@TableAction(resourceKey = "startChat", bundle = "aiChatBot", icon =  "fa-message", target = TableAction.Target.ROW, url = "/app/api/ai/chat/start/{uuid}")
@PageMenu(i18n = "aiChatBot.names", icon = "fa-message-bot", parent = "23602f56-3310-4a0d-badb-a2e4874f3915", withPermission = AIChatBot.RESOURCE_KEY + ".read", weight = 2)
@GenerateEventTemplates
public class AIChatBot extends NamedAssignableUUIDEntity {

    private static final long serialVersionUID = 8805400922497783004L;
    // Used as the object definition key, as the "aiChatBot.read" menu permission and by
    // getResourceKey, so changing it changes all three.
    public static final String RESOURCE_KEY = "aiChatBot";

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    @ObjectField(type = FieldType.TEXT_AREA, view = "instructions")
    String instructions;

    // AIChatSessionService adds each referenced context's data as one more system-instruction text
    // part, after the bot's instructions, in collection order.
    @ObjectField(type = FieldType.OBJECT_REFERENCE, view = "existingKnowledge", references = "aiContext")
    Collection<AIContext> contexts;

    // Each text attachment is read as a zip stream, bundled with only files matching the
    // extensions, and uploaded as "<filename>-cache.txt".
    @ObjectField(type = FieldType.ATTACHMENT,  view = "textAttachments")
    Collection<FileAttachment> textAttachments;

    // Copied into a set before bundling, so duplicates have no effect; it must not be null while
    // text attachments exist, since the set is built from it.
    @ObjectField(type = FieldType.TEXT,  view = "textAttachments")
    Collection<String> extensions;

    // Uploaded unchanged under "<filename>-cache" with the source's content type, and cached with
    // that type.
    @ObjectField(type = FieldType.ATTACHMENT,  view = "binaryAttachments")
    Collection<FileAttachment> binaryAttachments;

    // Holds the name returned when the remote cache is created; when blank, getOrUpdateCache
    // builds a new cache.
    @ObjectField(type = FieldType.TEXT,  view = "cache", readOnly = true)
    String cacheName;

    // Uploaded bundles from the last cache build, matched by name and hash on the next build. Hidden
    // because the service owns this list.
    @ObjectField(type = FieldType.TEXT,  view = "cache", hidden = true)
    Collection<FileAttachment> cachedAttachments;

    public Collection<AIContext> getContexts() {
        return contexts;
    }

    public void setContexts(Collection<AIContext> contexts) {
        this.contexts = contexts;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public Collection<FileAttachment> getTextAttachments() {
        return textAttachments;
    }

    public void setTextAttachments(Collection<FileAttachment> processedAttachments) {
        this.textAttachments = processedAttachments;
    }

    public Collection<FileAttachment> getBinaryAttachments() {
        return binaryAttachments;
    }

    public void setBinaryAttachments(Collection<FileAttachment> directAttachments) {
        this.binaryAttachments = directAttachments;
    }

    public Collection<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Collection<String> extensions) {
        this.extensions = extensions;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public Collection<FileAttachment> getCachedAttachments() {
        return cachedAttachments;
    }

    public void setCachedAttachments(Collection<FileAttachment> cachedAttachments) {
        this.cachedAttachments = cachedAttachments;
    }
}
