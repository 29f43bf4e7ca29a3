/*
 * Stand-in for the maker's S3 file system (com.sshtools.synergy.s3): the files of one S3 bucket,
 * reached with the AWS SDK at an endpoint (any S3-compatible one; the region's own where none is
 * given). A path names the object key; a folder is the prefix of the keys under it, marked by an
 * empty object "<folder>/" when made.
 */
package com.sshtools.synergy.s3;

import com.sshtools.common.util.FileUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3AbstractFileFactory implements com.sshtools.common.files.AbstractFileFactory<S3File> {

	private final S3Client client;
	private final Bucket bucket;
	private final int pageSize;

	/**
	 * @param createBucket make the bucket where it is missing
	 * @param pageSize the most keys one listing request asks for
	 */
	public S3AbstractFileFactory(Region region, String accessKey, String secretKey, String bucketName, String endpoint,
			boolean createBucket, int pageSize) throws URISyntaxException, IOException {
		var builder = S3Client.builder().region(region)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
		if (StringUtils.isNotBlank(endpoint)) {
			builder.endpointOverride(new URI(endpoint));
		}
		this.client = builder.build();
		this.bucket = Bucket.builder().name(bucketName).build();
		this.pageSize = pageSize;
		if (createBucket) {
			try {
				client.createBucket(b -> b.bucket(bucketName));
			} catch (S3Exception e) {
				if (e.statusCode() != 409) {
					throw new IOException("The bucket " + bucketName + " cannot be made: " + e.getMessage(), e);
				}
			}
		}
	}

	public S3Client getClient() {
		return client;
	}

	public Bucket getBucket() {
		return bucket;
	}

	int getPageSize() {
		return pageSize;
	}

	/**
	 * The file at the path ("" or "/": the bucket's root); "." and ".." are resolved.
	 */
	@Override
	public S3File getFile(String path) {
		var names = new ArrayDeque<String>();
		for (var name : StringUtils.defaultString(path).split("/")) {
			if (name.equals("..")) {
				names.pollLast();
			} else if (!name.isEmpty() && !name.equals(".")) {
				names.addLast(name);
			}
		}
		return new S3AbstractFile(this, FileUtils.checkStartsWithNoSlash(String.join("/", names)));
	}
}
