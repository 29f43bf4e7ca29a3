/*
 * Stand-in for the platform that loads these plug-ins: the file service. New attachments go to the
 * storage named by the setting elvevik.files.storage (the UUID of a FileAttachmentStorage
 * extension), else are kept in memory; each is read and deleted through the storage its record
 * names. At start each storage extension gets its FileStorageProvider record.
 */
package com.elvevik.api.files;

import com.elvevik.api.app.App;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileAttachmentService implements StartupAware {

	private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Autowired
	private TenantAwareObjectDatabase<FileAttachment> attachmentDatabase;

	@Autowired
	private SystemOnlyObjectDatabase<FileStorageProvider> providerDatabase;

	@Autowired
	private PropertyService propertyService;

	@Override
	public void onApplicationStartup() {
		for (var storage : App.beans(FileAttachmentStorage.class)) {
			var provider = new FileStorageProvider();
			provider.setUuid(storage.getUuid());
			provider.setName(storage.getName());
			providerDatabase.saveOrUpdate(provider);
		}
	}

	public FileAttachment createAttachment(InputStream in, String filename, String contentType, String formVariable,
			String template) throws IOException {
		var storage = propertyService.getString("elvevik.files.storage", "");
		if (StringUtils.isNotBlank(storage)) {
			return storage(storage).createAttachment(in, filename, contentType, formVariable, template);
		}
		var content = in.readAllBytes();
		var att = new FileAttachment();
		att.setFilename(filename);
		att.setContentType(contentType);
		att.setFormVariable(formVariable);
		att.setSize(content.length);
		att.setHash(DigestUtils.md5Hex(content));
		attachmentDatabase.saveOrUpdate(att);
		attachments.put(att.getUuid(), content);
		return att;
	}

	/**
	 * A stream writing the file at the path (kept in memory, in place of any earlier one) when
	 * closed.
	 */
	public OutputStream getOutputStream(String path, String contentType) {
		return new ByteArrayOutputStream() {
			@Override
			public void close() {
				files.put(path, toByteArray());
			}
		};
	}

	public InputStream getAttachmentContent(String uuid) throws IOException {
		var provider = provider(uuid);
		if (provider != null) {
			return storage(provider.getUuid()).getAttachmentContent(uuid);
		}
		var content = attachments.get(uuid);
		if (content == null) {
			throw new FileNotFoundException("No attachment " + uuid);
		}
		return new ByteArrayInputStream(content);
	}

	public void deleteAttachment(FileAttachment attachment) throws IOException {
		var provider = provider(attachment.getUuid());
		if (provider != null) {
			storage(provider.getUuid()).deleteAttachment(attachment);
		} else {
			attachments.remove(attachment.getUuid());
		}
		attachmentDatabase.delete(attachment);
	}

	private FileStorageProvider provider(String uuid) {
		try {
			return attachmentDatabase.get(uuid, FileAttachment.class).getProvider();
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}

	private FileAttachmentStorage storage(String uuid) {
		return App.beans(FileAttachmentStorage.class).stream().filter(s -> s.getUuid().equals(uuid)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No file storage " + uuid));
	}
}
