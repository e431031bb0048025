package br.com.lorratia.mnt.services.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options of GlideRequests; plain RequestOptions are copied into one.
 */
public final class GlideOptions extends RequestOptions {
}
