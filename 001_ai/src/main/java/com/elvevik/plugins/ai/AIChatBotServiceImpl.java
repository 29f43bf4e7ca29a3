/*
 * Keeps a chat bot's remote context cache in the Google GenAI service usable. getOrUpdateCache
 * extends a live cache that expires within the hour and rebuilds one that is absent or already
 * expired. A rebuild uploads each text attachment as a bundled text file and each binary
 * attachment unchanged, reusing an earlier upload when its hash still matches. It then creates a
 * one-hour cache from those files plus the given system instructions on the configured model.
 * Finally it stores the cache name and the uploads used on the bot and saves it.
 */
package com.elvevik.plugins.ai;

import com.google.genai.Client;
import com.google.genai.types.Content;
import com.google.genai.types.CreateCachedContentConfig;
import com.google.genai.types.FileData;
import com.google.genai.types.Part;
import com.google.genai.types.UpdateCachedContentConfig;
import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.plugins.ai.cache.GeminiSourceBundler;
import com.elvevik.plugins.google.attachments.GoogleAttachmentStorage;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIChatBotServiceImpl extends AbstractUUIDObjectServceImpl<AIChatBot> implements AIChatBotService {

    Client client;

    public AIChatBotServiceImpl() {
        client = Client.builder().build();
    }

    @Autowired
    private AssignableObjectDatabase<AIChatBot> botDatabase;

    @Autowired
    private SystemSingletonObjectDatabase<AiConfiguration> config;

    @AutowiredExtension
    private GoogleAttachmentStorage storage;

    @Autowired
    private FileAttachmentService fileService;

    @Override
    protected Class<AIChatBot> getResourceClass() {
        return AIChatBot.class;
    }

    @Override
    public AIChatBot getOrUpdateCache(AIChatBot ctx, Content systemInstructions) throws IOException {

        if(StringUtils.isNotBlank(ctx.getCacheName())) {
            // Fetches the remote cache metadata to read its expiry.
            var metadata = client.caches.get(ctx.getCacheName(),null);
            // A cache reported without an expiry counts as never expiring, so neither branch below
            // runs and it is left alone.
            var expireAt = metadata.expireTime().orElse(Instant.MAX);
            // Example: expiry in 20 minutes is extended to now plus one hour; expiry in 3 hours
            // matches neither branch and is untouched; an expiry already passed triggers a
            // rebuild.
            if (expireAt.isAfter(Instant.now()) && expireAt.isBefore(Instant.now().plusSeconds(3600))) {
                // Extend cache
                client.caches.update(ctx.getCacheName(), UpdateCachedContentConfig.builder().expireTime(Instant.now().plusSeconds(3600)).build());
            } else if (!expireAt.isAfter(Instant.now())) {
                // Create new cache
                createNewCache(ctx, systemInstructions);
            }
        } else {
            createNewCache(ctx, systemInstructions);
        }

        // Returns the same instance; its cache name and cached attachments change only when a new
        // cache was created.
        return ctx;
    }


    private void createNewCache(AIChatBot ctx, Content systemInstructions) throws IOException {

        var cacheConfig = CreateCachedContentConfig.builder();

        List<Content> content = new ArrayList<>();
        // Previously uploaded bundles indexed by name, so an attachment whose hash is unchanged
        // reuses its earlier upload instead of uploading again.
        var cachedAttachments = buildCachedAttachments(ctx);
        // Only bundles for the bot's current attachments go into this list, which replaces the
        // bot's cachedAttachments after the cache is created.
        var attachmentsToCache = new ArrayList<FileAttachment>();

        for(var att : ctx.getTextAttachments()) {
            // The content stream is opened even when an earlier upload is reused;
            // try-with-resources closes it either way.
            try(var in = App.bean(FileAttachmentService.class).getAttachmentContent(att.getUuid())) {

                // The key matches the filename given at upload, so two text attachments with the
                // same filename share one earlier upload.
                var cachedAtt = cachedAttachments.get(att.getFilename() + "-cache.txt");

                // The earlier upload is reused only when its copied hash equals the source hash;
                // otherwise it is deleted and rebuilt.
                if(cachedAtt == null || !cachedAtt.getHash().equals(att.getHash())) {

                    if (cachedAtt != null) {
                        fileService.deleteAttachment(cachedAtt);
                    }

                    // The bundler reads the attachment as a zip and keeps only files whose
                    // extensions are in the bot's set.
                    var newBundle = GeminiSourceBundler.bundleContentFromZip(null, new HashSet<>(ctx.getExtensions()), in);
                    cachedAtt = uploadBundle(newBundle, att.getFilename() + "-cache.txt");
                    // The bundle keeps its source's hash, so the next build can tell whether the source changed.
                    cachedAtt.setHash(att.getHash());
                }

                attachmentsToCache.add(cachedAtt);

                // Each file is referenced by its storage download URL, one Content per attachment,
                // with text bundles always sent as text/plain.
                var contentPart = Part.builder().fileData(
                        FileData.builder()
                                .fileUri(cachedAtt.getDownloadUrl())
                                .mimeType("text/plain").build()).build();
                content.add(Content.fromParts(contentPart));
            }
        }

        for(var att : ctx.getBinaryAttachments()) {

            // Binary uploads use the "-cache" suffix without ".txt", so a text and a binary
            // attachment with the same filename never map to the same entry.
            var cachedAtt = cachedAttachments.get(att.getFilename() + "-cache");

            if(cachedAtt == null || !cachedAtt.getHash().equals(att.getHash())) {
                if (cachedAtt != null) {
                    fileService.deleteAttachment(cachedAtt);
                }

                try (var in = App.bean(FileAttachmentService.class).getAttachmentContent(att.getUuid())) {
                    // The raw content is stored with the source's content type, which is later
                    // sent as the cached part's MIME type.
                    cachedAtt = storage.createAttachment(in, att.getFilename() + "-cache", att.getContentType(), "", "");
                }
            }

            attachmentsToCache.add(cachedAtt);
            var contentPart = Part.builder().fileData(
                    FileData.builder()
                            .fileUri(cachedAtt.getDownloadUrl())
                            .mimeType(cachedAtt.getContentType()).build()).build();
            content.add(Content.fromParts(contentPart));
        }

        // Cache contents list text bundles first, then binary files, in attachment order, and
        // expire one hour from now, matching the window getOrUpdateCache extends.
        var cache = client.caches.create(config.getObject(AiConfiguration.class).getModelName(),
                CreateCachedContentConfig
                        .builder()
                        .expireTime(Instant.now().plusSeconds(3600))
                        .contents(content)
                        .systemInstruction(systemInstructions)
                        .build());

        // Throws if the created cache has no name; nothing is saved in that case.
        ctx.setCacheName(cache.name().get());
        ctx.setCachedAttachments(attachmentsToCache);
        // Persisting lets the next call find the cache name and reuse the uploads by hash.
        botDatabase.saveOrUpdate(ctx);

    }

    /**
     * Indexes the stored bundles by name. A later bundle with the same name replaces the earlier
     * one.
     */
    private Map<String, FileAttachment> buildCachedAttachments(AIChatBot ctx) {
        Map<String, FileAttachment> cachedAttachments = new HashMap<>();
        for(var att : ctx.getCachedAttachments()) {
            cachedAttachments.put(att.getFilename(), att);
        }
        return cachedAttachments;
    }

    /**
     * Encodes the bundle as UTF-8 and stores it through the Google attachment storage as
     * text/plain, passing empty strings for the last two arguments.
     */
    private FileAttachment uploadBundle(String newBundle, String filename) throws IOException {

        return storage.createAttachment(IOUtils.toInputStream(newBundle, "UTF-8"),
                filename,
                "text/plain",
                "",
                "");

    }
}
