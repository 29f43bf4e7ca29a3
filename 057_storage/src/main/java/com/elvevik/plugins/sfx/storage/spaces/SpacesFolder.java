/*
 * Virtual folder entity of the spaces type, stored as its own collection with its path embedded in
 * the folder record. setPath casts to SpacesFolderPath, so passing any other path type throws
 * ClassCastException.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;

@ObjectDefinition(resourceKey = SpacesFolder.RESOURCE_KEY, type = ObjectType.COLLECTION, bundle = SpacesFolder.RESOURCE_KEY , defaultColumn = "name")
public class SpacesFolder extends VirtualFolder {

	private static final long serialVersionUID = 8482791046455758923L;

	public final static String RESOURCE_KEY = "spacesFolder";

	/**
	 * Embedded rather than referenced, so the path is saved and loaded together with its folder.
	 */
	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	SpacesFolderPath path;

	@Override
	public SpacesFolderPath getPath() {
		return path;
	}

	@Override
	public void setPath(VirtualFolderPath path) {
		this.path = (SpacesFolderPath) path;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public String getType() {
		return SpacesFileScheme.SCHEME_TYPE;
	}
}
