/*
 * Implements FeatureService by delegating each call to a tenant-aware object database. Every
 * method runs its database call inside tenantService.executeAs with the system tenant, and the
 * lambda's result is handed back through executeAs. Features are therefore read and written under
 * the system tenant rather than whichever tenant the caller is working in.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.TenantService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeatureServiceImpl implements FeatureService {

    @Autowired
    private TenantAwareObjectDatabase<Feature> featureDatabase;

    @Autowired
    private TenantService tenantService;

    @Override
    public Feature getObjectByUUID(String uuid) {
        return tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            return featureDatabase.get(uuid, Feature.class);
        });
    }

    @Override
    public String saveOrUpdate(Feature object) {
        return tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            featureDatabase.saveOrUpdate(object);
            // The UUID is read after the save, so the caller gets the value the object holds once
            // saveOrUpdate has run.
            return object.getUuid();
        });
    }

    @Override
    public Iterable<Feature> allObjects() {
        return tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            // An empty SearchField array supplies no criteria.
            return featureDatabase.list(Feature.class, new SearchField[0]);
        });
    }

    @Override
    public Long getCount() {
        return tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            return featureDatabase.count(Feature.class, new SearchField[0]);
        });
    }

    @Override
    public Collection<Feature> allFeatures() {
        return tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            return featureDatabase.searchObjects(Feature.class, new SearchField[0]);
        });
    }

    @Override
    public void deleteFeature(Feature feature) {
        tenantService.executeAs(tenantService.getSystemTenant(), () -> {
            featureDatabase.delete(feature);
            // executeAs expects a result, so the lambda returns null, and deleteFeature discards
            // it.
            return null;
        });
    }

}
