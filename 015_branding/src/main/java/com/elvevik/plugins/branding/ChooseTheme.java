/*
 * Global wizard object that holds one required Bootstrap theme choice, stored under the resource
 * key chooseTheme.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.ext.BootstrapTheme;
import com.elvevik.api.ui.wizards.WizardUUIDEntity;

@ObjectDefinition(resourceKey = ChooseTheme.RESOURCE_KEY,type=ObjectType.OBJECT,scope=ObjectScope.GLOBAL)
public class ChooseTheme extends WizardUUIDEntity {

	private static final long serialVersionUID = -1985469611433553828L;

	public static final String RESOURCE_KEY = "chooseTheme";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	/**
	 * Declared as an INTEGER field with default "1" although the Java type is BootstrapTheme, and
	 * marked required by its validator.
	 */
	@ObjectField(defaultValue="1",type=FieldType.INTEGER)	
	@Validator(type = ValidationType.REQUIRED)
	BootstrapTheme theme;

	public BootstrapTheme getTheme() {
		return theme;
	}

	public void setTheme(BootstrapTheme theme) {
		this.theme = theme;
	}


}
