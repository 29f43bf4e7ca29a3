package com.elvevik.plugins.features;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;

/**
 * A feature that products are made of, known by its UUID. Features are held in the system tenant
 * and shared by every tenant (FeatureService).
 */
@ObjectDefinition(resourceKey = Feature.RESOURCE_KEY, system = true)
public class Feature extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "feature";
}
