/*
 * Declares the vendor record that the platform's template layer turns into configuration forms,
 * using annotations rather than code to drive rendering, storage and validation. Each field's view
 * constant places it in one form section (address, invoice, Stripe, FAQ or defaults), and its
 * field type and options choose the editor and how the value is stored. The accessors are plain
 * field reads and writes. Checkout code in this module reads a vendor's signing secret, private
 * key and HTML template from it when handling webhooks and email validation.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.ui.pages.config.ConfigurationItem;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.templates.HTMLTemplate;

import java.util.Collection;

@ObjectDefinition(resourceKey = "vendors", bundle = "crmConfig")
@ConfigurationItem(resourceKey = "vendors", icon = "fa-building",path = "/app/ui/search/vendors")
@TableView(defaultColumns = {"name"})
public class Vendor extends NamedUUIDEntity {

	// Changing this value makes previously serialized vendors fail to deserialize.
	private static final long serialVersionUID = 2986227191586949827L;
	
	// The annotations on the class repeat this value as literals, so renaming the key means
	// changing those as well.
	public static final String RESOURCE_KEY = "vendors";
	
	// Each field's view attribute names the form section it appears in, so fields sharing one of
	// these constants are edited together.
	public static final String DEFAULTS_VIEW = "defaultsView";
	public static final String FAQ_VIEW = "faqsView";
	public static final String ADDRESS_VIEW = "addressView";
	public static final String INVOICE_VIEW = "invoiceView";
	public static final String STRIPE_VIEW = "stripeView";

	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@ObjectField(type = FieldType.TEXT, view = ADDRESS_VIEW)
	String companyName;
	
	// Embedded rather than referenced, so the address is stored as part of the vendor and labelled
	// from the customer bundle.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "customerAddress", view = ADDRESS_VIEW, bundle = "customer")
	CustomerAddress companyAddress;
	
	// Rendered with an HTML editor, so the stored value is markup rather than plain text; the
	// footer text below works the same way.
	@ObjectField(type = FieldType.TEXT_AREA, view = INVOICE_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String paymentText;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = INVOICE_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String footerText;

	// Stored with automatic encryption; the webhook controller passes it with the Stripe-Signature
	// header to verify that each incoming event was signed for this vendor.
	@ObjectField(type = FieldType.TEXT, options= FieldOptions.AUTOMATIC_ENCRYPTION, view = STRIPE_VIEW)
	String signatureSecret;
	
	// The webhook controller builds the request options for every Stripe API call it makes on this
	// vendor's behalf from this key.
	@ObjectField(type = FieldType.TEXT, options= FieldOptions.AUTOMATIC_ENCRYPTION, view = STRIPE_VIEW)
	String stripePrivateKey;
	
	// The validator limits the embedded items to the "faq" resource key.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = FAQ_VIEW)
	@Validator(type = ValidationType.RESOURCE_KEY, value = "faq")
	Collection<Faq> faqs;
	
	// A reference to an existing entry under "htmlTemplates"; the email-validation page inserted
	// during checkout uses it as the message template override for the order's vendor.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "htmlTemplates", view = DEFAULTS_VIEW)
	HTMLTemplate htmlTemplate;
	
	@ObjectField(type = FieldType.TEXT, view = INVOICE_VIEW)
	String clientId;
	// A password field with automatic encryption, so the form masks the value and it is stored
	// encrypted.
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = INVOICE_VIEW)
	String clientSecret;
	
	// The inline data URI is the default used until another image is set.
	@ObjectField(type = FieldType.IMAGE,  defaultValue = "data:image/png;base64, iVBORw0KGgoAAAANSUhEUgAAAK8AAAAoCAYAAACIJ6oVAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccll\nPAAABVFJREFUeNrsXO1R20AQlTP8j1NBRAUxf5nJIFWAXQF2BdgV2K4AqMBOBYgKJIYZ/iIqQFQQUQG5DauwbCTd6tPA7Ju5wZFPd6u9p713exc7Tg0\n8Pz+7powKrruOQvEeYcg5fn7F2HZdoegKX2rcQyPuKfl8UlBHoeiXvCgBHrBIyDgsaGdE2lFJoegl8k5NcbGcNehjSdqZqssVrZHXRMOhKRtTQmGErY\nqyiAx9XoINOhSKOpF3isVrGGHrRGToc6wRWVGXvLuKekNbdFYo2s42KBRKXoVCyatQ8ioUSl6FQsmrUBRj7zM8xPXNbZh9Pvp56JfVxQ0RyGfD3/VgM\nIgt9cOq5pgSm3YDSWXT/grMNuXCdk9FW1JT7qkt5v6p8/YMihQxtnVC2qbpzZnpI5E2hge36LkYGIcIxwZs/OG87Mh+fvI6L5sdUlyS+p5x2L5xXNpS\n2//qm3ZhwP2ytk0deInmxBaoH7Voy5jYMkNCeDV9/ETuXZty7LwewNrAswqJO8T6GfkDJO4Ur6tsKIlydPCGSOYuMHJKdiyNLR4hboZNR1vlYMuy5TY\nnGIGzF28lvI8SF+6foS82VQ2QkndUx6l4z+idELdoAMHxc0kbAwtMlW8Yld5EvpLow+FKB7GOLebyqqAuhZ9Txc/pP2HtL21nY1AujJncSFlAAYnzbS\nBAGXkTFqFCdHpA3rgirRVg3ZBpo2RHxOVkgWfYMse7TfvBgYiY34qij0t8sqAka+MwP9gCZO3Sr6b9c/a8hYes0L90DM4LNP69RcbZNa9pYGs6PCWRc\n4Rk9LGEBcT1cUBCFnVh4bDdUeBdEltS1H+ZhnSRZGLd1vBFyos+oPmOyHWQD5F0EC3ShI5NFwD58IA+dNHXC4tciFnUpjiSShDbgs1nJOQEXkqJ2wcx\nhNoym6rgO3D8HdVtXUarguiTRa4ZvkxD8jJNGmQeuGSLOoq+qbFlRtYOc/PvaxpVUZZ5eWNQsCj1GpEXO4zKCGwMmJCHmBCpkEdc+J8ZHk41fcoFviA\n7xRnFyUn7gHwIbOmzBtgwKTFiJKS2gHyYl/irStYgLYl0bRAYZGKQN3PkrDXWbfl3z/LmcpnwhsCY2kkJUQqJi99d9Bx4Nzm60xPcc9BDpkNiS/Yy1V\nkrxEjaK9D3TSWIAHzmuMSxp2MQCWY2kJa/2pANNgJDbi6LDFMLcTs5s3t9c+uWzBx1Fj4QDc+Mkxc9ZDocgf9ztXhOlmCnwCg7IWshkGF3BWuNMjxac\nt1i8mYOhMH0IdKiRswIc0zIe8yyCj4+0FkT4hpylmmgr4ygMdGWS6YtFxaCTYkeBd12xZ0oWEhwe6KcTAcsXA8EZKdafN6n3GpAYHjec7LGoMFsUTKD\npEzWfQcSt0Fe/nYFzv/JdY6gxWnKqxC1Ml13KVzZ8uzKMdNtBzlZiypY52Q6JgJbYtM3vGzZJscZaEjnY2CNPnQZH7YWqbAkkmMq6ajODttTS3XaBLx\nQ/tHPwwCj40i4ss3TbVld16m/KxUQ3Txni5VEGCh4DnXzEZiLvqa7b7FNLuA9+0hicdD7CGcbtiVpnsQQlpMhIvXTKitbnFkOWNS4qrKqp/3h9O/Tab\nXis0+cfnYofS69LOOQCGaOv36UPjMSGEg+Q9nnShYT2Y+L/GY/37QiP98UCq6H5PpKcH2MfeqPkSjqpcpwGtvfwfQS4PSqUNSCHkZXKHkVCiWvQtECe\nWnKImnQR1LQpkLRbMFW8t0W/8JuR5NDHQsk7aPz9gytQtENeTHv1nhLEttZqKsVqnkVCiWvQsmrUHxQ8ibkc6zuVPSJPwIMAKMY56yoHvMOAAAAAElF\nTkSuQmCC\n",  view = DEFAULTS_VIEW)
	@Validators({
		// These validators attach display classes and fix the image's height at 100 and its width
		// at 400.
		@Validator(type = ValidationType.CLASSES, value = "p-3 bg-dark"),
		@Validator(type = ValidationType.IMAGE_HEIGHT, value = "100"),
		@Validator(type = ValidationType.IMAGE_WIDTH, value = "400"),
	})
	String logo;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public CustomerAddress getCompanyAddress() {
		return companyAddress;
	}

	public void setCompanyAddress(CustomerAddress companyAddress) {
		this.companyAddress = companyAddress;
	}

	public String getPaymentText() {
		return paymentText;
	}

	public void setPaymentText(String paymentText) {
		this.paymentText = paymentText;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	public String getSignatureSecret() {
		return signatureSecret;
	}

	public void setSignatureSecret(String signatureSecret) {
		this.signatureSecret = signatureSecret;
	}

	public String getStripePrivateKey() {
		return stripePrivateKey;
	}

	public void setStripePrivateKey(String stripePrivateKey) {
		this.stripePrivateKey = stripePrivateKey;
	}

	public Collection<Faq> getFaqs() {
		return faqs;
	}

	public void setFaqs(Collection<Faq> faqs) {
		this.faqs = faqs;
	}

	public HTMLTemplate getHtmlTemplate() {
		return htmlTemplate;
	}

	public void setHtmlTemplate(HTMLTemplate htmlTemplate) {
		this.htmlTemplate = htmlTemplate;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
}
