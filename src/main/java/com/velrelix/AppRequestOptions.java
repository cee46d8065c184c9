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
 * Subclass of the options type whose every chaining method hands back this subclass, so callers
 * can keep chaining without casting after each step.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * The cast holds because a() is overridden below to return this subclass, so the superclass
     * copy keeps the runtime type.
     */
    public final AppRequestOptions cloneTyped() {
        return (AppRequestOptions) super.a();
    }

    public final AppRequestOptions autoCloneTyped() {
        return (AppRequestOptions) super.d();
    }

    public final AppRequestOptions lockTyped() {
        return (AppRequestOptions) super.e();
    }

    public final AppRequestOptions centerCropTyped() {
        return (AppRequestOptions) super.f();
    }

    public final AppRequestOptions fitCenterTyped() {
        return (AppRequestOptions) super.g();
    }

    public final AppRequestOptions centerInsideTyped() {
        return (AppRequestOptions) super.h();
    }

    public final AppRequestOptions circleCropTyped() {
        return (AppRequestOptions) super.i();
    }

    public final AppRequestOptions dontTransformTyped() {
        return (AppRequestOptions) super.j();
    }

    /**
     * Each single-letter override forwards to its named typed method, so the superclass and its
     * callers always get an AppRequestOptions back from the chain.
     */
    @Override
    public RequestOptions a() {
        return cloneTyped();
    }

    @Override
    public RequestOptions d() {
        return autoCloneTyped();
    }

    @Override
    public RequestOptions e() {
        return lockTyped();
    }

    @Override
    public RequestOptions f() {
        return centerCropTyped();
    }

    @Override
    public RequestOptions g() {
        return fitCenterTyped();
    }

    @Override
    public RequestOptions h() {
        return centerInsideTyped();
    }

    @Override
    public RequestOptions i() {
        return circleCropTyped();
    }

    @Override
    public RequestOptions j() {
        return dontTransformTyped();
    }

    /**
     * The overload reached from a(float) forwards to the same-named superclass method with the
     * argument; the typed method then casts its result.
     */
    @Override
    public RequestOptions a(float sizeMultiplier) {
        return this.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Relies on the superclass returning this instance or a copy of it; an object of any other
     * class would fail the cast with a ClassCastException.
     */
    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.a(sizeMultiplier);
    }

    @Override
    public RequestOptions a(int resourceId) {
        return this.placeholder(resourceId);
    }

    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.a(resourceId);
    }

    @Override
    public RequestOptions a(int width, int height) {
        return this.overrideSize(width, height);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    @Override
    public RequestOptions a(Priority priority) {
        return this.priority(priority);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.a(priority);
    }

    @Override
    public RequestOptions a(DecodeFormat format) {
        return this.format(format);
    }

    public final AppRequestOptions format(DecodeFormat format) {
        return (AppRequestOptions) super.a(format);
    }

    @Override
    public <T> RequestOptions a(Option<T> option, T value) {
        return this.set(option, value);
    }

    public final <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.a(option, value);
    }

    @Override
    public RequestOptions a(Transformation<Bitmap> transformation) {
        return this.transform(transformation);
    }

    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    @Override
    public RequestOptions a(DownsampleStrategy strategy) {
        return this.downsample(strategy);
    }

    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    @Override
    public RequestOptions a(RequestOptions options) {
        return this.apply(options);
    }

    /**
     * Merges the given options into this one; the same call is used to turn a plain RequestOptions
     * into this subclass.
     */
    public final AppRequestOptions apply(RequestOptions options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public RequestOptions b(Key key) {
        return this.signature(key);
    }

    public final AppRequestOptions signature(Key key) {
        return (AppRequestOptions) super.b(key);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return this.diskCacheStrategy(strategy);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    @Override
    public RequestOptions b(Class<?> resourceClass) {
        return this.decodeType(resourceClass);
    }

    public final AppRequestOptions decodeType(Class<?> resourceClass) {
        return (AppRequestOptions) super.b(resourceClass);
    }

    @Override
    public RequestOptions a(boolean useAnimationPool) {
        return this.useAnimationPool(useAnimationPool);
    }

    public final AppRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions) super.a(useAnimationPool);
    }

    /**
     * Clone goes through cloneTyped, so the copy has the subclass type rather than a bare Object
     * built by Object.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.cloneTyped();
    }

    @Override
    public RequestOptions b(boolean skip) {
        return this.skipMemoryCache(skip);
    }

    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.b(skip);
    }
}
