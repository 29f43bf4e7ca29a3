/*
 * Stand-in for the maker's update library (jaul): the update service used in development where no
 * installed program is found, run by a dummy updater.
 */
package com.sshtools.jaul;

import java.util.concurrent.ScheduledFuture;
import java.util.function.LongFunction;
import java.util.function.Supplier;

public class DummyUpdateService extends AbstractUpdateService {

	private final Supplier<DummyUpdater.DummyUpdaterBuilder> builder;

	public DummyUpdateService(UpdateableAppContext context, Supplier<DummyUpdater.DummyUpdaterBuilder> builder,
			LongFunction<ScheduledFuture<?>> scheduler) {
		super(context, scheduler);
		this.builder = builder;
	}

	@Override
	protected Updater updater() {
		return builder.get().build(context);
	}
}
