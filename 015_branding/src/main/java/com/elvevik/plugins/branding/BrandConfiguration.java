/*
 * Defines the single stored branding record, edited through a style view and an images view and
 * gated behind the "Branding" licensed feature in the professional group. The style view holds
 * custom CSS, a flag that turns off user theme switching and a default Bootstrap theme. The images
 * view holds a logo and a favicon, each an image field with size validators. The other classes in
 * this package read the record through a singleton object database: the header and page extender
 * use the images, the controller serves the CSS and the theme resolver uses the theme settings.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.ui.pages.ext.BootstrapTheme;

@ObjectDefinition(resourceKey="branding",bundle="branding",type=ObjectType.SINGLETON)
@ObjectViews({
		@ObjectViewDefinition(value=BrandConfiguration.STYLE_VIEW,bundle="branding"),
		@ObjectViewDefinition(value=BrandConfiguration.IMAGES_VIEW,bundle="branding")							
})
@LicensedFeature(value=BrandConfiguration.BRANDING,group=FeatureGroup.PROFESSIONAL)
public class BrandConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -7608027441233694463L;
	
	public static final String RESOURCE_KEY = "branding";
	
	// Feature key that the header, menu, theme resolver and page extender check before applying
	// any branding.
	public static final String BRANDING = "Branding";
	public static final String STYLE_VIEW = "style";
	public static final String IMAGES_VIEW = "images";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// Served unchanged at /app/brand/brand.css by the controller, which the page extender links
	// into themed pages.
	@ObjectField(type=FieldType.TEXT_AREA,view=STYLE_VIEW,renderer=FieldRenderer.CSS_EDITOR,weight=9999)
	String brandCss;

	@ObjectField(type=FieldType.IMAGE,view=IMAGES_VIEW)
	@Validators({
		// The logo is validated against 400 wide by 100 high, while the favicon below is validated
		// against a 512 square.
		@Validator(type = ValidationType.CLASSES,value="p-3 bg-dark"),
		@Validator(type = ValidationType.IMAGE_HEIGHT,value="100"),
		@Validator(type = ValidationType.IMAGE_WIDTH,value="400")
	})
	String logo;
	
	@ObjectField(type=FieldType.IMAGE,view=IMAGES_VIEW)
	@Validators({
		@Validator(type = ValidationType.CLASSES,value="p-3 bg-dark"),
		@Validator(type = ValidationType.IMAGE_HEIGHT,value="512"),
		@Validator(type = ValidationType.IMAGE_WIDTH,value="512")
	})
	String favicon;
	
	// When true, the resolver ignores the cookie theme in favour of defaultTheme, and the page
	// extender removes the theme dropdown.
	@ObjectField(type=FieldType.BOOL,defaultValue="false",view=STYLE_VIEW,weight=100)
	Boolean disableThemes;
	
	// Left at DEFAULT on a non-system tenant, the resolver falls back to the system tenant's
	// default theme.
	@ObjectField(type=FieldType.ENUM,defaultValue="DEFAULT",view=STYLE_VIEW,weight=0)
	BootstrapTheme defaultTheme;

	public String getBrandCss() {
		return brandCss;
	}

	public void setBrandCss(String brandCss) {
		this.brandCss = brandCss;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public Boolean getDisableThemes() {
		return disableThemes;
	}

	public void setDisableThemes(Boolean disableThemes) {
		this.disableThemes = disableThemes;
	}

	public BootstrapTheme getDefaultTheme() {
		return defaultTheme;
	}

	public void setDefaultTheme(BootstrapTheme defaultTheme) {
		this.defaultTheme = defaultTheme;
	}

}
