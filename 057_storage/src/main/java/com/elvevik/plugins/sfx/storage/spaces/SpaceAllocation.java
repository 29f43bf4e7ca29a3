/*
 * Persisted record of how much storage space one tenant is allotted, kept as free text such as the
 * configured default "250GB". The annotations register it as a system collection whose name field
 * is the tenant reference. Its table shows the tenant and the total space, and both fields sit in
 * a single view. SpaceAllocationServiceImpl creates one of these when a tenant gets a new schema
 * and later looks it up by tenant UUID.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.api.tenant.Tenant;

@ObjectDefinition(resourceKey = SpaceAllocation.RESOURCE_KEY, type = ObjectType.COLLECTION, system = true, defaultColumn = "tenant")
@ObjectViews(
		@ObjectViewDefinition(value = SpaceAllocation.SPACE_VIEW, weight = 0, bundle = SpaceAllocation.RESOURCE_KEY)	

)
@TableView(defaultColumns = { "tenant", "totalSpace" })
@GenerateEventTemplates(SpaceAllocation.RESOURCE_KEY)
public class SpaceAllocation extends AbstractUUIDEntity {

	private static final long serialVersionUID = -6799749155090255878L;

	public final static String RESOURCE_KEY = "spaceAllocation";
	public final static String SPACE_VIEW = "spaceView";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "tenant", nameField = true, view = SPACE_VIEW)
	Tenant tenant;
	
	// Stored as text, so the size keeps whatever unit the configured default carries; nothing in
	// this class parses it.
	@ObjectField(type = FieldType.TEXT, view = SPACE_VIEW)
	String totalSpace;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public String getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(String totalSpace) {
		this.totalSpace = totalSpace;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
