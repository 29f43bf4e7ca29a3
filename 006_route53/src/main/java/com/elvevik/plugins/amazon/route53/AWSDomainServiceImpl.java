/*
 * Keeps a Route 53 CNAME record in step with each tenant's domain, pointing it at the host name of
 * the tenant's database cluster. Both operations read the singleton Route 53 configuration, stop
 * with a warning when the service is disabled or the access key, secret key or region is blank,
 * build a client, and look up the hosted zone of the parent domain (the text after the tenant
 * domain's first dot). Creation runs only for a new schema and blocks, polling every five seconds
 * until the change reports INSYNC. Deletion finds the exact existing CNAME and submits a DELETE
 * without waiting for it to propagate.
 */
package com.elvevik.plugins.amazon.route53;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.route53.AmazonRoute53;
import com.amazonaws.services.route53.AmazonRoute53ClientBuilder;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeAction;
import com.amazonaws.services.route53.model.ChangeBatch;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsResult;
import com.amazonaws.services.route53.model.GetChangeRequest;
import com.amazonaws.services.route53.model.GetChangeResult;
import com.amazonaws.services.route53.model.HostedZone;
import com.amazonaws.services.route53.model.ListHostedZonesByNameRequest;
import com.amazonaws.services.route53.model.ListHostedZonesByNameResult;
import com.amazonaws.services.route53.model.ListResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ListResourceRecordSetsResult;
import com.amazonaws.services.route53.model.RRType;
import com.amazonaws.services.route53.model.ResourceRecord;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AWSDomainServiceImpl implements TenantAware {

    static Logger log = LoggerFactory.getLogger(AWSDomainServiceImpl.class);

    @Autowired
    private SystemSingletonObjectDatabase<AmazonRoute53Configuration> config;

    /**
     * Only a newly created schema gets a record, so initializing an existing tenant again does not
     * send a second CREATE for a name that is already registered.
     */
    @Override
    public void initializeTenant(Tenant tenant, boolean newSchema) {
        if(newSchema) {
            onTenantCreated(tenant);
        }
    }

    private void onTenantCreated(Tenant tenant) {
        try {
            // This check runs before the configuration is read, so a tenant without a database is
            // skipped with a warning rather than treated as a failure.
            if(Objects.isNull(tenant.getDatabase())) {
                log.warn("Cannot map DNS to {} as there is no database connection configured", tenant.getDomain());
                return;
            }

            AmazonRoute53Configuration c = config.getObject(AmazonRoute53Configuration.class);
            String accessKey = c.getAccessKey();
            String secretKey = c.getSecretKey();
            // Strips the first label to find the parent zone, e.g. "shop.example.com" gives
            // "example.com"; a domain without a dot gives an empty string.
            String domain = StringUtils.substringAfter(tenant.getDomain(), ".");
            String region = c.getRegion();

            if(!c.getEnabled()) {
                log.warn("Route 53 tenant DNS service not enabled!");
                return;
            }

            if(StringUtils.isAnyBlank(accessKey, secretKey, region)) {
                log.warn("Route 53 tenant DNS service not configured!");
                return;
            }

            AmazonRoute53 amazonRoute53Client
                    = withEndpoint(AmazonRoute53ClientBuilder.standard(), region)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey,secretKey)))
                    .build();

            // Throws IllegalStateException when no zone matches exactly; the catch below turns it
            // into an ObjectException.
            String hostedZoneId = getHostedZoneId(tenant, domain, amazonRoute53Client);

            // The trailing dot makes the CNAME target fully qualified, so Route 53 does not read
            // it as relative to the zone.
            ResourceRecord rr = new ResourceRecord(tenant.getDatabase().getClusterHostname() + ".");
            List<ResourceRecord> rrList = new ArrayList<>();
            rrList.add(rr);
            ResourceRecordSet resourceRecordSet = new ResourceRecordSet();
            resourceRecordSet.setName(tenant.getDomain());
            resourceRecordSet.setType(RRType.CNAME);
            // A 60-second TTL lets resolvers pick up a later change to this record quickly.
            resourceRecordSet.setTTL(60L);
            resourceRecordSet.setResourceRecords(rrList);
            // Route 53 rejects a CREATE when a record with this name and type already exists; that
            // failure surfaces through the catch.
            Change change = new Change(ChangeAction.CREATE, resourceRecordSet);
            List<Change> changesList = new ArrayList<>();
            changesList.add(change);
            ChangeBatch changeBatch = new ChangeBatch(changesList);

            ChangeResourceRecordSetsRequest request = new ChangeResourceRecordSetsRequest(hostedZoneId, changeBatch);
            ChangeResourceRecordSetsResult result = amazonRoute53Client.changeResourceRecordSets(request);
            String changeId = result.getChangeInfo().getId();

            // There is no limit on the number of polls; the loop ends only on INSYNC or when
            // getChange or the sleep throws.
            while (!isTenantReady(amazonRoute53Client, changeId, tenant)) {
                Thread.sleep(5000);
            }

            log.info("Registered {} with Amazon Route 53", tenant.getDomain());
        } catch(Throwable e) {
            log.error("Failed to register DNS domain {}", tenant.getDomain(), e);
            throw new ObjectException("amazonRoute53Config", "error.dnsRegistrationFailed", tenant.getDomain());
        }
    }

    /**
     * Unlike creation, this has no database check and no catch, so SDK errors and a missing hosted
     * zone reach the caller directly, while a missing or mismatched record only logs and returns.
     */
    public void deleteTenant(Tenant tenant) {
        AmazonRoute53Configuration c = config.getObject(AmazonRoute53Configuration.class);
        String accessKey = c.getAccessKey();
        String secretKey = c.getSecretKey();
        String domain = StringUtils.substringAfter(tenant.getDomain(), ".");
        String region = c.getRegion();

        if(!c.getEnabled()) {
            log.warn("Route 53 tenant DNS service not enabled!");
            return;
        }

        if(StringUtils.isAnyBlank(accessKey, secretKey, region)) {
            log.warn("Route 53 tenant DNS service not configured!");
            return;
        }

        AmazonRoute53 amazonRoute53Client
                = withEndpoint(AmazonRoute53ClientBuilder.standard(), region)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey,secretKey)))
                .build();

        // Route 53 returns record names with a trailing dot, so the exact comparison below needs
        // the same form.
        String formattedRecordName = tenant.getDomain() + ".";

        // Get the ID of the hosted zone for the parent domain
        String hostedZoneId = getHostedZoneId(tenant, domain, amazonRoute53Client);

        // List the resource record sets in a given hosted zone, name, and resource type
        System.out.println("Looking up existing record for: " + formattedRecordName);

        // Listing starts at this name and type in Route 53's sort order and returns one item,
        // which is either the wanted record or the next record after it.
        ListResourceRecordSetsRequest listRequest = new ListResourceRecordSetsRequest()
                .withHostedZoneId(hostedZoneId)
                .withStartRecordName(formattedRecordName)
                .withStartRecordType(RRType.CNAME)
                .withMaxItems("1");

        ListResourceRecordSetsResult listResult = amazonRoute53Client.listResourceRecordSets(listRequest);
        List<ResourceRecordSet> recordSets = listResult.getResourceRecordSets();

        if (recordSets.isEmpty()) {
            log.error("No record sets found for: " + formattedRecordName);
            return;
        }

        // Get the first record in the list; it may have a different
        // name or type, so check strictly.
        ResourceRecordSet recordToDelete = recordSets.get(0);

        // The type comes back as a string, so it is compared with the enum's text "CNAME".
        if (!recordToDelete.getName().equals(formattedRecordName) ||
                !recordToDelete.getType().equals(RRType.CNAME.toString())) {

            log.error("Could not find an exact CNAME match for: " + formattedRecordName);
            log.error("Found: " + recordToDelete.getName() + " Type: " + recordToDelete.getType());
            return;
        }

        // Create the change batch to delete the record
        log.info("Found record. TTL: " + recordToDelete.getTTL() +
                ", Value: " + recordToDelete.getResourceRecords().get(0).getValue());

        log.info("Proceeding with deletion...");

        // Route 53 deletes only when the name, type, TTL and values match the stored record
        // exactly, so the fetched set is reused rather than rebuilt.
        Change change = new Change(ChangeAction.DELETE, recordToDelete);
        ChangeBatch changeBatch = new ChangeBatch(Collections.singletonList(change));

        // Execute the Delete
        ChangeResourceRecordSetsRequest changeRequest = new ChangeResourceRecordSetsRequest()
                .withHostedZoneId(hostedZoneId)
                .withChangeBatch(changeBatch);

        // The DELETE is submitted without polling for INSYNC, so the record may still resolve for
        // a short time after this returns.
        ChangeResourceRecordSetsResult changeResult = amazonRoute53Client.changeResourceRecordSets(changeRequest);

        log.info("Delete request submitted successfully.");
        log.info("Change Status: " + changeResult.getChangeInfo().getStatus());
        log.info("Change ID: " + changeResult.getChangeInfo().getId());
    }

    /**
     * Resolves the zone ID for a domain such as "example.com"; listing by name returns zones in
     * order from that name, so the first zone may be a different one and must match exactly.
     */
    private String getHostedZoneId(Tenant tenant, String domain, AmazonRoute53 amazonRoute53Client) {
        String formattedDomainName = domain + ".";

        ListHostedZonesByNameRequest request = new ListHostedZonesByNameRequest()
                .withDNSName(formattedDomainName)
                .withMaxItems("1");

        ListHostedZonesByNameResult response = amazonRoute53Client.listHostedZonesByName(request);

        // Check if we found a zone and if it matches exact name
        if (!response.getHostedZones().isEmpty()) {
            HostedZone zone = response.getHostedZones().get(0);
            if (zone.getName().equals(formattedDomainName)) {
                // The API returns IDs as "/hostedzone/Z123ABC"; the change request takes the bare
                // "Z123ABC".
                return zone.getId().replace("/hostedzone/", "");
            }
        }
        throw new IllegalStateException("Could not find hosted zone for " + formattedDomainName);
    }

    /**
     * The SDK's endpoint for the region, unless setting (system property) elvevik.route53.endpoint
     * names another one.
     */
    private static AmazonRoute53ClientBuilder withEndpoint(AmazonRoute53ClientBuilder builder, String region) {
        String endpoint = System.getProperty("elvevik.route53.endpoint");
        // Only one of region and endpoint configuration is set, since the SDK client builder
        // rejects having both.
        return StringUtils.isBlank(endpoint) ? builder.withRegion(region)
                : builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
    }

    /**
     * Reads the current status of a submitted change, which Route 53 reports as PENDING until it
     * has propagated and INSYNC afterwards.
     */
    private boolean isTenantReady(AmazonRoute53 amazonRoute53Client, String changeId, Tenant tenant) {
        GetChangeRequest request = new GetChangeRequest(changeId);
        GetChangeResult result = amazonRoute53Client.getChange(request);
        log.info("AWS status for {} is {}", tenant.getDomain(), result.getChangeInfo().getStatus());
        return result.getChangeInfo().getStatus().equalsIgnoreCase("INSYNC");
    }
}
