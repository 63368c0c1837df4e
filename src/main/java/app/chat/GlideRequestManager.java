/*
 * Extends Glide's RequestManager so that the builders it starts are GlideRequestBuilders and the
 * default options it keeps are GlideRequestOptions. Builders are created in as; asBitmap,
 * asDrawable and the load methods call the base class, and their casts rely on it building through
 * as.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context appContext) {
        super(glide, lifecycle, treeNode, appContext);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> cls) {
        // Reuses the manager's own glide and context fields, so each builder shares this manager's
        // engine.
        return new GlideRequestBuilder<>(this.glide, this, cls, this.context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }
    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>)super.asDrawable();
    }
    /**
     * These are new names rather than overrides of load, so they add entry points that return the
     * narrowed type.
     */
    public GlideRequestBuilder<Drawable> loadUri(Uri uri) {
        return (GlideRequestBuilder<Drawable>)super.load(uri);
    }
    @Override
    public GlideRequestBuilder<Drawable> load(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>)super.load(resourceId);
    }
    public GlideRequestBuilder<Drawable> loadObject(Object model) {
        return (GlideRequestBuilder<Drawable>)super.load(model);
    }
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Wrapping a plain RequestOptions keeps the stored defaults castable to
        // GlideRequestOptions; apply copies the options that were set into the new instance.
        if (!(requestOptions instanceof GlideRequestOptions)) {
            requestOptions = new GlideRequestOptions().apply(requestOptions);
        }
        super.setRequestOptions(requestOptions);
    }
}
