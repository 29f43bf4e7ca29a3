/*
 * Abstract base for the collection of conversation starters, which are the entry points that route
 * new conversations into a queue and, optionally, a topic. Its annotations declare the admin menu
 * entry, the table columns and four per-row actions. Each action is gated by ContactFormFilter or
 * ContactWizardFilter, which test the row's getResourceKey. Subclasses override getResourceKey
 * with their own key, and that key decides which actions a row shows.
 */
package com.elvevik.plugins.conversations.starters;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.TaggedAndNamedUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableAction.Target;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.topics.Topic;

/**
 * The collection is registered under the shared "conversationStarters" key, while each concrete
 * subclass declares its own resource key in its own definition.
 */
@ObjectDefinition(resourceKey = ConversationStarter.RESOURCE_KEY, type=ObjectType.COLLECTION)
@ObjectViews({
		@ObjectViewDefinition(value="conversation", weight=0, bundle= ConversationStarter.RESOURCE_KEY),
		@ObjectViewDefinition(value="messages", weight=9999, bundle= ConversationStarter.RESOURCE_KEY)
})
@PageMenu(bundle = ConversationStarter.RESOURCE_KEY, i18n = ConversationStarter.RESOURCE_KEY + ".names", icon = "fa-megaphone",
		parent = "396aa758-214e-4398-9bc3-8cec29a478f9", weight = 100,
		withPermission = ConversationStarter.RESOURCE_KEY + ".read") 
@TableView(defaultColumns = { "name", "starterType" }, 
		otherColumns = { @DynamicColumn(resourceKey = "starterType", service = ConversationService.class) })
@TableActions({
	// The two filters test for different keys, so no row passes both. A row therefore gets either
	// the two wizard actions or the two form actions, never both. The same "gotoFormURL" key can
	// appear twice because its URLs differ by filter. A NewConversationStarter row reports
	// "newConversationStarter", matches neither filter, and shows none of the four actions.
	@TableAction(bundle = ConversationStarter.RESOURCE_KEY, icon = "fa-window", resourceKey = "copyFormURL", target=Target.ROW,
				classes = "copyURL", url="{baseURL}/app/ui/wizards/contactWizard/{uuid}", filter = ContactWizardFilter.class),
	@TableAction(bundle = ConversationStarter.RESOURCE_KEY, icon = "fa-clapperboard-play", resourceKey = "gotoFormURL", target=Target.ROW,
			url="{baseURL}/app/ui/wizards/contactWizard/{uuid}", filter = ContactWizardFilter.class),
	@TableAction(bundle = ConversationStarter.RESOURCE_KEY, icon = "fa-clapperboard-play", resourceKey = "gotoFormURL", target=Target.ROW,
	url="{baseURL}/app/ui/contact-form/{uuid}", filter = ContactFormFilter.class),
	@TableAction(bundle = ConversationStarter.RESOURCE_KEY, classes = "showCode", icon = "fa-code", resourceKey = "embeddedFormCode", target=Target.ROW,
	url="{baseURL}/app/ui/embedded-form/{uuid}", filter = ContactFormFilter.class),
})
@GenerateEventTemplates
public abstract class ConversationStarter extends TaggedAndNamedUUIDEntity {

	private static final long serialVersionUID = 6713591394811631411L;

	// Shared by the collection definition, the view bundles, the menu i18n key and the read
	// permission ("conversationStarters.read").
	public static final String RESOURCE_KEY = "conversationStarters";
	
	// The field is boxed and never assigned in Java, so the getter returns null until a value is
	// set. The "false" default is only declared to the form framework.
	@ObjectField(type=FieldType.BOOL, defaultValue = "false")
	private Boolean useInteligentClean;

	// Subclasses override this method, and the row filters rely on that override. Removing it from
	// a subclass would make its rows report "conversationStarters" and lose any filtered actions.
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Required and listed first in the "conversation" view, with a dropdown of entries from the
	// "queues" collection.
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references="queues", view="conversation", renderer=FieldRenderer.DROPDOWN,
			weight=0)
	@Validator(type = ValidationType.REQUIRED)
	/* What queue it will default into when entering */
	private Queue queue;
	
	/* What topic it will default into when entering */
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references="topics", view="conversation")
	private Topic topic;
	
	public Queue getQueue() {
		return queue;
	}
	
	public void setQueue(Queue queue) {
		this.queue = queue;
	}
	
	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public Boolean getUseInteligentClean() {
		return useInteligentClean;
	}

	public void setUseInteligentClean(Boolean useInteligentClean) {
		this.useInteligentClean = useInteligentClean;
	}

	// Each subclass shown here returns null.
	public abstract String getSubject();
}
