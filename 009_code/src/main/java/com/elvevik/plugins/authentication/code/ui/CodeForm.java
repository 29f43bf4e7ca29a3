/*
 * Fields bound from the code form: the entered code and a resend flag.
 */
package com.elvevik.plugins.authentication.code.ui;

public interface CodeForm {

    String getCode();

    boolean getResend();
}
