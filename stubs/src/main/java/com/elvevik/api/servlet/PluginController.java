/*
 * Stand-in for the platform that loads these plug-ins: marks a plug-in's web controller.
 */
package com.elvevik.api.servlet;

public interface PluginController {
}
