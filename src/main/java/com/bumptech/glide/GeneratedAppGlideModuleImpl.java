package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import br.com.lorratia.mnt.services.glide.GlideRequests;
import br.com.lorratia.mnt.services.glide.MntGlideModule;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * The class Glide's annotation processor generates for the app's @GlideModule (the processor is
 * not run in this build). Glide finds it by name at start-up; it hands the module's settings on
 * and makes every request manager a GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MntGlideModule appGlideModule = new MntGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
