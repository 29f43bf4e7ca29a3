/*
 * Enumerates the systems in play: JIRA appears only among issue systems and provider kinds, and
 * native families list the same four values as source systems.
 */
package com.elvevik.plugins.changelog.model;

public interface ProviderTypes {
	
	public static enum ProviderKind {
		GITHUB,
		GITLAB,
		JIRA,
		BITBUCKET,
		AZURE_DEVOPS
	}

	public static enum SourceSystem {
		GITHUB,
		GITLAB,
		BITBUCKET,
		AZURE_DEVOPS
	}

	public static enum IssueSystem {
		GITHUB,
		GITLAB,
		JIRA,
		BITBUCKET,
		AZURE_DEVOPS
	}

	public static enum NativeFamily {
		GITHUB,
		GITLAB,
		BITBUCKET,
		AZURE_DEVOPS
	}

}
