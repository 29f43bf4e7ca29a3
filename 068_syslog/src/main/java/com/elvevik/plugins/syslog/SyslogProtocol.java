/*
 * Transport choices for syslog output; the sender uses UDP for anything but TCP.
 */
package com.elvevik.plugins.syslog;

public enum SyslogProtocol {
    UDP,
    TCP
}
