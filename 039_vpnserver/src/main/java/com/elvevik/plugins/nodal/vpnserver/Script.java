/*
 * Holds four text-area script fields, grouped in pairs on an up view and a down view, plus the
 * operating system they target, which defaults to Windows. Its annotations register it as an
 * object that can be created but not deleted, make targetOs the default table column and mark that
 * field read-only.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = Script.RESOURCE_KEY, type = ObjectType.OBJECT, creatable = true, deletable = false)
@ObjectViews({ @ObjectViewDefinition(value = Script.UP_VIEW, weight=0), @ObjectViewDefinition(value = Script.DOWN_VIEW, weight=100) })
@TableView(defaultColumns = "targetOs")
public class Script extends AbstractUUIDEntity {

	private static final long serialVersionUID = 2627591573083293407L;

	// RESOURCE_KEY names the object definition and is returned by getResourceKey; UP_VIEW and
	// DOWN_VIEW are the view names the script fields are assigned to.
	public static final String RESOURCE_KEY = "script";
	public static final String UP_VIEW = "upView";
	public static final String DOWN_VIEW = "downView";
	
	// Marked read-only, so setTargetOs is the only shown way to change it from the WINDOWS
	// default.
	@ObjectField(type = FieldType.ENUM, readOnly = true)
        private OperatingSystem targetOs = OperatingSystem.WINDOWS;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = UP_VIEW)
	private String preUp;

	@ObjectField(type = FieldType.TEXT_AREA, view = UP_VIEW)
	private String postUp;

	@ObjectField(type = FieldType.TEXT_AREA, view = DOWN_VIEW)
	private String preDown;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = DOWN_VIEW)
	private String postDown;

       @Override
        public String getResourceKey() {
    	    return RESOURCE_KEY;
        }
      
	public OperatingSystem getTargetOs() {
    		return targetOs;
	}

	public void setTargetOs(OperatingSystem targetOs) {
    		this.targetOs = targetOs;
	}

	public String getPreUp() {
		return preUp;
	}
	
	public void setPreUp(String preUp) {
		this.preUp = preUp;
	}
	
	public String getPreDown() {
		return preDown;
	}
	
	public void setPreDown(String preDown) {
		this.preDown = preDown;
	}
	
	public String getPostUp() {
		return postUp;
	}
	
	public void setPostUp(String postUp) {
		this.postUp = postUp;
	}

	public String getPostDown() {
		return postDown;
	}
	
	public void setPostDown(String postDown) {
		this.postDown = postDown;
	}

}
