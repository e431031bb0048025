/*
 * Request manager for the app's Glide setup that makes each typed request it starts a
 * GlideRequest. The superclass builds its typed requests through as, and that method is overridden
 * here to create GlideRequest, so the casts in asBitmap, asDrawable, the load shortcuts and the
 * download methods hold. Default options stored through setRequestOptions are turned into
 * GlideOptions first, which keeps the option objects of this setup.
 */
package br.com.lorratia.mnt.services.glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Synthetic;

import java.io.File;
import java.net.URL;

@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Central factory: each typed request begins here with this manager's Glide instance and
     * context, and every casting method in this class relies on it.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(this.glide, this, resourceClass, this.context);
    }

    /**
     * An argument that is already a GlideOptions is stored as it is. Any other RequestOptions is
     * copied onto a fresh GlideOptions through apply, so options stored here have that type.
     */
    @VisibleForTesting
    @Synthetic
    @SuppressLint("CheckResult")
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }

    /**
     * This method merges into the current defaults, while setDefaultRequestOptions below replaces
     * them. Both are synchronized and return this manager, so their casts hold and calls can be
     * chained.
     */
    @NonNull
    synchronized public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return ((GlideRequests)super.applyDefaultRequestOptions(requestOptions));
    }

    @NonNull
    synchronized public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return ((GlideRequests)super.setDefaultRequestOptions(requestOptions));
    }

    /**
     * Adds a listener that applies to requests started by this manager; the superclass returns
     * this manager, so the cast holds.
     */
    @NonNull
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        return ((GlideRequests)super.addDefaultRequestListener(listener));
    }

    /**
     * asBitmap, asGif and asDrawable fix the decoded resource type before a model is given; asGif
     * produces GifDrawable results.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return ((GlideRequest<Bitmap>) super.asBitmap());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return ((GlideRequest<GifDrawable>) super.asGif());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return ((GlideRequest<Drawable>) super.asDrawable());
    }

    /**
     * Each load shortcut starts from asDrawable and then sets the model, so its results arrive as
     * Drawable whatever the model type.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return ((GlideRequest<Drawable>) super.load(bitmap));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return ((GlideRequest<Drawable>) super.load(drawable));
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return ((GlideRequest<Drawable>) super.load(string));
    }

    @NonNull
    @CheckResult
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return ((GlideRequest<Drawable>) super.load(url));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return ((GlideRequest<Drawable>) super.load(uri));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return ((GlideRequest<Drawable>) super.load(file));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer id) {
        return ((GlideRequest<Drawable>) super.load(id));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
        return ((GlideRequest<Drawable>) super.load(bytes));
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return ((GlideRequest<Drawable>) super.load(model));
    }

    /**
     * downloadOnly and download produce the File of the cached source data instead of a decoded
     * image; asFile also produces File results.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        return ((GlideRequest<File>) super.downloadOnly());
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }
}
