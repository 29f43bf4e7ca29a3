/*
 * Declares the operations for listing, counting, looking up by UUID, saving and deleting Feature
 * objects.
 */
package com.elvevik.plugins.features;

import java.util.Collection;

public interface FeatureService {
    Long getCount();

    Collection<Feature> allFeatures();

    void deleteFeature(Feature feature);

    Iterable<Feature> allObjects();

    String saveOrUpdate(Feature object);

    Feature getObjectByUUID(String uuid);
}
