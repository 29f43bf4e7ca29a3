/*
 * Persistent record of one version of a product group. Its annotations drive the admin table, the
 * row actions and the menu entries. The publicVersion flag separates published releases from
 * development builds, and the release date falls back to the last modification time when none was
 * set.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.repository.NonUniqueNamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;
import com.elvevik.plugins.licensing.products.ProductGroup;

import java.util.Date;
import java.util.Objects;

/**
 * The table sorts newest release first. Two row actions post to the release API to send or
 * test-send notifications; both need readWrite permission, and only the real send asks for
 * confirmation. The download action opens the version's page in a new window. The two menu entries
 * share one parent: users with read permission get the default view, and users without it get the
 * customer releases page.
 */
@ObjectDefinition(resourceKey = ReleaseVersion.RESOURCE_KEY)
@ObjectServiceBean(bean = ReleaseService.class)
@TableView(defaultColumns = { "name", "product", "releaseDate", "publicVersion" }, sortField = "releaseDate", sortOrder = SortOrder.DESC)
@TableActions(value = { 
	@TableAction(
		bundle = ReleaseVersion.RESOURCE_KEY,
		icon = "fa-envelope",
		resourceKey = "sendReleaseNotification", url = "/app/api/releases/sendNotification/{uuid}", 
		target = TableAction.Target.ROW, 
		confirmationRequired = true,
		permissions = "releaseVersions.readWrite"
	),
	@TableAction(
		bundle = ReleaseVersion.RESOURCE_KEY,
		icon = "fa-envelope",
		resourceKey = "testReleaseNotification", url = "/app/api/releases/testNotification/{uuid}", 
		target = TableAction.Target.ROW,
		permissions = "releaseVersions.readWrite"
	),
	@TableAction(
		bundle = ReleaseVersion.RESOURCE_KEY,
		icon = "fa-download",
		target = TableAction.Target.ROW,
		window = TableAction.Window.BLANK,
		url = "/app/ui/product-download/{uuid}",
		resourceKey = "downloadRelease"
	)
})
@PageMenus(value = { 
	@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-box-open", withPermission = ReleaseVersion.RESOURCE_KEY + ".read"),
	@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-box-open", withoutPermission = ReleaseVersion.RESOURCE_KEY + ".read", path = "/app/ui/customer-releases")
})
public class ReleaseVersion extends NonUniqueNamedUUIDEntity {

	private static final long serialVersionUID = -947294686803360776L;

	// Serves as the object type's key, the prefix of its permissions and its message bundle name.
	public static final String RESOURCE_KEY = "releaseVersions";
	
	// Names of the views that group the fields below into separate form sections.
	public static final String RELEASE_VIEW = "releaseView";
	
	public static final String CHANGES_VIEW = "changesView";
	
	// Required reference; searching by product needs read access to the referenced product group.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productGroup", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ)
	@Validator(type = ValidationType.REQUIRED)
	ProductGroup product;
	
	@ObjectField(type = FieldType.DATE)
	@Validator(type = ValidationType.REQUIRED)
	Date releaseDate;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = CHANGES_VIEW)
	String changeLog;
	
	// Markdown text mailed as the release notes; when it is empty, publishing a release sends no
	// mail.
	@ObjectField(type = FieldType.TEXT_AREA, view = RELEASE_VIEW, renderer = FieldRenderer.MARKDOWN_EDITOR)
	String releaseNotes;
	
	@ObjectField(type = FieldType.BOOL, view = RELEASE_VIEW)
	Boolean publicVersion;
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public String getChangeLog() {
		return changeLog;
	}
	
	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}
	
	public String getReleaseNotes() {
		return releaseNotes;
	}
	
	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

	public Boolean getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(Boolean publicVersion) {
		this.publicVersion = publicVersion;
	}
	
	public Date getReleaseDate() {
		// Falls back to lastModified when no release date was stored; hasReleaseDate tells the two
		// cases apart.
		return Objects.isNull(releaseDate) ? getLastModified() : releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	public boolean hasReleaseDate() {
		return releaseDate!=null;
	}
}
