/*
 * Stand-in for the platform that loads these plug-ins: an import of objects has ended, well or not.
 */
package com.elvevik.api.events;

public class ImportCompletedEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "import.completed";

	private final String importedResourceKey;

	public ImportCompletedEvent(String importedResourceKey, EventState state) {
		super(RESOURCE_KEY, state);
		this.importedResourceKey = importedResourceKey;
	}

	public String getImportedResourceKey() {
		return importedResourceKey;
	}

	public boolean isSuccessful() {
		return getState() == EventState.SUCCESS;
	}
}
