/*
 * Describes a JSON value for the model to produce: a type, an optional description, named child
 * schemas, required property names and an array element schema. Instances are made only through
 * the Builder, whose build takes the builder's current fields; nested schemas are built first and
 * passed in through property, properties or items. AIService converts Gemini schemas into this
 * form recursively.
 */
package com.elvevik.plugins.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema describing the structure of the JSON that the AI
 * should generate as a response to one for more pieces
 * of content associated with a request.
 */
public final class AISchema {
	
	private final AISchemaType type;
    private final String description;
    private final Map<String, AISchema> properties;
    private final List<String> required;
    private final AISchema items;
    
    private AISchema(Builder builder) {
        this.type = builder.type;
        this.description = builder.description;
        // The builder's map and list are taken as they are, so calling property on the same
        // builder after build also changes schemas already built from it.
        this.properties = builder.properties;
        this.required = builder.required;
        this.items = builder.items;
    }
    
    public AISchemaType getType() {
        return type;
    }
    
    public String getDescription() {
        return description;
    }
    
    public Map<String, AISchema> getProperties() {
        return properties;
    }
    
    public List<String> getRequired() {
        return required;
    }
    
    public AISchema getItems() {
        return items;
    }
    
    // Convenience static factory methods
    public static Builder builder() {
    	return new Builder();
    }
    
    public static Builder newBuilder() {
    	return new Builder();
    }
    
    public static final class Builder {
    	
        private AISchemaType type;
        private String description;
        /**
         * LinkedHashMap keeps properties in insertion order; putting the same name again keeps the
         * first position but holds the later schema.
         */
        private Map<String, AISchema> properties = new LinkedHashMap<>();
        private List<String> required = new ArrayList<>();
        private AISchema items;
        
        private Builder() {}
        
        public Builder type(AISchemaType type) {
            this.type = type;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder properties(Map<String, AISchema> properties) {
            // Replaces any properties added earlier with a copy of the given map; later property
            // calls add to that copy.
            this.properties = new LinkedHashMap<>(properties);
            return this;
        }
        
        public Builder property(String name, AISchema schema) {
            this.properties.put(name, schema);
            return this;
        }
        
        public Builder required(List<String> required) {
            this.required = new ArrayList<>(required);
            return this;
        }
        
        public Builder required(String... required) {
            // Keeps a fixed-size list view of the array, whereas the List form makes its own copy.
            this.required = Arrays.asList(required);
            return this;
        }
        
        public Builder items(AISchema items) {
            this.items = items;
            return this;
        }
        
        public AISchema build() {
            return new AISchema(this);
        }
    }
}
