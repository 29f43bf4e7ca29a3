/*
 * Splits an S3 folder's location in two: the bucket goes to the file factory through getBucket,
 * and the file path goes to the mount through getDestinationUri.
 */
package com.elvevik.plugins.ssh.vsftp.schemes;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.sshtools.common.util.FileUtils;

/**
 * The bucket of an S3 folder and the path in it the folder shows ("": the whole bucket).
 */
@ObjectDefinition(resourceKey = "s3FolderPath", type = ObjectType.OBJECT)
public class S3FolderPath extends VirtualFolderPath {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT)
	String bucket;

	/**
	 * Initialised as well as defaulted, so a path made with new has a non-null file path to hand
	 * to checkStartsWithNoSlash.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "")
	String filePath = "";

	@Override
	public String getDestinationUri() {
		return FileUtils.checkStartsWithNoSlash(filePath);
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
