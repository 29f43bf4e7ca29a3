/*
 * Registers, as a plugin extension, the product descriptor for this module; every value it reports
 * is a fixed constant except the version.
 */
package com.elvevik.plugins.securenode.windows;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class WindowsConnect implements Product {

    @Override
    public String getName() {
        return "Windows Connect";
    }

    @Override
    public String getVersion() {
        // The version is taken from the running application rather than fixed here, so it moves
        // with the application build.
        return ApplicationVersion.getVersion();
    }

    @Override
    public String getPoweredBy() {
        return "Powered by <a href=\"https://elvevik.com\">Windows Connect</a> from <a href=\"https://elvevik.com\">Elvevik Limited</a>.";
    }

    @Override
    public String getProductCode() {
        return "WINCONNECT";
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
    public ProductService.ProductId getProductId() {
        // The returned identifier ties this descriptor to the matching entry in the product
        // service's enumeration.
        return ProductService.ProductId.WINDOWS_CONNECT;
    }
}
