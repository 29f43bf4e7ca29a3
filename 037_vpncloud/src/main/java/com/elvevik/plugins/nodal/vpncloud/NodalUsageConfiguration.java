/*
 * Limits how many days a usage query may cover, based on the tenant's edition. The edition is read
 * from the feature-enablement bean on each call.
 */
package com.elvevik.plugins.nodal.vpncloud;

import com.elvevik.api.app.App;
import com.elvevik.api.stats.UsageQueryConfiguration;
import com.elvevik.api.tenant.FeatureEnablementService;

import org.springframework.stereotype.Component;

@Component
public class NodalUsageConfiguration implements UsageQueryConfiguration {

    public int getMaxQueryDays(int days) {

        var fs = App.bean(FeatureEnablementService.class);

        return switch (fs.edition()) {
            case FREE, FOUNDATION, UNLICENSED -> Math.min(7, days);
            // Evaluation Professional tenants are capped at 30 days, others at 90. For example, a
            // 60-day request gives 30 in evaluation and 60 otherwise.
            case PROFESSIONAL -> Math.min(fs.isEvaluation() ? 30 : 90, days);
            case PROFESSIONAL_PLUS -> Math.min(365, days);
            // Editions not listed keep the requested number of days unchanged.
            default -> days;
        };

    }
}
