/*
 * Lists the supported AI back ends; GEMINI is the only constant.
 */
package com.elvevik.plugins.ai;

public enum AIProvider {
    GEMINI;
}
