/*
 * Wraps a file so that writes, truncations and deletions keep a usage entry current. Each file's
 * usage is keyed by the MD5 hex of its absolute path in UTF-8, so the same path always maps to the
 * same entry. Output streams count bytes as they pass and, on close, replace the entry with the
 * final size tagged as space used. Multipart uploads do the same from the sum of their part
 * lengths. Directory deletes recurse through the factory so each child file clears its own entry.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.stats.UsageService;
import com.elvevik.utils.Utils;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileAdapter;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.Multipart;
import com.sshtools.common.sftp.MultipartTransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;

public class SpaceReportingFile extends AbstractFileAdapter {

	private static Logger log = LoggerFactory.getLogger(SpaceReportingFile.class);
	private SpaceReportingFileFactory factory;
	private String usageKey;

	@Autowired
	private UsageService usageService;
	
	public final static String SPACE_USED = "spaceUsed";
	
	public SpaceReportingFile(AbstractFile file, SpaceReportingFileFactory factory) throws IOException,
			PermissionDeniedException {
		super(file);
		this.factory = factory;
		// Computed once here, so every later usage call on this wrapper uses the path as it was at
		// construction.
		usageKey = DigestUtils.md5DigestAsHex(Utils.getUTF8Bytes(file.getAbsolutePath()));
	}
	
	@Override
	public boolean delete(boolean recurse) throws IOException, PermissionDeniedException {
		// Length and name are captured before the file is gone, and the usage entry is cleared
		// only if the delete succeeded.
		if(file.isFile()) {
			long length = file.length();
			var name = file.getName();
			var r = super.delete(recurse);
			if(r) {
				usageService.delete(usageKey);
				log.info("REMOVEME: Deleted file named {} of {} bytes", name, length);
			}
			return r;
		} else {
			// Children are rewrapped so each one's own delete clears its usage entry; the
			// directory itself is then deleted without recursion, and that delete alone decides
			// the result.
			for(var file : getChildren()) {
				factory.wrapFile(file).delete(true);
			}
			return file.delete(false);
		}		
	}

	@Override
	public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
		return factory;
	}

	@Override
	public OutputStream getOutputStream() throws IOException, PermissionDeniedException {
		return new ReportingOutputStream(super.getOutputStream());
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException, PermissionDeniedException {
		// When appending to an existing file the counter starts at its current length, so a
		// 100-byte file appended with 20 bytes reports 120 on close.
		long existing = append && file.exists() ? file.length() : 0;
		var out = new ReportingOutputStream(super.getOutputStream(append));
		out.totalBytes = existing;
		return out;
	}
	
	@Override
	public void truncate() throws PermissionDeniedException, IOException {
		if(file.isFile()) {
			var length = file.length();
			var name = file.getName();
			file.truncate();
			// After truncation the entry is removed and no new size is logged for the file.
			usageService.delete(usageKey);
			log.info("REMOVEME: Truncated file named {} of {} bytes", name, length);
		}
	}

	class ReportingOutputStream extends FilterOutputStream {
		
		/**
		 * Running byte count, seeded with the existing length for appends and reported once on
		 * close.
		 */
		long totalBytes = 0;

		public ReportingOutputStream(OutputStream out) {
			super(out);
		}
		
		@Override
		public void write(int b) throws IOException {
			this.out.write(b);
			totalBytes++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			this.out.write(b, off, len);
			totalBytes += len;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				var name = file.getName();
				// Runs in finally so usage is updated even if closing the underlying stream fails;
				// the old entry is deleted before the new total is logged.
				usageService.delete(usageKey);
				usageService.log(totalBytes, usageKey, SPACE_USED);
				log.info("REMOVEME: Written file named {} of {} bytes", name, totalBytes);
			}
		}
	}
	
	@Override
	public MultipartTransfer startMultipartUpload(AbstractFile targetFile)
			throws IOException, PermissionDeniedException {
		// On completion the size is the sum of all part lengths, for example parts of 5 MB and 2
		// MB log 7 MB, under this file's key.
		return super.startMultipartUpload(targetFile).onComplete((t) -> {
			usageService.delete(usageKey);
			long len = 0;
			for(Multipart part : t.getParts()) {
				len += part.getLength();
			}
			usageService.log(len, usageKey, SPACE_USED);
			log.info("REMOVEME: Written file named {} of {} bytes", file.getName(), len);
		});
	}

}
