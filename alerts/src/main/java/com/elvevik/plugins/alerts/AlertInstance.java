package com.elvevik.plugins.alerts;

/**
 * An alert as raised by one monitor: id names the monitor, scope is the monitor's.
 */
public record AlertInstance(String id, Monitor.Scope scope, Alert alert) {
}
