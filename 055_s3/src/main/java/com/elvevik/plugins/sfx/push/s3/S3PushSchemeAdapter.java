/*
 * Extends the S3 account and S3 folder file schemes. When the licensed S3 Push feature is enabled,
 * the scheme's factory is wrapped so that its S3 files upload in multiple parts. Otherwise the
 * scheme's own factory is returned unchanged.
 */
package com.elvevik.plugins.sfx.push.s3;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.plugins.ssh.vsftp.FileScheme;
import com.elvevik.plugins.ssh.vsftp.FileSchemeAdapter;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.synergy.s3.S3AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.pf4j.Extension;

@Extension
@LicensedFeature(group = FeatureGroup.PROFESSIONAL, value = S3PushSchemeAdapter.FEATURE_NAME)
public class S3PushSchemeAdapter implements FileSchemeAdapter {

    /**
     * Shared by the licence annotation and the enablement check below.
     */
    public static final String FEATURE_NAME = "S3 Push";

    @AutowiredExtension
    private FeatureEnablementService featureService;

    @Override
    public boolean isExtending(FileScheme scheme) {
        // Matches schemes by resource key only; other schemes keep their normal factories.
        return scheme.getResourceKey().equals("s3AccountFolder") || scheme.getResourceKey().equals("s3Folder");
    }

    @Override
    public AbstractFileFactory<?> configureFactory(FileScheme scheme, VirtualFolder folder) throws URISyntaxException,
            IOException {
        if(featureService.isEnabled(FEATURE_NAME)) {
            // The cast expects an S3 scheme's factory; any other factory type would fail with
            // ClassCastException.
            return new MultipartEnabledS3FileFactory((S3AbstractFileFactory) scheme.configureFactory(folder));
        }
        return scheme.configureFactory(folder);
    }
}
