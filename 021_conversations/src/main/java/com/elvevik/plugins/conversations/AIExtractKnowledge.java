/*
 * Jackson-bound result holding a no-changes flag and a collection of knowledge updates, skipping
 * unknown JSON properties.
 */
package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIExtractKnowledge {

	public boolean no_changes;
	public Collection<AIKnowledgeUpdate> updates;
}
