/*
 * Streams the stored file behind a release as a download. A request without a user context gets
 * 401. Otherwise the release is looked up by its UUID, then its artifact reference, then the
 * artifact data, and a gap at any step gives 404. Headers come from the artifact's metadata, and
 * the bytes are copied from the artifact service's stream to the servlet output. An exception
 * during this work turns into a 500 only while the response is still uncommitted.
 */
package com.elvevik.plugins.changelog.controller;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.plugins.changelog.entity.ArtifactData;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.service.ArtifactService;
import com.elvevik.plugins.changelog.service.GitReleaseService;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Extension
@Controller
public class GitReleaseDownloadController {

	@Autowired
	private GitReleaseService releaseService;

	@Autowired
	private ArtifactService artifactService;
	
	@Autowired
	private PermissionService permissionService;

	@GetMapping("/api/changelog/releases/{uuid}/download")
	@ResponseBody
	public void downloadRelease(@PathVariable String uuid,
								HttpServletResponse response) {
		try {
			// This check runs before any lookup, so a request without a user context never reaches
			// the release or artifact services.
			if(!permissionService.hasUserContext()) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			GitRelease release = releaseService.getObjectByUUID(uuid);
			if (release == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String artifactUuid = release.getArtifactReference();
			// The release holds only the UUID of its artifact; a null or empty reference means
			// none is attached and is answered like a missing release.
			if (artifactUuid == null || artifactUuid.isEmpty()) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			ArtifactData ad = artifactService.getByUuid(artifactUuid);
			if (ad == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Missing metadata gets defaults; for example, an artifact with UUID abc and no
			// filename downloads as "artifact-abc".
			String filename = ad.getFilename() != null ? ad.getFilename() : ("artifact-" + ad.getUuid());
			String contentType = ad.getContentType() != null ? ad.getContentType() : "application/octet-stream";

			// Response headers
			response.setContentType(contentType);
			// Set Content-Disposition with a URL-encoded filename, falling back to the raw name
			try {
				// URLEncoder applies form encoding, so "release notes.pdf" becomes
				// "release+notes.pdf" in the header.
				String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8.name());
				response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"%s\"".formatted(encoded));
			} catch (Exception e) {
				response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"%s\"".formatted(filename));
			}

			// Length if known
			if (ad.getSize() != null) {
				// Size is optional; when it is null no Content-Length is sent and the container
				// decides how to frame the body.
				response.setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(ad.getSize()));
			}

			// All headers are set before the output stream is used, because writing commits the
			// response; try-with-resources closes both streams.
			try (InputStream in = artifactService.openStream(ad);
				 ServletOutputStream out = response.getOutputStream()) {
				byte[] buffer = new byte[16 * 1024];
				int read;
				// read may fill only part of the 16 KiB buffer, so only the bytes actually read
				// are written; -1 marks the end of the stream.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			}
		} catch (Exception e) {
			// On unexpected exceptions, reset the response and return a generic error status
			try {
				// Once bytes have gone out, the status can no longer change, so only an
				// uncommitted response is reset to a bare 500; failures during the reset itself
				// are swallowed.
				if (!response.isCommitted()) {
					response.reset();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
