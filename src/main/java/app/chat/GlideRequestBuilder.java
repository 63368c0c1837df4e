/*
 * Narrows the return type of Glide's RequestBuilder methods so that chained calls keep the
 * GlideRequestBuilder type. Each override forwards to the same base method and casts the result
 * back, without changing how a request is built or run. The cast relies on the base method
 * returning this builder or a clone of it, since a clone keeps the runtime class.
 * GlideRequestManager.as creates these builders with its own Glide, manager and context.
 */
package app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so builders are made inside app.chat; the manager passed in ties the
     * request to that manager's lifecycle.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> cls, Context context) {
        super(glide, requestManager, cls, context);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        // Appends a listener to any already set, unlike listener, which replaces them.
        return (GlideRequestBuilder<TranscodeType>)super.addListener(listener);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideRequestBuilder<TranscodeType>)super.apply(options);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Gives an independent copy, so one configured builder can seed several requests without
        // their options mixing.
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> cls) {
        return (GlideRequestBuilder<TranscodeType>)super.decode(cls);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // The strategy decides whether the source data, the transformed result, both or neither
        // are written to the disk cache.
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.downsample(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> error(int id) {
        // Takes a drawable resource id that is shown when the load fails; placeholder takes one
        // that is shown while the load runs.
        return (GlideRequestBuilder<TranscodeType>)super.error(id);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>)super.listener(listener);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.load(uri);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer resourceId) {
        // A resource id loads an Android resource rather than a remote or file model.
        return (GlideRequestBuilder<TranscodeType>)super.load(resourceId);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>)super.load(model);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional transforms skip resource types that have no matching transformation instead
        // of failing the request.
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCircleCrop();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the decoded size in pixels instead of waiting for the target view to be measured.
        return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(int id) {
        return (GlideRequestBuilder<TranscodeType>)super.placeholder(id);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // The value type Y is bound to the option, so the compiler rejects a value of the wrong
        // type.
        return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> signature(Key key) {
        return (GlideRequestBuilder<TranscodeType>)super.signature(key);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Glide expects a multiplier from 0 to 1. For example, 0.5 with a 200 by 100 target loads
        // the image at 100 by 50.
        return (GlideRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(skip);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> theme(Resources.Theme theme) {
        return (GlideRequestBuilder<TranscodeType>)super.theme(theme);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>)super.useAnimationPool(flag);
    }
}
