/*
 * Path settings for a spaces folder: a hidden, encrypted storage path and a delete-protection flag
 * that defaults to false. SpacesFileScheme fills the path with a random name. It reads the flag to
 * block deletion and to set the folder's system status.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.sshtools.common.util.FileUtils;

@ObjectDefinition(resourceKey = SpacesFolderPath.RESOURCE_KEY, type = ObjectType.OBJECT)
public class SpacesFolderPath extends VirtualFolderPath {

	private static final long serialVersionUID = 1918731617426526984L;

	public final static String RESOURCE_KEY = "spacesFolderPath";
	
	@ObjectField(type = FieldType.TEXT, hidden = true, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String filePath;
	
	@ObjectField(type = FieldType.BOOL,  defaultValue = "false", bundle = SpacesFolder.RESOURCE_KEY,
			view = "folderView")
	Boolean deleteProtection;
	
	/**
	 * Derived from filePath on each call through the sshtools path helper; no separate value is
	 * stored.
	 */
	public String getDestinationUri() {
		return FileUtils.checkStartsWithNoSlash(filePath);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Boolean getDeleteProtection() {
		return deleteProtection;
	}

	public void setDeleteProtection(Boolean deleteProtection) {
		this.deleteProtection = deleteProtection;
	}
}
