/*
 * Decides whether a licensed feature, named by its resource key, is available in the current
 * tenant. On first use, the classes that classService reports as carrying LicensedFeature
 * annotations are scanned into two indexes held by this bean: a set per FeatureGroup and a map
 * from each annotation's value to the annotation. Only features whose product lists admit the
 * running product are kept. isEnabled, isFeature and the set queries read these indexes, while
 * edition and evaluation state come straight from LicenseConfigurationService.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.App;
import com.elvevik.api.db.ClassLoaderService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantRequiredException;
import com.elvevik.api.tenant.TenantService;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeatureEnablementServiceImpl implements FeatureEnablementService {
	 static Logger log = LoggerFactory.getLogger(FeatureEnablementServiceImpl.class);
	 
	 /**
	  * Registered features per group. A group with no supported feature has no entry, so readers
	  * treat a null set as empty.
	  */
	 EnumMap<FeatureGroup,Set<LicensedFeature>> featuresByGroup = new EnumMap<>(FeatureGroup.class);
	 /**
	  * Resource key to annotation. When two annotations share a value, the one registered last
	  * wins.
	  */
	 Map<String,LicensedFeature> featuresByResourceKey = new HashMap<>();
	
	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private App appService;
	
	@Autowired
	private ClassLoaderService classService;
	
	@Autowired
	private ProductService productService; 
	
	/**
	 * Checks in this order. Under tenant licensing, the system tenant is granted any unregistered
	 * key and any registered key its product supports. Otherwise a TenantFeatureEnablement bean
	 * decides if one exists. Without that bean, the key must be registered, lie in the cumulative
	 * set for the licensed group, and be supported by the product. In the last two paths a
	 * DynamicFeature bean can still grant a key that was refused.
	 */
	@Override
	public boolean isEnabled(String resourceKey) throws TenantRequiredException {
		assertFeatures();
		// This check sits outside the try below, so a missing tenant surfaces as
		// IllegalStateException rather than as a false result.
		if(!tenantService.hasCurrentTenant()) {
			throw new IllegalStateException("Trying to enforce presence of a feature but no tenant is in context!");
		}
		
		var feature = featuresByResourceKey.get(resourceKey); 
		try {
			if(productService.isTenantLicensing() && tenantService.isSystemTenant()) {
				if(Objects.nonNull(feature)) {
					return supportedProduct(feature);
				}
				return true;
				
			} else {
				try {
					var tenantFeatures = appService.getBean(TenantFeatureEnablement.class); 
					var res = tenantFeatures.isEnabled(resourceKey);
					if(!res) {
						for(var f : App.beans(DynamicFeature.class)) {
							if(f.isEnabled(resourceKey)) {
								res = true;
								break;
							}
						}
					}
					return res;
				} catch(NoSuchBeanDefinitionException  e) {
					// Without a tenant-level bean, an unregistered key is always refused.
					if(Objects.nonNull(feature)) {
						var res =  getEnabledFeatures().contains(feature)  && supportedProduct(feature);
						if(!res) {
							if(supportedProduct(feature)) {
								for(var f : App.beans(DynamicFeature.class)) {
									if(f.isEnabled(resourceKey)) {
										res = true;
										break;
									}
								}
							}
						}
						return res;
					} else {
						return false;
					}
				}
			}
		} catch(Throwable t) {
			log.info("Feature {} denied because {}", resourceKey, t.getMessage());
		}
		return false;
		
	}
	
	/**
	 * Reads repeated annotations too, through getAnnotationsByType. Synchronized so that
	 * concurrent first callers do not register twice. An empty group map counts as unbuilt, so the
	 * scan reruns on each call while no supported feature has been found.
	 */
	private synchronized void assertFeatures() {
		if(!featuresByGroup.isEmpty()) {
			return;
		}
		
		log.info("Registering licensed features...");
		for(var clz : classService.resolveAnnotatedClasses(LicensedFeature.class)) {
			var features = clz.getAnnotationsByType(LicensedFeature.class);
			for(var feature : features) {
				registerFeature(feature);
			}
		}
		log.info("Finished registering licensed features.");
	}

	/**
	 * With no include list, the product must not be excluded; with only an include list, it must
	 * be included. When both lists are given, only the exclude list is consulted, so include {A}
	 * with exclude {B} still admits product C.
	 */
	private boolean supportedProduct(LicensedFeature feature) {
		if(feature.includeProducts().length == 0) {
			return !Arrays.asList(feature.excludeProducts()).contains(productService.getProductId());
		} else if(feature.excludeProducts().length == 0) {
			return Arrays.asList(feature.includeProducts()).contains(productService.getProductId());
		} else {
			return !Arrays.asList(feature.excludeProducts()).contains(productService.getProductId());

		}
	}

	/**
	 * Features the product does not support are only logged. They stay out of both indexes, so
	 * isEnabled treats their keys like unknown ones.
	 */
	private void registerFeature(LicensedFeature feature) {
		if(supportedProduct(feature)) {
			var features = featuresByGroup.get(feature.group());
			if(Objects.isNull(features)) {
				features = new HashSet<>();
				featuresByGroup.put(feature.group(), features);
			}
			features.add(feature);
			featuresByResourceKey.put(feature.value(), feature);
			if(log.isInfoEnabled()) {
				log.debug("Registered feature {}", feature.value());
			}
		} else if(log.isInfoEnabled()) {
			log.info("Feature {} not supported in product {}", feature.value(), productService.getProductId());
		}
	}
	
	/**
	 * Turns a false from isEnabled into AccessDeniedException; the missing-tenant
	 * IllegalStateException passes through unchanged.
	 */
	@Override
	public void assertFeature(String resourceKey) {
		if(!isEnabled(resourceKey))
			throw new AccessDeniedException(String.format("The %s feature is not licensed!", resourceKey));
	}
	
	/**
	 * True only for keys registered for this product, whatever the tenant or licence.
	 */
	@Override
	public boolean isFeature(String resourceKey) {
		assertFeatures();
		for(var features : featuresByGroup.values()) {
			for(var feature : features) {
				if(feature.value().equals(resourceKey)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public Set<LicensedFeature> getEnabledFeatures() {
		if(productService.isTenantLicensing() && tenantService.isSystemTenant())
			return allFeatures();
		else 
			return getFeaturesByGroup(licenseService.getLicensedFeatureGroup());
	}
	
	/**
	 * Groups are cumulative in declaration order, so a licensed group at ordinal 2 yields the
	 * features of ordinals 0, 1 and 2. Under tenant licensing the system tenant ignores the
	 * argument and gets all features.
	 */
	@Override
	public Set<LicensedFeature> getFeaturesByGroup(FeatureGroup licensedGroup) {		
		assertFeatures();
		if(productService.isTenantLicensing() && tenantService.isSystemTenant()) {
			return allFeatures();
		} else {
			var features = new HashSet<LicensedFeature>();
			for(var group : FeatureGroup.values()) {
				if(group.ordinal() <= licensedGroup.ordinal()) {
					var tmp = featuresByGroup.get(group);
					if(Objects.nonNull(tmp)) {
						features.addAll(tmp);
					}
				}
			}
			return features;
		}
	}

	@Override
	public Set<LicensedFeature> allFeatures() {
		assertFeatures();
		var features = new HashSet<LicensedFeature>();
		for(var group : FeatureGroup.values()) {
			var tmp = featuresByGroup.get(group);
			if(Objects.nonNull(tmp)) {
				features.addAll(tmp);
			}
		}
		return features;
	}
	
	@Override
	public FeatureGroup edition() {
		return licenseService.getLicensedFeatureGroup();
	}

	@Override
	public boolean isEvaluation() {
		return licenseService.isEvaluation();
	}
}
