/*
 * Stand-in for the VPN library's context: the executor its jobs run on.
 */
package com.elvevik.nodal.core.lib;

import java.util.concurrent.ScheduledExecutorService;

public interface SystemContext {

	ScheduledExecutorService queue();
}
