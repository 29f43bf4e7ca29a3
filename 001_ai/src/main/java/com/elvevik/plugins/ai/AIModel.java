/*
 * Describes one model offered by a provider: its provider and model ids, display name, priority
 * and supported capabilities. The factories set the UUID to providerId/modelId, so provider "p"
 * with model "m" gives "p/m", and they store a read-only copy of the capabilities.
 * AI.getModelsByCapabilities filters models with supports, and AI.getDefaultModel picks the one
 * with the highest priority.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

@ObjectDefinition(
    resourceKey = "aiModel",
    type = ObjectType.OBJECT
)
public class AIModel extends UUIDEntity { 

    private static final long serialVersionUID = 1L;

    public final static String RESOURCE_KEY = "aiModel";

    @ObjectField(type = FieldType.TEXT)
    private String providerId;

    @ObjectField(type = FieldType.TEXT)
    private String modelId;

    /**
     * The highest value wins when AI.getDefaultModel chooses among a provider's models.
     */
    @ObjectField(type = FieldType.INTEGER)
    private int priority;

    @ObjectField(type = FieldType.TEXT)
    private String displayName;

    @ObjectField(type = FieldType.ENUM)
    @Validator(type = ValidationType.OBJECT_TYPE, value = "com.elvevik.plugins.ai.AICapability")
    private Set<AICapability> capabilities;

	public AIModel() {}

	/**
	 * EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case uses
	 * Collections.emptySet instead; a null set throws at isEmpty.
	 */
	private AIModel(String providerId, String modelId, String displayName, Set<AICapability> capabilities, int priority) {
		setUuid(String.format("%s/%s", providerId, modelId));
        this.providerId = providerId;
		this.modelId = modelId;
		this.displayName = displayName;
        this.priority = priority;
		this.capabilities = Collections.unmodifiableSet(capabilities.isEmpty()
				? Collections.emptySet()
				: EnumSet.copyOf(capabilities));
	}

	public static AIModel of(String providerId, String modelId, String displayName, int priority, AICapability first, AICapability... rest) {
		// EnumSet.of needs at least one value, which the separate first parameter guarantees.
		EnumSet<AICapability> caps = EnumSet.of(first, rest);
		return new AIModel(providerId, modelId, displayName, caps, priority);
	}

	public static AIModel of(String providerId, String modelId, String displayName, int priority, Set<AICapability> capabilities) {
		return new AIModel(providerId, modelId, displayName, capabilities, priority);
	}

	public String getModelId() { return modelId; }

    public String getProviderId() { return providerId; }

    public void setProviderId(String providerId) { this.providerId = providerId; }

	public void setModelId(String modelId) { this.modelId = modelId; }

	public String getDisplayName() { return displayName;
	}
	public void setDisplayName(String displayName) { this.displayName = displayName;
	}

	/**
	 * The public no-arg constructor leaves capabilities null, so callers get an empty set in that
	 * case.
	 */
	public Set<AICapability> getCapabilities() {
		return capabilities == null ? Collections.emptySet() : capabilities;
	}

    /**
     * Stores the set as given, without the read-only copy that the factories make.
     */
    public void setCapabilities(Set<AICapability> capabilities) { this.capabilities = capabilities; }

	/**
	 * A null or empty requirement matches any model; otherwise every required capability must be
	 * present. For example, {TEXT, JSON} matches {TEXT, CHAT, JSON} but not {TEXT}.
	 */
	public boolean supports(Set<AICapability> required) {
		return required == null || required.isEmpty() || getCapabilities().containsAll(required);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public String toString() {
		return displayName + " (" + modelId + ") " + Arrays.toString(getCapabilities().toArray());
	}

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
