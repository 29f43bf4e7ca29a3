/*
 * PF4J extension that supplies this product's fixed name, code, identifier, logo, supported VPN
 * mode and revenue flag through the ProductLogoSource and VPNProduct contracts.
 */
package com.elvevik.plugins.nodal.vpncommunity;

import com.elvevik.api.product.ProductLogoSource;
import com.elvevik.api.product.ProductService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNProduct;

import java.util.Set;

import org.pf4j.Extension;

@Extension
public class NodalCommunity implements ProductLogoSource, VPNProduct {
    @Override
    public String getName() {
        return "Nodal VPN Community";
    }

    @Override
    public String getProductCode() {
        return "NODAL-COM";
    }

    @Override
    public String getProductLogo() {
        // The logo comes from getLogoResource, inherited from one of the implemented interfaces.
        return getLogoResource();
    }

    @Override
    public ProductService.ProductId getProductId() {
        return ProductService.ProductId.NODAL_COMMUNITY;
    }

    public Set<VPNConfiguration.VPNMode> getModes() {
        // Only on-premises mode is offered; Set.of returns an immutable set, so callers cannot add
        // modes.
        return Set.of(VPNConfiguration.VPNMode.ON_PREM);
    }

    public boolean isRevenueGenerating() {
        return true;
    }

}
