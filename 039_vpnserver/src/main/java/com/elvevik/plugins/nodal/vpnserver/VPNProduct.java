package com.elvevik.plugins.nodal.vpnserver;

import java.util.Set;

import com.elvevik.api.product.Product;

/**
 * A product the VPN server runs as, with the modes it may be set to.
 */
public interface VPNProduct extends Product {

	Set<VPNConfiguration.VPNMode> getModes();
}
