/*
 * Stand-in for the platform that loads these plug-ins: marks a handler that takes an OAuth2 access
 * token holding the scope (value); OAuth2Interceptor enforces it.
 */
package com.elvevik.api.auth.oauth2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface OAuth2Requirement {

	/**
	 * The scope the token must hold.
	 */
	String value();

	/**
	 * The handler runs as the token's owner.
	 */
	boolean asUser() default false;

	/**
	 * A request without a token is refused.
	 */
	boolean required() default true;

	/**
	 * A refusal is written as the response (status and WWW-Authenticate).
	 */
	boolean response() default false;

	/**
	 * The request must carry a DPoP proof of the key the token is bound to.
	 */
	boolean dpopRequired() default false;
}
