/*
 * Lists five icon set styles as enum constants; declaration order fixes their ordinals.
 */
package com.elvevik.plugins.branding;

public enum Iconset {

    SOLID,
    REGULAR,
    THIN,
    LIGHT,
    DUOTONE;
}
