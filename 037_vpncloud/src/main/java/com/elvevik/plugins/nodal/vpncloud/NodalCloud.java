/*
 * Declares a plug-in extension that presents the Nodal Cloud VPN product to the host application:
 * its display name, product code, header logo and favicon paths, and product id. It also sets
 * registration, revenue and tenant-licensing flags, and lists which VPN modes the product offers.
 */
package com.elvevik.plugins.nodal.vpncloud;

import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductLogoSource;
import com.elvevik.api.product.ProductService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNProduct;

import java.util.Set;

import org.pf4j.Extension;

@Extension
public class NodalCloud implements Product, VPNProduct, ProductLogoSource {

    @Override
    public String getName() {
        return "Nodal Cloud VPN";
    }

    @Override
    public String getProductCode() {
        return "NODAL-CLOUD";
    }

    @Override
    public String getLogoResource() {
        return "/app/content/images/nodal-header-logo.png";
    }

    @Override
    public String getFaviconResource() {
        return "/app/content/images/nodal-favicon.png";
    }

    @Override
    public boolean requiresRegistration() {
        return true;
    }

    @Override
    public boolean isRevenueGenerating() {
        return true;
    }

    @Override
    public boolean isTenantLicensing() {
        return true;
    }

    @Override
    public ProductService.ProductId getProductId() {
        return ProductService.ProductId.NODAL_CLOUD;
    }

    @Override
    public Set<VPNConfiguration.VPNMode> getModes() {
        // Boolean.getBoolean reads the JVM system property on every call and is true only when it
        // is set to "true" in any letter case. If it is unset or has any other value, only CLOUD
        // mode is offered.
        if(Boolean.getBoolean("nodal.allowHybridMode")) {
            return Set.of(VPNConfiguration.VPNMode.CLOUD, VPNConfiguration.VPNMode.HYBRID);
        } else {
            return Set.of(VPNConfiguration.VPNMode.CLOUD);
        }
    }

    @Override
    public String getProductLogo() {
        // Supplies the same path as the header logo.
        return getLogoResource();
    }
}
