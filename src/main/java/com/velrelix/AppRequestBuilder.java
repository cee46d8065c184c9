package com.velrelix;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose chaining calls return this subclass and keep its options stored as
 * AppRequestOptions.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Cloning goes through cloneTyped so a copied builder keeps this subclass type.
     */
    @Override
    public RequestBuilder<TranscodeType> b() {
        return cloneTyped();
    }

    // Options that are not yet AppRequestOptions are copied into a new instance first
    public AppRequestBuilder<TranscodeType> placeholder(int id) {
        // The stored options can be a plain RequestOptions; they are first copied into a new
        // AppRequestOptions so the typed call and the later cast both work.
        if (a() instanceof AppRequestOptions){
            // The typed call may return a new object rather than changing the old one, so the
            // result is stored back in the field.
            this.b = ((AppRequestOptions) a()).placeholder(id);
        }else {
            this.b = (new AppRequestOptions()).apply(this.b).placeholder(id);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        if (a() instanceof  AppRequestOptions){
            this.b = ((AppRequestOptions) a()).diskCacheStrategy(strategy);
        }else {
            this.b = (new AppRequestOptions()).apply(this.b).diskCacheStrategy(strategy);
        }
        return this;
    }

    /**
     * These methods cast what the superclass returns; that only works while the superclass returns
     * this instance or a copy made through the overridden clone.
     */
    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public AppRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (AppRequestBuilder<TranscodeType>) super.a(options);
    }

    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.a(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String string) {
        return (AppRequestBuilder<TranscodeType>) super.a(string);
    }

    public AppRequestBuilder<TranscodeType> cloneTyped() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * Follows the same convert-then-apply steps as placeholder, so the field holds an
     * AppRequestOptions afterwards.
     */
    public AppRequestBuilder<TranscodeType> fitCenter() {
        if (a() instanceof AppRequestOptions){
            this.b = ((AppRequestOptions) a()).fitCenterTyped();
        }else {
            this.b = new AppRequestOptions().apply(b).fitCenterTyped();
        }
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneTyped();
    }

    @Override
    public RequestBuilder<TranscodeType> a(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return this.transition(transitionOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> a(RequestOptions options) {
        return this.apply(options);
    }

    @Override
    public RequestBuilder<TranscodeType> a(Object model) {
        return this.load(model);
    }

    @Override
    public RequestBuilder<TranscodeType> a(String string) {
        return this.loadString(string);
    }
}
