/*
 * Extends Glide's RequestOptions so that its chainable setters return AppRequestOptions instead of
 * the base type. Setters whose return type can be narrowed are overridden with a cast of the
 * superclass result. The transform-style setters, autoClone, lock, override, decode and clone each
 * get a separately named typed method, and the base-typed override forwards to it. Either way, a
 * base-class call on this object hands back the subclass. AppRequestBuilder and AppRequestManager
 * depend on this when they cast stored options.
 */
package com.velrelix;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Being final, no further subclass can change the runtime type that the casts below rely on.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * The cast holds because clone() is overridden below to return this subclass, so the superclass
     * copy keeps the runtime type.
     */
    public final AppRequestOptions cloneTyped() {
        return (AppRequestOptions) super.clone();
    }

    public final AppRequestOptions autoCloneTyped() {
        return (AppRequestOptions) super.autoClone();
    }

    public final AppRequestOptions lockTyped() {
        return (AppRequestOptions) super.lock();
    }

    public final AppRequestOptions centerCropTyped() {
        return (AppRequestOptions) super.centerCrop();
    }

    public final AppRequestOptions fitCenterTyped() {
        return (AppRequestOptions) super.fitCenter();
    }

    public final AppRequestOptions centerInsideTyped() {
        return (AppRequestOptions) super.centerInside();
    }

    public final AppRequestOptions circleCropTyped() {
        return (AppRequestOptions) super.circleCrop();
    }

    public final AppRequestOptions dontTransformTyped() {
        return (AppRequestOptions) super.dontTransform();
    }

    /**
     * Each override forwards to its named typed method, so the superclass and its
     * callers always get an AppRequestOptions back from the chain.
     */
    @Override
    public RequestOptions autoClone() {
        return autoCloneTyped();
    }

    @Override
    public RequestOptions lock() {
        return lockTyped();
    }

    @Override
    public RequestOptions centerCrop() {
        return centerCropTyped();
    }

    @Override
    public RequestOptions fitCenter() {
        return fitCenterTyped();
    }

    @Override
    public RequestOptions centerInside() {
        return centerInsideTyped();
    }

    @Override
    public RequestOptions circleCrop() {
        return circleCropTyped();
    }

    @Override
    public RequestOptions dontTransform() {
        return dontTransformTyped();
    }

    @Override
    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // This cast, like the others below, needs the superclass setter to return this object or a
        // copy made through the overridden clone().
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        // Base-typed callers reach the same cast as overrideSize, so both names return an
        // AppRequestOptions.
        return this.overrideSize(width, height);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public final AppRequestOptions format(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    @Override
    public final <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @Override
    public final AppRequestOptions apply(RequestOptions options) {
        // AppRequestBuilder and AppRequestManager use this to turn plain RequestOptions into this
        // subclass without losing their settings.
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public final AppRequestOptions signature(Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    @Override
    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions decode(Class<?> resourceClass) {
        // decodeType holds the cast, so base-typed callers and direct callers get the same result.
        return this.decodeType(resourceClass);
    }

    public final AppRequestOptions decodeType(Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final AppRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public AppRequestOptions clone() {
        // cloneTyped calls super.clone(), not clone(), so this override does not recurse.
        return this.cloneTyped();
    }

    @Override
    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }
}
