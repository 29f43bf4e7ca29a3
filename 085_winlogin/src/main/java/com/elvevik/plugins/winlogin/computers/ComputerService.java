/*
 * Repository contract for Computer records that adds lookups by numeric computer id and by name.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface ComputerService extends AbstractUUIDObjectService<Computer> {

	/**
	 * The registration endpoint treats an ObjectNotFoundException from either lookup as a new
	 * computer.
	 */
	Computer getComputerById(long id);

	Computer getComputerByName(String name);
}
