/*
 * Defines a release record with a name, repository, base and target tags, a regular expression, a
 * hidden artifact reference, a status and a notes type. The annotations register it in the
 * changelog bundle as a non-updatable object served by GitReleaseService. They also add a per-row
 * download action whose URL carries the row's uuid to the download controller's mapping. The table
 * view shows four derived text columns whose values GitReleaseService computes. The entity itself
 * holds only plain fields with getters and setters.
 */
package com.elvevik.plugins.changelog.entity;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.changelog.service.GitReleaseService;

/**
 * The row action's {uuid} placeholder must match the path variable of the download endpoint, or
 * the button would fetch the wrong resource.
 */
@ObjectDefinition(resourceKey = GitRelease.RESOURCE_KEY, bundle = "changelog", updatable = false)
@ObjectServiceBean(bean = GitReleaseService.class)
@TableAction(target = TableAction.Target.ROW, 
		bundle = "changelog", 
		resourceKey = GitRelease.RESOURCE_KEY,
		url = "/api/changelog/releases/{uuid}/download",
		icon = "fa-download", 
		classes = "secondary")
@TableView(
	    defaultColumns = {
	        "name",
	        "repository",
	        "shortBaseTag",
	        "shortTargetTag",
	        "notestTypeText",
	        "statusTypeText"
	    },
	    otherColumns = {
	        @DynamicColumn( resourceKey = "shortBaseTag", service = GitReleaseService.class),
	        @DynamicColumn( resourceKey = "shortTargetTag", service = GitReleaseService.class),
	        @DynamicColumn(resourceKey = "notestTypeText", service = GitReleaseService.class),
	        @DynamicColumn(resourceKey = "statusTypeText", service = GitReleaseService.class)
	    }
	)
public class GitRelease extends AbstractUUIDEntity {

	private static final long serialVersionUID = -1575015345574837524L;

	public static final String RESOURCE_KEY = "gitRelease";

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String name;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String repository;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String baseTag;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String targetTag;
	
	// Stored as plain text; nothing here compiles or validates the expression.
	@ObjectField(type = FieldType.TEXT)
	private String regEx;

	// Holds the UUID of an ArtifactData; while it is null or empty, the download endpoint answers
	// 404.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	private String artifactReference;
	
	// Marked readOnly and starts as DRAFT on every new instance; only setStatus changes it in
	// code.
	@ObjectField(type = FieldType.ENUM, searchable = true, readOnly = true)
	private ReleaseStatus status = ReleaseStatus.DRAFT;
	
	// New releases default to RELEASE_NOTES unless set otherwise.
	@ObjectField(type = FieldType.ENUM)
	private ReleaseNoteType notesType = ReleaseNoteType.RELEASE_NOTES;
	
	// The no-argument constructor leaves status and notesType at their field defaults.
	public GitRelease() {}
	
	public String getBaseTag() {
		return baseTag;
	}

	public void setBaseTag(String baseTag) {
		this.baseTag = baseTag;
	}

	public String getTargetTag() {
		return targetTag;
	}

	public void setTargetTag(String targetTag) {
		this.targetTag = targetTag;
	}

	public String getArtifactReference() {
		return artifactReference;
	}

	public void setArtifactReference(String artifactReference) {
		this.artifactReference = artifactReference;
	}

	public ReleaseStatus getStatus() {
		return status;
	}

	public void setStatus(ReleaseStatus status) {
		this.status = status;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public ReleaseNoteType getNotesType() {
		return notesType;
	}

	public void setNotesType(ReleaseNoteType notesType) {
		this.notesType = notesType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegEx() {
		return regEx;
	}

	public void setRegEx(String regEx) {
		this.regEx = regEx;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
