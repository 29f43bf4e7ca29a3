/*
 * Scheduled task that deletes expired license seats through the seat service, registered under the
 * key releaseSeatsJob.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.product.ProductService;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(
		key="releaseSeatsJob",
		bundle = "licensing",
		onConflict = ConflictResolution.IGNORE
)
@ScheduledTaskConfig("0 0 0 * * *")
public class ReleaseSeatsJob implements ScheduledTask {

	private static final long serialVersionUID = -7549428282689171443L;
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private SeatService seatService;
	
	@Override
	public void execute() throws Exception {
		seatService.releaseExpiredSeats();
	}
	
	@Override
    public boolean isSystemOnly() {
        // The job is system-only unless the product licenses per tenant; this matches how
        // SeatServiceImpl chooses between the current tenant and the system context.
        return !productService.isTenantLicensing();
    }
}
