package com.elvevik.plugins.changelog;

import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductLogoSource;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;
import org.springframework.context.annotation.Primary;

/**
 * {@link Product} contribution identifying this build of the application
 * as the Changelog Architect product, and supplying its branding assets.
 *
 * <p>Licensing posture: no registration, not revenue generating, and
 * neither user nor tenant licensing.
 *
 * <p>Marked {@code @Primary} so that this bean is chosen when more than
 * one {@code ProductLogoSource} candidate is present.
 */
@Extension
@Primary
public class ChangelogArchitectProduct implements Product, ProductLogoSource {

	/**
	 * Also returned by getProductLogo, so both logo accessors resolve to the same image.
	 */
	private static final String LOGO_PATH = "/app/content/images/changelog-logo.png";
	private static final String FAVICON_PATH = "/app/content/images/changelog-favicon.png";

	@Override
	public String getName() {
		return "Changelog Architect";
	}

	@Override
	public String getProductCode() {
		// Matches the name of the ProductId constant returned by getProductId.
		return "CHANGELOG_ARCHITECT";
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.CHANGELOG_ARCHITECT;
	}

	@Override
	public String getVendor() {
		return "Example Vendor Limited";
	}

	@Override
	public String getPoweredBy() {
		return "Powered by Example Vendor Changelog Architect";
	}

	@Override
	public String getLogoResource() {
		return LOGO_PATH;
	}

	@Override
	public String getFaviconResource() {
		return FAVICON_PATH;
	}

	/**
	 * Same value as getLogoResource; both read LOGO_PATH.
	 */
	@Override
	public String getProductLogo() {
		return LOGO_PATH;
	}

	@Override
	public boolean requiresRegistration() {
		return false;
	}

	@Override
	public boolean isRevenueGenerating() {
		return false;
	}

	@Override
	public boolean isUserLicensing() {
		return false;
	}

	@Override
	public boolean isTenantLicensing() {
		return false;
	}

	/**
	 * Pay-as-you-go is off, in line with the other licensing flags that all return false.
	 */
	@Override
	public boolean supportsPAYG() {
		return false;
	}
}
