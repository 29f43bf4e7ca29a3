/*
 * Stand-in for the maker's update library (jaul): the update service of an installed program,
 * each check and update made by a new updater from the builder given.
 */
package com.sshtools.jaul;

import java.util.concurrent.ScheduledFuture;
import java.util.function.LongFunction;
import java.util.function.Supplier;

public class Install4JUpdateService extends AbstractUpdateService {

	private final Supplier<? extends Install4JUpdater.AbstractInstall4JUpdaterBuilder<?, ?>> builder;

	/**
	 * The scheduler runs the timed check after the delay (milliseconds) given.
	 */
	public Install4JUpdateService(UpdateableAppContext context,
			Supplier<? extends Install4JUpdater.AbstractInstall4JUpdaterBuilder<?, ?>> builder,
			LongFunction<ScheduledFuture<?>> scheduler) {
		super(context, scheduler);
		this.builder = builder;
	}

	@Override
	protected Updater updater() {
		return builder.get().build();
	}
}
