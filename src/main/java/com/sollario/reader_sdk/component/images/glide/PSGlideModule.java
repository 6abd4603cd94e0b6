package com.sollario.reader_sdk.component.images.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequests and
 * GlideRequest in this package from it; Glide's defaults are kept.
 */
@GlideModule
public final class PSGlideModule extends AppGlideModule {

    /**
     * No library modules are declared in manifests, so the manifest is not parsed.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
