package com.elvevik.plugins.changelog;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.product.ProductService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * {@link StartupAware} bean that reads the resolved {@link ProductService}
 * once the application finishes starting up and logs the active product's
 * name, code, and licensing posture. Any failure while reading is logged
 * as a warning rather than propagated.
 */
@Service
public class ChangelogProductStartupLogger implements StartupAware {
	private static final Logger logger = LoggerFactory.getLogger(ChangelogProductStartupLogger.class);

	@Autowired
	private ProductService productService;

	@Override
	public void onApplicationStartup() {
		try {
			// If one call throws, the remaining lines are skipped, but values already logged stay
			// in the log.
			logger.info("Active product name: {}", productService.getProductName());
			logger.info("Product code: {}", productService.getProductCode());
			logger.info("requiresRegistration: {}", productService.requiresRegistration());
			logger.info("isRevenueGenerating: {}", productService.isRevenueGenerating());
			logger.info("isTenantLicensing: {}", productService.isTenantLicensing());
			logger.info("supportsPAYG: {}", productService.supportsPAYG());
		} catch (Throwable t) {
			// Catching Throwable keeps any failure here, errors included, from aborting startup,
			// and the stack trace is still logged.
			logger.warn("Unable to read ProductService at startup: {}", t.getMessage(), t);
		}
	}
}
