/*
 * Empty base type that ADUser extends; it adds no fields or behaviour.
 */
package com.elvevik.plugins.windows.users;

public class ADObject {
}
