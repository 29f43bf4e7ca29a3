package com.elvevik.plugins.conversations;

/**
 * The AI's classification of a new conversation: the names of its queue, topic and category, and
 * its priority.
 */
public class AIClassification {

	String queue;
	String topic;
	String category;
	String priority;

	public String getQueue() {
		return queue;
	}

	public String getTopic() {
		return topic;
	}

	public String getCategory() {
		return category;
	}

	public String getPriority() {
		return priority;
	}
}
