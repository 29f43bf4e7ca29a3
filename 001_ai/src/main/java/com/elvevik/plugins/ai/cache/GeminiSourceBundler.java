package com.elvevik.plugins.ai.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Packages source code from a zip archive into a single string payload,
 * wrapping each file in an XML-style block.
 */
public class GeminiSourceBundler {

    /**
     * Returns the optional leading content followed by every zip entry whose
     * name ends with one of the given extensions, each wrapped in a file block.
     */
    public static String bundleContentFromZip(String content, Set<String> includeExts, InputStream zipStream) throws IOException {
        // Output shape for content "ctx" and one entry a.java holding "x": ctx\n< file
        // path="a.java">\nx\n< /file>\n\n
        StringBuilder bundle = new StringBuilder();
        if(StringUtils.isNotBlank(content)) {
            bundle.append(content);
            bundle.append("\n");
        }
        // Closing the ZipInputStream also closes the caller's stream.
        try(ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if(entry.isDirectory()) {
                    continue;
                }
                // Entries match by case-sensitive suffix. An empty set yields only the leading
                // content.
                if(isIncluded(includeExts, entry.getName())) {
                    bundle.append("< file path=\"").append(entry.getName()).append("\">\n");
                    
                    // Read the content of the current entry
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at the end of the current entry, so only this entry's bytes
                    // are collected.
                    while ((len = zis.read(buffer)) > 0) {
                        bos.write(buffer, 0, len);
                    }
                    // Bytes are decoded as UTF-8, and invalid sequences become replacement
                    // characters.
                    bundle.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                    bundle.append("\n< /file>\n\n");
                }
                zis.closeEntry();
            }
        }

        return bundle.toString();
    }
    
    private static boolean isIncluded(Set<String> includeExts, String name) {
        for(String ext : includeExts) {
            if(name.endsWith(ext)) return true;
        }
        return false;    
    }
}
