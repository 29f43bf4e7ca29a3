/*
 * Stand-in for the platform that loads these plug-ins: runs work as one transaction (the in-memory
 * object store has none, so the work runs as it is).
 */
package com.elvevik.api.db;

import org.springframework.stereotype.Service;

@Service
public class TransactionService {

	public void executeTransaction(Runnable work) {
		work.run();
	}
}
