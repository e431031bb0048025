package br.com.lorratia.mnt.services.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module, with Glide's default options and components. GlideApp, GlideRequests,
 * GlideRequest and GlideOptions are the classes generated for it.
 */
@GlideModule
public final class MntGlideModule extends AppGlideModule {
}
