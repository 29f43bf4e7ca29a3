/*
 * Wizard section that, on finish, pairs this client with a secure node server. It logs into the
 * server described by the wizard's Server object and registers a new secure node resource there.
 * It then stores a local node configuration that points back at that server and copies the
 * server's tenant registration onto the system tenant. finish needs Server and Node objects
 * already saved in the WizardState, and it calls the server in a fixed order: create, then port,
 * then registration. processReview adds a review block showing the chosen node name.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hypersocket.json.JsonClient;
import com.hypersocket.json.JsonStatusException;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.setup.ObjectSection;
import com.elvevik.api.tenant.Registration;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.securenode.client.NodeConfiguration;
import com.elvevik.plugins.securenode.client.NodeService;
import com.elvevik.plugins.securenode.client.SecureNodeClient;
import com.elvevik.utils.ObjectUtils;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NodeSection extends ObjectSection {

    @Autowired
    private NodeService nodeService;

    @Autowired
    private TenantService tenantService;

    public NodeSection() {
        super("nodeSetup", "node", 10000);
    }

    @Override
    public void finish(WizardState state) {

        // Setting the system property elvevik.skipNodeConfig to true skips every server call and
        // local save.
        if(Boolean.getBoolean("elvevik.skipNodeConfig")) {
            return;
        }

        Server server = ObjectUtils.assertObject(state.getObject(Server.class), Server.class);
        Node node = ObjectUtils.assertObject(state.getObject(Node.class), Node.class);

        NodeConfiguration n = new NodeConfiguration();

        ObjectMapper m = new ObjectMapper();
        // Server replies may carry fields that the status classes do not declare; without this
        // setting, reading such a reply would throw.
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            JsonClient client = new JsonClient(server.getHostname(), server.getPort(), Boolean.getBoolean("elvevik.development"), false);

            // Every request sends HTTP Basic credentials, the Base64 of username:password in
            // UTF-8; for example, admin:secret gives YWRtaW46c2VjcmV0.
            client.setPermanentHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(
                            (server.getUsername() + ":" + server.getPassword()).getBytes("UTF-8")));

            // The first key pair belongs to the local configuration. Its private key is stored
            // encrypted with a fresh 32-character passphrase, and its public key is sent to the
            // server as the resource's remote key.
            SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ed25519");

            String passphrase = Utils.generateRandomAlphaNumericString(32);
            n.setPrivateKey(SshKeyUtils.getFormattedKey(pair, passphrase));
            n.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
            n.setPassphrase(passphrase);

            // The second key pair is for the server-side resource. pair keeps pointing at it so
            // its public key can later become the local remote key, which gives each side the
            // other's public key.
            pair = SshKeyPairGenerator.generateKeyPair("ed25519");

            SecureNodeClient sn = new SecureNodeClient();
            sn.setUuid(UUID.randomUUID().toString());
            sn.setName(node.getName());
            sn.setRemoteKey(n.getPublicKey());

            passphrase = Utils.generateRandomAlphaNumericString(32);
            sn.setPrivateKey(SshKeyUtils.getFormattedKey(pair, passphrase));
            sn.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
            sn.setPassphrase(passphrase);
            sn.setRoutes(Collections.emptyList());

            // The node UUID is copied into the Node only after the server reports success, so a
            // failed create leaves the Node without it.
            var json = m.writeValueAsString(sn);
            var result = client.doPost("/app/api/objects/secureNodes", json);

            var s = m.readValue(result, RequestStatusImpl.class);
            if(!s.isSuccess()) {
                throw new IllegalStateException(StringUtils.defaultIfEmpty(s.getMessage(), "Could not create Secure Node resource!"));
            }

            node.setUuid(sn.getUuid());

            result = client.doGet("/app/api/objects/secureNodes/port");
            s = m.readValue(result, RequestStatusImpl.class);
            if(!s.isSuccess()) {
                throw new IllegalStateException(StringUtils.defaultIfEmpty(s.getMessage(), "Coud not determine Secure Node port!"));
            }

            n.setName(node.getName());
            n.setReconnectInterval(5000);
            n.setHostname(server.getHostname());
            // The port arrives as the status message text. A non-numeric message raises
            // NumberFormatException, which the catch below does not cover.
            n.setPort(Integer.parseInt(s.getMessage()));
            n.setRemoteKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));

            // The local configuration is saved before the registration request, so a later
            // registration failure still leaves it stored.
            nodeService.saveOrUpdate(n);
            state.saveObject(n);

            // Find out the tenant registration
            result = client.doGet("/app/api/objects/secureNodes/registration");
            var reg = m.readValue(result, JsonRegistrationStatus.class);
            if(!reg.isSuccess()) {
                throw new IllegalStateException(StringUtils.defaultIfEmpty(reg.getMessage(), "Could not obtain tenant registration!"));
            }

            // Store the tenant registration against the system tenant
            Tenant tenant = tenantService.getSystemTenant();
            // The tenant name, owner name and owner email come from the registration's company,
            // name and email.
            tenant.setName(reg.getResource().getCompany());
            tenant.setOwnerName(reg.getResource().getName());
            tenant.setOwnerEmail(reg.getResource().getEmail());
            tenantService.saveOrUpdate(tenant);

        } catch (IOException | JsonStatusException | SshException | URISyntaxException e) {
            // Checked failures are rethrown as IllegalStateException carrying only the original
            // message, not the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void processReview(Document document, WizardState state) {

        // selectFirst returns null when the page has no #wizardContent element, so the review
        // template must contain one.
        var content = document.selectFirst("#wizardContent");

        var node = state.getObject(Node.class);

        // Appends a translated header and description plus a label and value row; the node name is
        // set as text, so it is escaped rather than parsed as markup.
        content.appendChild(
                new Element("div").
                        addClass("col-12 w-100 my-3").
                        appendChild(new Element("h4").attr("jad:i18n", "review.node.header").attr("jad:bundle", "nodeSetup")).
                        appendChild(new Element("p").attr("jad:bundle", "nodeSetup").attr("jad:i18n", "review.node.desc")).
                        appendChild(
                                new Element("div").addClass("row").
                                        appendChild(
                                                new Element("div").addClass("col-3").
                                                        appendChild(
                                                                new Element("span").  attr("jad:bundle", "nodeSetup").attr("jad:i18n", "name.name")
                                                        )
                                        ).
                                       appendChild(
                                               new Element("div").addClass("col-9").
                                                appendChild(
                                                        new Element("span").appendChild(
                                                                new Element("strong").text(node.getName())
                                                        )
                                                )
                                       )
                        )
        );

    }

}
