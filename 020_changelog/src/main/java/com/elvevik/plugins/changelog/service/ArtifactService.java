/*
 * Stores the given bytes in the injected ArtifactStorage whose provider id is "temp", then records
 * the returned storage id, provider id, filename, content type and size as an ArtifactData in the
 * tenant database. Reading takes the provider id back from that record, so content is fetched from
 * the storage that wrote it. Both paths go through storage(), which throws IllegalStateException
 * when no storage has the wanted provider id.
 */
package com.elvevik.plugins.changelog.service;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.changelog.entity.ArtifactData;
import com.elvevik.plugins.changelog.storage.ArtifactStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Release artifacts: the content goes to an artifact storage (the "temp" one), the metadata is
 * kept as an ArtifactData object of the current tenant.
 */
@Service
public class ArtifactService {

	private static final String PROVIDER = "temp";

	@Autowired
	private TenantAwareObjectDatabase<ArtifactData> database;

	@Autowired
	private List<ArtifactStorage> storages;

	/**
	 * The artifact of that UUID, or null where there is none.
	 */
	public ArtifactData getByUuid(String uuid) {
		// The count is checked first so that a missing uuid gives null instead of reaching get; a
		// found artifact costs two queries.
		return database.count(ArtifactData.class, SearchField.eq("uuid", uuid)) == 0 ? null
				: database.get(uuid, ArtifactData.class);
	}

	public InputStream openStream(ArtifactData artifact) throws IOException {
		return storage(artifact.getProviderId()).get(artifact.getStorageId());
	}

	public ArtifactData createFromBytes(byte[] bytes, String name, String type) {
		var storage = storage(PROVIDER);
		var artifact = new ArtifactData();
		try {
			// The id the storage returns is the only handle on the content; if save fails, the
			// IOException is rethrown unchecked and nothing reaches the database.
			artifact.setStorageId(storage.save(new ByteArrayInputStream(bytes), name, type));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		artifact.setProviderId(storage.getProviderId());
		artifact.setFilename(name);
		artifact.setContentType(type);
		// The size is the array's length, so 1024 bytes give 1024L.
		artifact.setSize((long) bytes.length);
		database.saveOrUpdate(artifact);
		return artifact;
	}

	private ArtifactStorage storage(String providerId) {
		// Storages are matched in list order and only the first match is used.
		return storages.stream().filter(s -> s.getProviderId().equals(providerId)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No artifact storage " + providerId));
	}
}
