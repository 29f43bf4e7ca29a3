/*
 * Form-backed entity holding the six X.500 distinguished-name parts used by certificate setup. The
 * annotations describe each field to the object template framework, where every part except the
 * common name is marked required and country uses a country field. It can be filled from a Bouncy
 * Castle X500Name, which is how CertificateService exposes an existing certificate's subject. The
 * static helper reduces each attribute's RDN array to its first value or nothing.
 */
package com.elvevik.plugins.certificates;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Optional;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

@ObjectDefinition(resourceKey = X500NameEntity.RESOURCE_KEY, 
				  scope = ObjectScope.GLOBAL,
				  type = ObjectType.OBJECT,
				  bundle = "certificateSetup")
public class X500NameEntity extends UUIDEntity {

	public static final String RESOURCE_KEY = "x500Name";
	
	/**
	 * Leaves every field null, for filling through the setters.
	 */
	public X500NameEntity() {}
	
	/**
	 * Copies one value per attribute; absent attributes become null. For example,
	 * CN=localhost,O=Example yields commonName localhost, organization Example and null for the
	 * other four.
	 */
	public X500NameEntity(X500Name x500Name) {
		setCommonName(rdnVal(x500Name.getRDNs(BCStyle.CN)).orElse(null));
		setCountry(rdnVal(x500Name.getRDNs(BCStyle.C)).orElse(null));
		setLocality(rdnVal(x500Name.getRDNs(BCStyle.L)).orElse(null));
		setOrganization(rdnVal(x500Name.getRDNs(BCStyle.O)).orElse(null));
		setOrganizationalUnit(rdnVal(x500Name.getRDNs(BCStyle.OU)).orElse(null));
		setState(rdnVal(x500Name.getRDNs(BCStyle.ST)).orElse(null));
	}
	
	/**
	 * Returns the same key the class annotation registers under.
	 */
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * Unlike the other parts, the common name carries no REQUIRED validator.
	 */
	@ObjectField(type=FieldType.TEXT)
	private String commonName;

	@ObjectField(type=FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String organizationalUnit;

	@ObjectField(type=FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String organization;
	
	@ObjectField(type=FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String locality;

	@ObjectField(type=FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String state;
	
	@ObjectField(type=FieldType.COUNTRY)
	@Validator(type = ValidationType.REQUIRED)
	private String country;

	public String getCommonName() {
		return commonName;
	}
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	public String getOrganizationalUnit() {
		return organizationalUnit;
	}
	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getLocality() {
		return locality;
	}
	public void setLocality(String locality) {
		this.locality = locality;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	
	/* Value of the first RDN, if any */
	static Optional<String> rdnVal(RDN...rdns) {
		// The loop returns on its first pass, so only the first RDN counts and an empty array
		// falls through to Optional.empty().
		for(RDN rdn : rdns) {
			
			// getFirst takes the first attribute of a possibly multi-valued RDN, and
			// IETFUtils.valueToString renders its ASN.1 value as text.
			return Optional.of(IETFUtils.valueToString(rdn.getFirst().getValue()));
		}
		return Optional.empty();
	}
	
}
