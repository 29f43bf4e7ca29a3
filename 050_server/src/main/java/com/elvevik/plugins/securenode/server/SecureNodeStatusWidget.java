/*
 * Dashboard widget that draws one network icon per secure node, coloured by that node's connection
 * status, in a grid four cells wide. The node service supplies both the node list and each node's
 * status. Blank placeholder cells then fill out the last row, and only administrators see the
 * widget.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.dashboard.DashboardWidget;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SecureNodeStatusWidget implements DashboardWidget {
    @Autowired
    private PermissionService permissionService;

    @Autowired
    private SecureNodeService nodeService;

    @Override
    public String getIcon() {
        return "fa-chart-network";
    }

    @Override
    public String getBundle() {
        return "secureNodes";
    }

    @Override
    public String getName() {
        return "secureNodeStatus";
    }

    @Override
    public void renderWidget(Document document, Element element) {
        Element e = new Element("div").addClass("row text-center");
        element.appendChild(e);

        int i = 0;
        for(var node : nodeService.allObjects()) {
            var status = nodeService.getConnectionStatus(node);
            // Any status other than CONNECTED or CONNECTING falls to the red default cell.
            switch(status) {
                case CONNECTED:
                    e.appendChild(new Element("div").addClass("col-3 text-center")
                            .appendChild(Html.i("fa-solid", "fa-ethernet", "fa-4x", "text-success"))
                            .appendChild(Html.p(node.getName()).addClass("small"))
                    );
                    break;
                case CONNECTING:
                    e.appendChild(new Element("div").addClass("col-3 text-center")
                            .appendChild(Html.i("fa-solid", "fa-ethernet", "fa-4x", "text-warning", "fa-fade"))
                            .appendChild(Html.p(node.getName()).addClass("small"))
                    );
                    break;
                default:
                    e.appendChild(new Element("div").addClass("col-3 text-center")
                            .appendChild(Html.i("fa-solid", "fa-ethernet", "fa-4x", "text-danger"))
                            .appendChild(Html.p(node.getName()).addClass("small"))
                    );
                    break;
            }
            i++;
        }

        // Pad the grid with faded placeholder icons
        int x = i % 4;
        // For example, 5 nodes give x = 1 and add 3 placeholders to complete the second line. With
        // 8 nodes, x = 0, so a whole extra line of 4 is added, and no nodes gives one line of 4
        // placeholders.
        for(int y = 0 ; y < 4 - x ; y++) {
            e.appendChild(new Element("div").addClass("col-3 text-center")
                    .appendChild(Html.i("fa-solid", "fa-ethernet", "fa-4x", "opacity-25"))
            );
        }
    }

    @Override
    public Integer weight() {
        return 9999;
    }

    @Override
    public boolean wantsDisplay() {
        // Display hinges only on the administrator check, not on whether any nodes exist.
        return permissionService.isAdministrator();
    }
}
