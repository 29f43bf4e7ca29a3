/*
 * Holds one SSH server access rule as a stored, named, assignable entity whose annotations set its
 * table columns, form views, defaults and validation. ServerAccessPolicyServiceImpl reads enabled,
 * principals, expiryDate, matchServers, matchTags and priority to query candidate policies for a
 * server and login name. It then reads timeRestrictions to pick the first candidate that allows
 * the current moment. The remaining fields carry MFA, push and biometric settings and SSH session
 * options. Each getter and setter reads or writes its field directly, with no checks or copies.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.permissions.Permissions;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.sshteam.apps.BiometricPolicy;
import com.sshtools.common.publickey.CertificateExtension;
import com.sshtools.common.publickey.NamedCertificateExtension;

import java.util.Collection;
import java.util.Date;

/**
 * The object definition registers the type under RESOURCE_KEY, and the table lists these six
 * columns by default. The permission key comes from the constant declared on
 * ServerAccessPolicyService.
 */
@ObjectDefinition(resourceKey = ServerAccessPolicy.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "tags", "expiryDate", "forceMFA", "requirePushAuth", "biometricPolicy" })
@PageMenu(icon = "fa-id-card", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7")
@ObjectDynamicFields({
	// biometricPolicy is tied to requirePushAuth having the value true, and additionalPolicy to
	// forceMFA having the value true, so each setting belongs with the switch it depends on.
	@ObjectDynamicField(field = "biometricPolicy", dependsOn = "requirePushAuth", dependsValue = "true"),
	@ObjectDynamicField(field = "additionalPolicy", dependsOn = "forceMFA", dependsValue = "true")
})
@Permissions(keys = ServerAccessPolicyService.MANAGE_PERMANENT_DEVICE_PERMISSION)
public class ServerAccessPolicy extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = -6344691791191515815L;

	public static final String RESOURCE_KEY = "sshAccessPolicies";

	// Defaults to true. accessPolicies only queries policies whose enabled equals true, so a
	// policy set to false is never resolved.
	@ObjectField(type = FieldType.BOOL, searchable = true, defaultValue = "true")
	Boolean enabled;

	// Servers referenced by UUID. accessPolicies accepts a policy when the server's UUID is here
	// or when its tags match matchTags, so either list alone can select servers.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, searchable = true, references = { "sshServers" }, view = "servers")
	Collection<UUIDReference> matchServers;

	@ObjectField(type = FieldType.TEXT, searchable = true, renderer = FieldRenderer.TAGS, view = "servers")
	Collection<String> matchTags;

	// Login names this policy covers. accessPolicies requires the requested username to be among
	// them, so a policy with no principals matches no user.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = "accounts")
	Collection<String> principals;

	// Optional cut-off. A null date never lapses; otherwise the date must be later than
	// Utils.today() for the policy to be found, so a date equal to that value already excludes it.
	@ObjectField(type = FieldType.DATE, searchable = true, view = "policy")
	Date expiryDate;

	// Each entry is an address or a CIDR range; the four listed validators cover IPv4 and IPv6 in
	// both forms.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = "constraints")
	@Validators({
		@Validator(type = ValidationType.CIDR_V4),
		@Validator(type = ValidationType.CIDR_V6),
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6)
	})
	Collection<String> sourceIPConstraints;

	// Embedded day and time windows, checked in UTC by resolvePolicy. An empty collection places
	// no time limit, while a non-empty one needs at least one window that contains the current
	// time. It must not be null when resolvePolicy runs, because it is iterated directly.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, searchable = true, references = { "timeRestrictions" }, view = "constraints")
	Collection<TimeRestriction> timeRestrictions;

	@ObjectField(type = FieldType.BOOL, searchable = true, view = "policy")
	Boolean forceMFA;

	// Extra authentication policies; the meta setting limits the choices to
	// sshAuthenticationPolicy entries. The dynamic field rule above ties this field to forceMFA.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = { "authenticationPolicy" }, view = "policy", meta = "filterTo=sshAuthenticationPolicy")
	Collection<SSHAuthenticationPolicy> additionalPolicy;

	@ObjectField(type = FieldType.BOOL, searchable = true, view = "policy")
	Boolean allowPermanentAuthorizations;

	@ObjectField(type = FieldType.BOOL, searchable = true, view = "policy")
	Boolean requirePushAuth;

	// Defaults to the preferred constant; the dynamic field rule above ties it to requirePushAuth.
	@ObjectField(type = FieldType.ENUM, searchable = true, view = "policy", defaultValue = "preferred")
	BiometricPolicy biometricPolicy;

	// OpenSSH certificate extension names, each built with the boolean argument true. They are
	// package-private, so other classes in this package can reach them.
	static final CertificateExtension NO_PRESENCE_REQUIRED = new NamedCertificateExtension(
			"no-presence-required", true);
	static final CertificateExtension PERMIT_X11_FORWARDING = new NamedCertificateExtension(
			"permit-X11-forwarding", true);
	static final CertificateExtension PERMIT_AGENT_FORWARDING = new NamedCertificateExtension(
			"permit-agent-forwarding", true);
	static final CertificateExtension PERMIT_PORT_FORWARDING = new NamedCertificateExtension(
			"permit-port-forwarding", true);
	static final CertificateExtension PERMIT_PTY = new NamedCertificateExtension(
			"permit-pty", true);
	static final CertificateExtension PERMIT_USER_RC = new NamedCertificateExtension(
			"permit-user-rc", true);

	// Session options in the options view. forceCommand is free text; X11, port and agent
	// forwarding default to false, and PTY and user rc default to true.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = "options")
	String forceCommand;
	@ObjectField(type = FieldType.BOOL, searchable = true, view = "options", defaultValue = "false")
	Boolean permitX11;
	@ObjectField(type = FieldType.BOOL, searchable = true, view = "options", defaultValue = "false")
	Boolean permitForwarding;
	@ObjectField(type = FieldType.BOOL, searchable = true, view = "options", defaultValue = "false")
	Boolean permitAgentForwarding;
	@ObjectField(type = FieldType.BOOL, searchable = true, view = "options", defaultValue = "true")
	Boolean permitPty;
	@ObjectField(type = FieldType.BOOL, searchable = true, view = "options", defaultValue = "true")
	Boolean permitUserRc;
	@ObjectField(type = FieldType.TEXT_AREA, searchable = true, view = "notes")
	String notes;
	// Sort key for accessPolicies, which orders results ascending, so resolvePolicy tries a
	// smaller number first.
	@ObjectField(type = FieldType.INTEGER, searchable = true, view = "policy")
	Integer priority;
	
	// Returns RESOURCE_KEY, the same value the type's @ObjectDefinition uses.
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<UUIDReference> getMatchServers() {
		return matchServers;
	}

	public void setMatchServers(Collection<UUIDReference> matchServers) {
		this.matchServers = matchServers;
	}

	public Collection<String> getMatchTags() {
		return matchTags;
	}

	public void setMatchTags(Collection<String> matchTags) {
		this.matchTags = matchTags;
	}

	public Collection<String> getPrincipals() {
		return principals;
	}

	public void setPrincipals(Collection<String> principals) {
		this.principals = principals;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Collection<String> getSourceIPConstraints() {
		return sourceIPConstraints;
	}

	public void setSourceIPConstraints(Collection<String> sourceIPConstraints) {
		this.sourceIPConstraints = sourceIPConstraints;
	}

	public Collection<TimeRestriction> getTimeRestrictions() {
		return timeRestrictions;
	}

	public void setTimeRestrictions(Collection<TimeRestriction> timeRestrictions) {
		this.timeRestrictions = timeRestrictions;
	}

	public String getForceCommand() {
		return forceCommand;
	}

	public void setForceCommand(String forceCommand) {
		this.forceCommand = forceCommand;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Boolean getPermitX11() {
		return permitX11;
	}

	public void setPermitX11(Boolean permitX11) {
		this.permitX11 = permitX11;
	}

	public Boolean getPermitForwarding() {
		return permitForwarding;
	}

	public void setPermitForwarding(Boolean permitForwarding) {
		this.permitForwarding = permitForwarding;
	}

	public Boolean getPermitAgentForwarding() {
		return permitAgentForwarding;
	}

	public void setPermitAgentForwarding(Boolean permitAgentForwarding) {
		this.permitAgentForwarding = permitAgentForwarding;
	}

	public Boolean getPermitPty() {
		return permitPty;
	}

	public void setPermitPty(Boolean permitPty) {
		this.permitPty = permitPty;
	}

	public Boolean getPermitUserRc() {
		return permitUserRc;
	}

	public void setPermitUserRc(Boolean permitUserRc) {
		this.permitUserRc = permitUserRc;
	}

	public Boolean getRequirePushAuth() {
		return requirePushAuth;
	}

	public void setRequirePushAuth(Boolean requirePushAuth) {
		this.requirePushAuth = requirePushAuth;
	}

    public BiometricPolicy getBiometricPolicy() {
        return biometricPolicy;
    }

    public void setBiometricPolicy(BiometricPolicy biometricPolicy) {
        this.biometricPolicy = biometricPolicy;
    }

	public Boolean getForceMFA() {
		return forceMFA;
	}

	public void setForceMFA(Boolean forceMFA) {
		this.forceMFA = forceMFA;
	}

	public Collection<SSHAuthenticationPolicy> getAdditionalPolicy() {
		return additionalPolicy;
	}

	public void setAdditionalPolicy(Collection<SSHAuthenticationPolicy> additionalPolicy) {
		this.additionalPolicy = additionalPolicy;
	}

	public Boolean getAllowPermanentAuthorizations() {
		return allowPermanentAuthorizations;
	}

	public void setAllowPermanentAuthorizations(Boolean allowPermanentAuthorizations) {
		this.allowPermanentAuthorizations = allowPermanentAuthorizations;
	}
}
