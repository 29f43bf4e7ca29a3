package com.elvevik.plugins.ai;

/**
 * A function offered to the model as part of an {@link AITool}: its name, what it does and the
 * schema of its arguments.
 */
public final class AIFunction {

	private final String name;
	private final String description;
	private final AISchema parameters;

	private AIFunction(Builder builder) {
		this.name = builder.name;
		this.description = builder.description;
		this.parameters = builder.parameters;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public AISchema getParameters() {
		return parameters;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private String name;
		private String description;
		private AISchema parameters;

		private Builder() {
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder parameters(AISchema parameters) {
			this.parameters = parameters;
			return this;
		}

		public AIFunction build() {
			return new AIFunction(this);
		}
	}
}
