/*
 * Stores file attachments and arbitrary paths in an S3-compatible object store, and also builds
 * TLS key stores from PEM files kept there. Every operation reads the singleton
 * S3CompatibleStorageConfig and builds a fresh S3Client from its region, keys and endpoint.
 * Whoever receives that client must close it: either a returned stream wrapper or a try block.
 * Attachment objects are keyed by the current tenant's UUID plus the attachment UUID, so create,
 * read and delete must run under the same current tenant to reach the same object. Uploads go
 * through S3MultipartOutputStreamV2, and downloads go through the inner S3InputStream, which
 * closes the client together with the response stream.
 */
package com.elvevik.plugins.s3;

import com.elvevik.api.app.certificates.CertificateProvider;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.files.FileAttachmentStorage;
import com.elvevik.api.files.FileStorageProvider;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.x509.X509CertificateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.DigestOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.tomcat.util.buf.HexUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

@Extension
public class S3CompatibleStorage implements FileAttachmentStorage, CertificateProvider {

	/**
	 * Fixed identifier returned by getUuid and used to look up this plugin's FileStorageProvider
	 * record when stamping new attachments.
	 */
	private static final String STORAGE_UUID = "425ff249-45c6-4d40-a8a8-ed75fee4cbf4"; 
			
	private Logger log = LoggerFactory.getLogger(S3CompatibleStorage.class);
	
	@Autowired
	private SystemOnlyObjectDatabase<FileStorageProvider> providerDatabase;

	@Autowired
	private TenantAwareObjectDatabase<FileAttachment> attachmentDatabase; 
	
	@Autowired
	private TenantService tenantService;

	@Autowired
	private SystemSingletonObjectDatabase<S3CompatibleStorageConfig> configDatabase; 
	
	@Override
	public String getUuid() {
		return STORAGE_UUID;
	}
	
	@Override
	public InputStream getInputstream(String path) {
		
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);
		var s3Client = connectS3Client(config);
		var getObjectRequest =  GetObjectRequest.builder().bucket(config.getBucket())
			.key(path).build();
	
