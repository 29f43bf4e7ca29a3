/*
 * Contract for network traffic statistics: summaries for a tenant keyed by string, and one peer's
 * summary looked up by UUID. The string constants name the statistics.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;

import java.util.Map;

public interface NetworkStatsService {

    enum Resolution {
        MINUTE, HOUR, DAY
    }

    public static final String VPN_PREFIX = "vpn";
    public static final String ACTIVE = "active";
    public static final String TX = "tx";
    public static final String RX = "rx";
    public static final String TX_BPS = "txbps";
    public static final String RX_BPS = "rxbps";

    Map<String, NetworkStatsServiceImpl.NetworkSummary> summaries(Tenant tenant);

    NetworkStatsServiceImpl.NetworkSummary peer(String uuid);
    
}
