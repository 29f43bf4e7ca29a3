/*
 * Seat operations for users, plus expiry, availability and active-count queries, on top of the
 * generic UUID object service.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;

public interface SeatService extends AbstractUUIDObjectService<Seat> {

	void aquireSeat(User user);
	
	void releaseSeat(User user);

	boolean hasSeat(User user);

	void releaseExpiredSeats();

	boolean areSeatsAvailable();

	int getActiveSeats();

	void resetSeats();
	
}