		// On success the client passes to S3InputStream, which closes it on close; if getObject
		// throws, the client is closed here so it is not left open.
		try {
			return new S3InputStream(s3Client,
					s3Client.getObject(getObjectRequest));
		} catch (RuntimeException e) {
			s3Client.close();
			throw e;
		}
	
	}
	
	@Override
	public InputStream getAttachmentContent(String attachmentUUID) throws FileNotFoundException, IOException {
		
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);
		var s3Client = connectS3Client(config);
		// Example: tenant UUID t1 and attachment a1 give the key t1/attachments/a1/, the same
		// format used when writing and deleting.
		var key = String.format("%s/attachments/%s/", tenantService.getCurrentTenant().getUuid(), attachmentUUID);
		var getObjectRequest =  GetObjectRequest.builder().bucket(config.getBucket())
				.key(key).build();
		try {
			return new S3InputStream(s3Client,
					s3Client.getObject(getObjectRequest));
		} catch (RuntimeException e) {
			s3Client.close();
			throw e;
		}
		
	}
	
	/**
	 * Same as getInputstream but with the bucket chosen by the caller, so only credentials and
	 * endpoint come from the config; loadCertificate uses it to read from a fixed bucket.
	 */
	private InputStream get(String bucket, String key) {
		
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);
		var s3Client = connectS3Client(config);
		var getObjectRequest =  GetObjectRequest.builder().bucket(bucket)
			.key(key).build();
	
		try {
			return new S3InputStream(s3Client,
					s3Client.getObject(getObjectRequest));
		} catch (RuntimeException e) {
			s3Client.close();
			throw e;
		}
	
	}
	
	@Override
	public long getMaximumSize() {
		// Long.MAX_VALUE reports no size limit; uploads are sent 5 MB at a time, so content is
		// never held whole in memory.
		return Long.MAX_VALUE;
	}
	
	@Override
	public FileAttachment createAttachment(InputStream in, String filename, String contentType, String formVariable, String template) throws IOException {
		
		// One random UUID names both the attachment record and its object key.
		var uuid = UUID.randomUUID().toString();
		var att = new FileAttachment();
		att.setFilename(filename);
		att.setProvider(providerDatabase.get(STORAGE_UUID, FileStorageProvider.class));
		att.setUuid(uuid);
		att.setContentType(contentType);
		att.setFormVariable(formVariable);
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);

		// Resources close in reverse order: the digest stream closes the multipart stream,
		// completing the upload, before the outer blocks close again. The record is saved only
		// afterwards, so a failed upload throws before anything is stored.
		try(var s3 =  connectS3Client(config)) {

			try (var out = getOutputStream(config, s3, uuid)) {
				
				try (DigestOutputStream dout = new DigestOutputStream(out, MessageDigest.getInstance("MD5"))) {
					// transferTo copies until end of input and returns the byte count, which
					// becomes the size; every byte passes through the MD5 digest on its way out.
					att.setSize(in.transferTo(dout));
					// The 16-byte MD5 digest is stored as a 32-character hex string.
					att.setHash(HexUtils.toHexString(dout.getMessageDigest().digest()));
				} catch (NoSuchAlgorithmException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}				
			}
		}
		
		attachmentDatabase.saveOrUpdate(att);
		return att;

	}
	
	@Override
	public OutputStream getOutputStream(String path, String contentType) throws IOException {
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);
		// The new client is owned by the returned stream, which closes it on close or abort.
		return new S3MultipartOutputStreamV2(connectS3Client(config), config.getBucket(), path);
	}
	
	private OutputStream getOutputStream(S3CompatibleStorageConfig config, S3Client s3Client, String uuid) {
		var key = String.format("%s/attachments/%s/", tenantService.getCurrentTenant().getUuid(), uuid);
		return new S3MultipartOutputStreamV2(s3Client, config.getBucket(), key);
	}
	
	@Override
	public String getName() {
		return "S3 Compatible Storage";
	}

	/**
	 * Builds a new client on every call from the config's region, static access and secret key,
	 * and endpoint override; the override lets a non-AWS S3-compatible service be used.
	 */
	private S3Client connectS3Client(S3CompatibleStorageConfig config) {
		return S3Client.builder()
				.region(Region.of(config.getRegion()))
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey())))
				.endpointOverride(URI.create(config.getEndpointUrl()))
				.build();
	}	
	
	/**
	 * Wraps an object response stream so that closing it also closes the S3Client created for that
	 * one request.
	 */
	class S3InputStream extends InputStream {
		
		S3Client s3;
		InputStream in;
		
		public S3InputStream(S3Client s3, InputStream in) {
			super();
			this.s3 = s3;
			this.in = in;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			return in.read(buf, off, len);
		}

		@Override
		public int read() throws IOException {
			return in.read();
		}

		@Override
		public void close() throws IOException {
			// closeQuietly swallows errors from the response stream so the client close still
			// runs.
			IOUtils.closeQuietly(in);
			s3.close();
		}
		
	}

	@Override
	public KeyStore loadCertificate(String name, String alias, char[] password) {
		if(log.isInfoEnabled()) {
			log.info("Looking for certificate {}", name);
		}
		
		// A wildcard name such as *.example.com is reduced to example.com, so it maps to the
		// live/example.com/ folder.
		if(name.startsWith("*.")) {
			name = name.substring(2);
		}
		
		try {
			// The private key and full chain come from live/<name>/privkey.pem and
			// live/<name>/fullchain.pem in a fixed bucket, not the configured one.
			var pair = X509CertificateUtils.loadKeyPairFromPEM(get("elvevik-ssl-certificates", String.format("live/%s/privkey.pem", name)), null);
			var chain = X509CertificateUtils.loadCertificateChainFromPEM(get("elvevik-ssl-certificates", String.format("live/%s/fullchain.pem", name)));
			if(log.isInfoEnabled()) {
				log.info("Loaded {}", name);
			}
			return X509CertificateUtils.createKeystore(
					pair, 
					chain,
					alias, 
					password);
		} catch(Throwable t ) {
			// Any failure, including a missing object, is logged and yields null; the stack trace
			// is logged only when debug logging is on.
			if(log.isDebugEnabled())
				log.error("Failed to load certificate {}", name, t);
			else
				log.error("Failed to load certificate {}. {}", name, t.getMessage());
		}
	
		return null;
	}

	@Override
	public void deleteAttachment(FileAttachment object) throws IOException {
		
		var config = configDatabase.getObject(S3CompatibleStorageConfig.class);
		try (var s3Client = connectS3Client(config)) {
			// Uses the same tenant-scoped key format as createAttachment, so it must run with the
			// attachment's tenant current.
			var key = String.format("%s/attachments/%s/", tenantService.getCurrentTenant().getUuid(), object.getUuid());
			var deleteRequest = DeleteObjectRequest.builder()
					.bucket(config.getBucket())
					.key(key)
					.build();
			
			s3Client.deleteObject(deleteRequest);
		}
		
	}
}
