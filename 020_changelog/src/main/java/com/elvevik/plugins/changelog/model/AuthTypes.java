/*
 * Groups every credential shape a release request can carry as records under one sealed interface,
 * so a switch over CredentialSpec can be checked by the compiler for completeness.
 */
package com.elvevik.plugins.changelog.model;

public interface AuthTypes {
	
	public static sealed interface CredentialSpec
			permits PersonalAccessToken, BearerToken, BasicUsernamePassword,
			BasicUsernameToken, HeaderToken, NoCredential {
	}

	public static record PersonalAccessToken(String token) implements CredentialSpec {
	}

	public static record BearerToken(String token) implements CredentialSpec {
	}

	public static record BasicUsernamePassword(String username, String password) implements CredentialSpec {
	}

	public static record BasicUsernameToken(String username, String token) implements CredentialSpec {
	}

	public static record HeaderToken(String headerName, String token, String prefix) implements CredentialSpec {
	}

	/**
	 * Represents the absence of credentials as an explicit value instead of null.
	 */
	public static record NoCredential() implements CredentialSpec {
	}
	
}
