/*
 * Scheduled task that asks the license service to check for an updated license, on a six-field
 * cron schedule under the key licenseUpdateJob.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(
		key="licenseUpdateJob",
		bundle = "licensing",
		onConflict = ConflictResolution.IGNORE

)

@ScheduledTaskConfig("0 0 0 */1 * *")
@TenantTaskConfig(
		logging = true,
		allowTenantRunNow = true,
		allowRunNow = true
)
public class LicenseUpdateJob implements ScheduledTask {

	private static final long serialVersionUID = -6493828311685095691L;
	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Override
	public void execute() throws Exception {
		licenseService.checkForUpdatedLicense();
	}

	@Override
    public boolean isSystemOnly() {
        // The job is system-only unless licenses are held per tenant, in which case tenants may
        // run it too.
        return !licenseService.isLicensedPerTenant();
    }
}
