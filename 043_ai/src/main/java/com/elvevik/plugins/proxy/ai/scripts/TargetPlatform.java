/*
 * Enumerates the two shell dialects a script can target: bash and PowerShell.
 */
package com.elvevik.plugins.proxy.ai.scripts;

public enum TargetPlatform {
    BASH,
    POWERSHELL
}
