/*
 * Stand-in for the platform that loads these plug-ins: its JSON (the objects API among it) reads
 * and writes the fields that @ObjectField marks, with or without accessors, as its templates do.
 */
package com.elvevik.api.json;

import com.elvevik.api.template.ObjectField;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.stereotype.Component;

@Component
public class ObjectFieldModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	public ObjectFieldModule() {
		super("ObjectFieldModule");
	}

	@Override
	public void setupModule(SetupContext context) {
		super.setupModule(context);
		context.appendAnnotationIntrospector(new NopAnnotationIntrospector() {

			private static final long serialVersionUID = 1L;

			@Override
			public PropertyName findNameForSerialization(Annotated a) {
				return marked(a) ? PropertyName.USE_DEFAULT : null;
			}

			@Override
			public PropertyName findNameForDeserialization(Annotated a) {
				return marked(a) ? PropertyName.USE_DEFAULT : null;
			}
		});
	}

	private static boolean marked(Annotated a) {
		return a instanceof AnnotatedField && a.hasAnnotation(ObjectField.class);
	}
}
