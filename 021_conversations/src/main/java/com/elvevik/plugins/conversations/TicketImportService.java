/*
 * Service contract for TicketImport records, adding nothing to the inherited UUID object
 * operations.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface TicketImportService  extends AbstractUUIDObjectService<TicketImport> {

}
