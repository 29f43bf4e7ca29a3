/*
 * Describes a named entity under the "withAttachments" key. It holds one attachment field and one
 * collection of attachments, and both are flagged CASCADE_DELETE. Its table view shows the name
 * column by default.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;

import java.util.Collection;

@ObjectDefinition(resourceKey = WithAttachments.RESOURCE_KEY)
@TableView(defaultColumns = { "name" })
public class WithAttachments extends NamedUUIDEntity {

	private static final long serialVersionUID = 1065896501399364121L;
	
	public static final String RESOURCE_KEY = "withAttachments";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// A single attachment, flagged CASCADE_DELETE like the collection below.
	@ObjectField(type = FieldType.ATTACHMENT, options = FieldOptions.CASCADE_DELETE)
	FileAttachment singleFile;
	
	@ObjectField(type = FieldType.ATTACHMENT, options = FieldOptions.CASCADE_DELETE)
	Collection<FileAttachment> multipleFiles;

	public FileAttachment getSingleFile() {
		return singleFile;
	}

	public void setSingleFile(FileAttachment singleFile) {
		this.singleFile = singleFile;
	}

	public Collection<FileAttachment> getMultipleFiles() {
		return multipleFiles;
	}

	public void setMultipleFiles(Collection<FileAttachment> multipleFiles) {
		this.multipleFiles = multipleFiles;
	}
}
