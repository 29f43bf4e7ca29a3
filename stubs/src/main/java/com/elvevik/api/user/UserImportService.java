/*
 * Stand-in for the platform that loads these plug-ins: imports of users from outside directories,
 * and what an import reports as it goes.
 */
package com.elvevik.api.user;

public interface UserImportService {

	interface ImportFeedback {

		/**
		 * How many users the import will go through.
		 */
		void importCount(long count);

		void userImported(User user);

		void userUpdated(User user);

		void userDeleted(User user);

		void progress(String message);
	}
}
