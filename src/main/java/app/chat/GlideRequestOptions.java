/*
 * Narrows the return type of Glide's RequestOptions methods to GlideRequestOptions so that chained
 * option calls stay typed. Each override only forwards to the base method and casts the result.
 * The cast relies on the base method returning this object or a clone of it, which keeps the
 * runtime class. GlideRequestManager.setRequestOptions wraps plain options in this class.
 */
package app.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions {
    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        return (GlideRequestOptions)super.set(option, value);
    }
    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions)super.signature(key);
    }
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }
    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.skipMemoryCache(skip);
    }
    @Override
    public GlideRequestOptions theme(Resources.Theme theme) {
        return (GlideRequestOptions)super.theme(theme);
    }
    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }
    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions)super.useAnimationPool(flag);
    }
    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        // Merges the given options into this one; where both set the same option, the argument's
        // value wins.
        return (GlideRequestOptions)super.apply(options);
    }
    @Override
    public GlideRequestOptions autoClone() {
        // After autoClone, a later change is made on a copy rather than on this object, so shared
        // defaults stay unchanged.
        return (GlideRequestOptions)super.autoClone();
    }
    @Override
    public GlideRequestOptions clone() {
        // Returns a separate copy whose later changes leave this object as it was.
        return (GlideRequestOptions)super.clone();
    }
    @Override
    public GlideRequestOptions decode(Class<?> cls) {
        return (GlideRequestOptions)super.decode(cls);
    }
    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(strategy);
    }
    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        // The strategy picks how a source image is scaled down when it is decoded at a smaller
        // size.
        return (GlideRequestOptions)super.downsample(strategy);
    }
    @Override
    public GlideRequestOptions error(int id) {
        // Takes a drawable resource id that is shown if the load fails.
        return (GlideRequestOptions)super.error(id);
    }
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions)super.optionalCenterCrop();
    }
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions)super.optionalCenterInside();
    }
    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions)super.optionalCircleCrop();
    }
    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions)super.optionalFitCenter();
    }
    @Override
    public GlideRequestOptions override(int width, int height) {
        // Sizes are in pixels and fix the decoded size instead of using the target's measured
        // size.
        return (GlideRequestOptions)super.override(width, height);
    }
    @Override
    public GlideRequestOptions placeholder(int id) {
        return (GlideRequestOptions)super.placeholder(id);
    }
    @Override
    public GlideRequestOptions priority(Priority priority) {
        // Priority orders this request against other requests waiting to run.
        return (GlideRequestOptions)super.priority(priority);
    }
}
