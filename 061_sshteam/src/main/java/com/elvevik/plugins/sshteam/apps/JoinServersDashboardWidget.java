/*
 * Renders a dashboard widget showing the one-line commands that join a Linux or Windows server to
 * this tenant. renderWidget resolves the tenant host from the current request and formats both
 * commands with it. It then appends localized headings and text, followed by one code block per
 * command. Each code block pairs a pre/code element with a copy link that points at the code
 * element's generated id.
 */
package com.elvevik.plugins.sshteam.apps;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class JoinServersDashboardWidget implements DashboardWidget {

    private static final String BUNDLE = "sshTeamsDashboard";
    private static final String NAME = "joinServersWidget";
    private static final String FALLBACK_HOST = "your-tenant-hostname";
    /**
     * Static and atomic, so every code block across renders and threads gets a distinct id. The
     * first render yields joinCommand1 and joinCommand2, and the next yields joinCommand3 and
     * joinCommand4.
     */
    private static final AtomicInteger CODE_BLOCK_SEQUENCE = new AtomicInteger();

    @Override
    public String getIcon() {
        return "fa-terminal";
    }

    @Override
    public String getBundle() {
        return BUNDLE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void renderWidget(Document doc, Element content, Element subContent) throws IOException {
        var tenantHost = resolveTenantHost();
        // The host appears twice: once in the download URL and once as the script argument.
        var linuxCommand = String.format("curl -fsSL https://%s/join.sh | bash -s -- %s", tenantHost, tenantHost);
        var windowsCommand = String.format("powershell -ExecutionPolicy Bypass -Command \"iwr -useb https://%s/join.ps1 -OutFile join.ps1; .\\\\join.ps1 %s\"", tenantHost, tenantHost);

        content.appendChild(Html.div().addClass("mb-3").appendChild(
                Html.i18n(BUNDLE, "joinServersWidget.info").addClass("small text-muted")
        ));

        content.appendChild(Html.h5(BUNDLE, "joinServersWidget.linux.title"));
        content.appendChild(Html.div().appendChild(
                Html.i18n(BUNDLE, "joinServersWidget.linux.text").addClass("mb-3")
        ));
        content.appendChild(codeBlock(linuxCommand));

        content.appendChild(Html.h5(BUNDLE, "joinServersWidget.windows.title"));
        content.appendChild(Html.div().appendChild(
                Html.i18n(BUNDLE, "joinServersWidget.windows.text").addClass("mb-3")
        ));
        content.appendChild(codeBlock(windowsCommand));
    }

    @Override
    public Integer weight() {
        // Weight 0, and wantsDisplay returns true, so the widget is always offered.
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        return true;
    }

    private String resolveTenantHost() {
        // Outside an HTTP request there is no host to read, so the placeholder host is used
        // instead.
        if (!Request.isAvailable()) {
            return FALLBACK_HOST;
        }
        var host = Request.getThisHostname(Request.get());
        // The bare hostname is preferred; a null or blank value falls through to the host-and-port
        // value.
        if (host != null && !host.isBlank()) {
            return host;
        }
        var hostAndPort = Request.getThisHost(Request.get());
        if (hostAndPort != null && !hostAndPort.isBlank()) {
            int idx = hostAndPort.indexOf(':');
            // Strips a port, so "tenant.example.com:8443" becomes "tenant.example.com"; a value
            // without a colon is returned unchanged.
            return idx == -1 ? hostAndPort : hostAndPort.substring(0, idx);
        }
        return FALLBACK_HOST;
    }

    private Element codeBlock(String command) {
        // The id must be unique in the page, because the copy link finds its code element through
        // it.
        var codeId = "joinCommand" + CODE_BLOCK_SEQUENCE.incrementAndGet();
        var wrapper = Html.div("d-flex", "align-items-start", "mb-1");
        var pre = new Element("pre").addClass("flex-grow-1")
                .addClass("p-3 bg-dark text-light text-wrap")
                .addClass("p-2")
                .addClass("rounded");
        // text() stores the command as a text node, so jsoup escapes it when serialising instead
        // of parsing it as HTML.
        pre.appendChild(new Element("code").attr("id", codeId).text(command));
        var copy = new Element("a")
                .attr("href", "#")
                .addClass("ms-2 text-muted copyToClipboard")
                .attr("data-target", "#" + codeId)
                .attr("title", "Copy to clipboard");
        copy.appendChild(new Element("i").addClass("fa-regular").addClass("fa-copy"));
        wrapper.appendChild(pre);
        wrapper.appendChild(copy);
        return wrapper;
    }
}
