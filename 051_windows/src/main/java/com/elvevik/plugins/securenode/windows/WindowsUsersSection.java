/*
 * Adds a step to the node-setup wizard for Windows users. onValidate checks that the configured
 * executables exist and that PowerShell lists the ActiveDirectory module. finish saves the
 * PowerShell path into the node configuration and, when PowerShell is enabled, adds this node to
 * the server's windowsUserConfiguration object over its JSON API. processReview adds a summary to
 * the review page. Server, Node, NodeConfiguration and WindowsUsers are all read from the shared
 * WizardState, so earlier steps must have stored them there.
 */
package com.elvevik.plugins.securenode.windows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hypersocket.json.JsonClient;
import com.hypersocket.json.JsonStatusException;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.securenode.client.NodeConfiguration;
import com.elvevik.plugins.securenode.client.wizard.JsonWindowsUsersConfigurationStatus;
import com.elvevik.plugins.securenode.client.wizard.Node;
import com.elvevik.plugins.securenode.client.wizard.Server;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class WindowsUsersSection extends SetupSection {

    /**
     * Spring injects this repository, and finish uses it to persist the node configuration.
     */
    @Autowired
    private TenantAwareObjectDatabase<NodeConfiguration> nodeConfig;

    public WindowsUsersSection() {
        super("nodeSetup", "windowsSection", "WindowsUsersSection.html", 99999);
    }

    @Override
    protected void onValidate(UUIDEntity object, WizardState currentState) {

        WindowsUsers config = (WindowsUsers) object;

        // Validation is skipped when the elvevik.skipNodeValidation system property is set
        if(!Boolean.getBoolean("elvevik.skipNodeValidation")) {
            // Files.exists returns false when the file is missing and also when its existence
            // cannot be determined, so both cases stop validation.
            Path cmd = Paths.get(config.getCommandProgram());
            if (!Files.exists(cmd)) {
                throw new IllegalStateException("Cannot find the command prompt executable cmd.exe! " + config.getCommandProgram());
            }

            cmd = Paths.get(config.getPowershellProgram());
            if (!Files.exists(cmd)) {
                throw new IllegalStateException("Cannot find the powershell executable powershell.exe! " + config.getPowershellProgram());
            }

            try {
                // The whole pipeline is passed as one argument to PowerShell. Standard error goes
                // to this JVM's own error stream, so it never mixes with the JSON read from
                // standard output.
                Process process = new ProcessBuilder(config.getPowershellProgram(),
                        "Get-Module -ListAvailable | ConvertTo-Json").redirectError(ProcessBuilder.Redirect.INHERIT).start();

                try {
                    // Closing the child's standard input gives it end of input straight away.
                    process.getOutputStream().close();
                    ObjectMapper mapper = new ObjectMapper();
                    // elvevik.psEncoding overrides the configured charset. The same charset
                    // decodes here and re-encodes below, so the text reaching the parser keeps its
                    // original bytes.
                    String outputText = IOUtils.toString(process.getInputStream(), System.getProperty("elvevik.psEncoding", config.getPowershellEncoding()));
                    JsonNode output =  mapper.readTree(outputText.getBytes( System.getProperty("elvevik.psEncoding", config.getPowershellEncoding())));
                    // Only a top-level JSON array is accepted; any other shape fails validation.
                    if(output.isArray()) {
                        for(Iterator<JsonNode> iter = output.iterator() ; iter.hasNext() ; ) {
                            JsonNode module = iter.next();
                            if(module.isObject()) {
                                JsonNode name = module.get("Name");
                                // The name test ignores case and returns at the first match. For
                                // example, [{"Name":"PSReadLine"},{"Name":"activedirectory"}]
                                // passes when the second element is reached.
                                if(Objects.nonNull(name) && name.asText().equalsIgnoreCase("ActiveDirectory")) {
                                    return;
                                }
                            } else {
                                // An element that is not an object fails validation even if a
                                // later element would have matched.
                                throw new IllegalStateException("Expected JSON object in Get-Module array");
                            }
                        }
                        throw new IllegalStateException("The ActiveDirectory PowerShell module could not be found in the Get-Modules -ListAvailable output!");
                    } else {
                        throw new IllegalStateException("Expected JSON array in Get-Module output");
                    }

                } finally {
                    try {
                        // This runs on success and on every exception, so the process has exited
                        // before the method returns. An interrupt here is ignored and the method
                        // carries on.
                        process.waitFor();
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
                // Jackson parse errors are IOExceptions too, so a malformed or wrongly decoded
                // output ends here, with the cause kept.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void finish(WizardState currentState) {

        // Configuration is skipped when the elvevik.skipNodeConfig system property is set
        if(!Boolean.getBoolean("elvevik.skipNodeConfig")) {
            Server server = currentState.getObject(Server.class);
            WindowsUsers userConfig = currentState.getObject(WindowsUsers.class);

            // Save to node settings
            NodeConfiguration nodeConfiguration = currentState.getObject(NodeConfiguration.class);
            // The shell path is saved whether or not PowerShell is enabled. It is saved before any
            // API call, so a later API failure does not undo it.
            nodeConfiguration.setShellExecutable(userConfig.getPowershellProgram());
            nodeConfig.saveOrUpdate(nodeConfiguration);

            if (userConfig.getEnablePowershell()) {
                try {

                    JsonClient client = new JsonClient(server.getHostname(),
                            server.getPort(), server.isIgnoreSSLErrors(), false);
                    // Every request carries this header. For username "a" and password "b", "a:b"
                    // encodes as UTF-8 and then Base64 to "YTpi".
                    client.setPermanentHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            (server.getUsername() + ":" + server.getPassword()).getBytes("UTF-8")));


                    Node node = currentState.getObject(Node.class);
                    // The server's current configuration is fetched first, so the update keeps the
                    // existing settings and node list.
                    JsonWindowsUsersConfigurationStatus config = (JsonWindowsUsersConfigurationStatus) client.doGet("/app/api/objects/windowsUserConfiguration",
                            JsonWindowsUsersConfigurationStatus.class);

                    config.getResource().setEnabled(true);
                    config.getResource().setDynamicImport(true);

                    List<UUIDReference> nodes = new ArrayList<>();
                    // The existing nodes are copied into a new mutable list, and this node is
                    // appended without looking for an earlier entry with the same UUID.
                    nodes.addAll(config.getResource().getNodes());
                    nodes.add(new UUIDReference(node.getUuid(), node.getName()));

                    config.getResource().setNodes(nodes);

                    ObjectMapper mapper = new ObjectMapper();
                    // Only the inner resource is serialised, and it is posted back to the same
                    // path it was read from.
                    String json = mapper.writeValueAsString(config.getResource());

                    String result = client.doPost("/app/api/objects/windowsUserConfiguration", json);
                    RequestStatusImpl status = mapper.readValue(result, RequestStatusImpl.class);
                    // A failed status with a blank message is reported as "API error".
                    if(!status.isSuccess()) {
                        throw new IllegalStateException(StringUtils.defaultIfBlank(status.getMessage(), "API error"));
                    }
                } catch (IOException | JsonStatusException | URISyntaxException e) {
                    // These checked exceptions are rethrown with only their message; unlike in
                    // onValidate, the cause is not attached.
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
    }

    @Override
    public void processReview(Document html, WizardState currentState) {
        Element content = html.selectFirst("#wizardContent");
        WindowsUsers config = currentState.getObject(WindowsUsers.class);
        // The block is added only when PowerShell is enabled, so the value shown below always
        // resolves to yes.name.
        if(config.getEnablePowershell()) {
            // Every visible text is given as an i18n key in jad:i18n and jad:bundle attributes
            // rather than as literal text.
            content.appendChild(new Element("div").addClass("col-12 w-100 my-3")
                    .appendChild(new Element("h4").attr("jad:i18n", "review.windows.header").attr("jad:bundle", "nodeSetup"))
                    .appendChild(new Element("p").attr("jad:bundle", "nodeSetup").attr("jad:i18n", "review.windows.desc"))
                    .appendChild(new Element("div").addClass("row")
                            .appendChild(new Element("div").addClass("col-3")
                                    .appendChild(new Element("span").attr("jad:bundle", "nodeSetup").attr("jad:i18n", "enabled.name")))
                            .appendChild(new Element("div").addClass("col-9")
                                    .appendChild(new Element("span")
                                            .appendChild(new Element("strong")
                                                    .appendChild(Html.i18n("default", config.getEnablePowershell() ? "yes.name" : "no.name")))))));
        }

    }
}
