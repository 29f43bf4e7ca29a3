/*
 * Keeps license seats so that the active count never exceeds the licensed seat count. Each public
 * operation runs in the current tenant when the product licenses per tenant, and otherwise inside
 * tenantService.asSystem, so all seats then live in the system context. A seat is active while its
 * expiry is after today. Acquiring is a no-op for a user who already holds one. A user-deleted
 * listener registered at startup releases that user's seat.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SeatServiceImpl extends AbstractUUIDObjectServceImpl<Seat> implements SeatService, StartupAware {

	static Logger log = LoggerFactory.getLogger(SeatService.class);
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private EventService eventService;

	@Override
	protected Class<Seat> getResourceClass() {
		return Seat.class;
	}
	
	@Override
	public void aquireSeat(User user) {
		
		if(productService.isTenantLicensing()) {
			doAquireSeat(user);
		}
		else {
			tenantService.asSystem(() -> doAquireSeat(user));
		}
	}

	private void doAquireSeat(User user) {
		
		// Returning early here means an existing active seat is neither duplicated nor extended.
		if(hasSeat(user)) {
			return;
		}
		
		// Must run before createSeat, because the new seat is not yet counted.
		assertSeats();
		
		createSeat(user);
	}

	@Override
	public boolean hasSeat(User user) {
		return countTable(SearchField.eq("user.uuid", user.getUuid()), SearchField.gt("expires", Utils.today()))> 0;
	}
	
	private void assertSeats() {
		
		var existingSeats = countTable(SearchField.gt("expires", Utils.today()));
		
		// With 10 licensed seats and 10 active, 10 <= 10 throws, so the eleventh user is refused.
		if(licenseService.getSeatCount() <= existingSeats) {
			throw new IllegalStateException("Cannot aquire seat as it would exceed the number of licensed seats");
		}
	}
	
	private void createSeat(User user) {
		
		var seat = new Seat();
		seat.setUser(user);
		// Each new seat lasts until next month, after which the release job can delete it.
		seat.setExpires(Utils.nextMonth());
		
		saveOrUpdate(seat);
		if(log.isInfoEnabled()) {
			log.info("Created license seat for {}/{}", getCurrentTenant(), user.getName());
		}
	}
	
	@Override
	public void releaseExpiredSeats() {
		if(productService.isTenantLicensing()) {
			doReleaseSeats();
		}
		else {
			tenantService.asSystem(() -> doReleaseSeats());
		}
	}


	private void doReleaseSeats() {
		
		if(log.isInfoEnabled()) {
			// The count and list use expires <= today, the exact complement of the active filter.
			log.info("There are {} seats expired for {}", countTable(SearchField.lte("expires", Utils.today())), getCurrentTenant().getName());
		}
		
		objectDatabase.list(Seat.class, SearchField.lte("expires", Utils.today())).forEach(seat -> {
			deleteObject(seat);
			if(log.isInfoEnabled()) {
				log.info("Released expired license seat for {}/{}", getCurrentTenant().getName(), seat.getUser().getName());
			}
		});

		if(log.isInfoEnabled()) {
			log.info("There are {} seats still licensed for {}", countTable(SearchField.gt("expires", Utils.today())), getCurrentTenant().getName());
		}
	
	}

	@Override
	public void releaseSeat(User user) {
		
		if(productService.isTenantLicensing()) {
			deleteSeat(user);
		}
		else {
			tenantService.asSystem(() -> deleteSeat(user));
		}
	}

	private void deleteSeat(User user) {
		// Looks up the user's seat without an expiry filter, so an expired but not yet released
		// seat is also removed.
		var seat = objectDatabase.get(Seat.class, SearchField.eq("user.uuid", user.getUuid()));
		deleteObject(seat);
		if(log.isInfoEnabled()) {
			log.info("Released license seat for {}/{}", getCurrentTenant(), seat.getUser().getName());
		}
	}
	

	@Override
	public void onApplicationStartup() {
		// Registered at startup so a deleted user stops occupying a seat; releaseSeat applies the
		// tenant or system context itself.
		eventService.deleted(User.class, event -> {
			var user = event.getObject();
			releaseSeat(user);
		});
	}

	@Override
	public boolean areSeatsAvailable() {
		// Integer.MAX_VALUE means unlimited seats. Otherwise there must be fewer active seats than
		// licensed ones: 10 licensed with 9 active is true, with 10 active is false.
		return licenseService.getSeatCount() == Integer.MAX_VALUE || licenseService.getSeatCount() > getActiveSeats();
	}

	@Override
	public int getActiveSeats() {
		return (int) countTable(SearchField.gt("expires", Utils.today()));
	}

	@Override
	public void resetSeats() {
		// Deletes every seat, expired or not, in whatever tenant context the caller is running.
		objectDatabase.list(Seat.class).forEach(seat -> {
			deleteObject(seat);
			if(log.isInfoEnabled()) {
				log.info("Reset license seat for {}/{}", getCurrentTenant(), seat.getUser().getName());
			}
		});
	}

}
