/*
 * Turns a system event into one syslog text line and sends it over UDP or TCP to the configured
 * host and port. The send method checks the configuration, maps the event state to a priority,
 * builds the line, and picks a transport. Each event opens and closes its own socket, and send
 * failures are only logged.
 */
package com.elvevik.plugins.syslog;

import com.elvevik.api.events.EventState;
import com.elvevik.api.events.SystemEvent;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SyslogSender {

    private static final Logger log = LoggerFactory.getLogger(SyslogSender.class);
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block.
     */
    private static final SimpleDateFormat RFC_3164 = createFormatter();

    public void send(SyslogConfiguration cfg, SystemEvent evt) {
        // Disabled or absent configuration silently drops the event.
        if(cfg == null || !cfg.getEnabled()) {
            return;
        }

        String host = cfg.getHost();
        Integer port = cfg.getPort();
        // A host or port that is not set also drops the event, since there is no destination.
        if(host == null || port == null) {
            return;
        }

        String payload = format(mapPriority(evt.getState()), evt, cfg);

        try {
            // Any protocol other than TCP, including an unset one, falls through to UDP.
            if(cfg.getProtocol() == SyslogProtocol.TCP) {
                sendTcp(host, port, payload);
            } else {
                sendUdp(host, port, payload);
            }
        } catch(Exception e) {
            // Catching here keeps network errors from reaching the event handler that called send.
            log.warn("Failed to send syslog event to {}:{}", host, port, e);
        }
    }

    private void sendUdp(String host, int port, String payload) throws Exception {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // The host name is resolved on every send; one datagram carries the whole UTF-8 line.
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
        try(DatagramSocket socket = new DatagramSocket()) {
            socket.send(packet);
        }
    }

    private void sendTcp(String host, int port, String payload) throws Exception {
        try(Socket socket = new Socket(host, port);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            out.print(payload);
            // Autoflush on PrintWriter does not apply to print, so this flush pushes the line out
            // before the socket closes.
            out.flush();
        }
    }

    private String format(int priority, SystemEvent evt, SyslogConfiguration cfg) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(priority).append('>');
        String stamp;
        // Serializes use of the shared formatter across concurrent events.
        synchronized(RFC_3164) {
            stamp = RFC_3164.format(defaultTimestamp(evt.getTimestamp()));
        }
        sb.append(stamp).append(' ');
        sb.append(localHostName()).append(' ');
        sb.append("elvevik");
        // The bracketed number is the id of the thread doing the send.
        sb.append("[").append(Thread.currentThread().getId()).append("]: ");
        sb.append("state=").append(evt.getState());
        sb.append(" eventKey=").append(nullSafe(evt.getEventKey()));
        sb.append(" eventGroup=").append(nullSafe(evt.getEventGroup()));
        sb.append(" user=").append(nullSafe(evt.getUsername()));
        sb.append(" ip=").append(nullSafe(evt.getIpAddress()));
        sb.append(" desc=").append(nullSafe(evt.getEventDescription()));
        // The trailing newline ends the record, which marks where each message stops on a TCP
        // stream.
        return sb.append('\n').toString();
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch(UnknownHostException e) {
            // Falls back to a dash when the local host name cannot be resolved.
            return "-";
        }
    }

    private static String nullSafe(String value) {
        return value == null ? "-" : value;
    }

    private static Date defaultTimestamp(Date ts) {
        return ts == null ? new Date() : ts;
    }

    private static SimpleDateFormat createFormatter() {
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
        fmt.setTimeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
        return fmt;
    }

    /**
     * Adds 8 and a severity, so SUCCESS or a null state gives 14, WARNING gives 12, and every
     * other state gives 11.
     */
    private static int mapPriority(EventState state) {
        int facility = 8; // user-level
        int severity = 6; // informational
        if(state != null && state != EventState.SUCCESS) {
            if(state == EventState.WARNING) {
                severity = 4; // warning
            } else {
                severity = 3; // error
            }
        }
        return facility + severity;
    }
}
