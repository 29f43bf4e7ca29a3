/*
 * Stand-in for the platform that loads these plug-ins: marks an AuthenticationPage that proves who
 * the user is (an authenticator's own page), as against pages that only choose or enter details.
 */
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;

public interface AuthenticatorPage extends Page {
}
