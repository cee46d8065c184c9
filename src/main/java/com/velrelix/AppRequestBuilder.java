/*
 * Builds Glide image loads while keeping the request options as AppRequestOptions, so option calls
 * can return the subclass and keep chaining. Methods that Glide's RequestBuilder already has are
 * overridden only to cast the superclass result back to AppRequestBuilder. placeholder,
 * diskCacheStrategy and fitCenter first make sure the stored options are an AppRequestOptions
 * before changing them. load(String) is routed through loadString.
 */
package com.velrelix;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so instances are made within com.velrelix, as AppRequestManager.asType
     * does.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return cloneTyped();
    }

    // Options that are not yet AppRequestOptions are copied into a new instance first
    public AppRequestBuilder<TranscodeType> placeholder(int id) {
        // The return value is stored back into requestOptions rather than dropped, so the builder
        // holds whichever options object the call hands back.
        if (getMutableOptions() instanceof AppRequestOptions){
            this.requestOptions = ((AppRequestOptions) getMutableOptions()).placeholder(id);
        }else {
            // apply copies the existing options into the fresh AppRequestOptions, so earlier
            // settings are kept and only the placeholder is added on top.
            this.requestOptions = (new AppRequestOptions()).apply(this.requestOptions).placeholder(id);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        if (getMutableOptions() instanceof  AppRequestOptions){
            this.requestOptions = ((AppRequestOptions) getMutableOptions()).diskCacheStrategy(strategy);
        }else {
            this.requestOptions = (new AppRequestOptions()).apply(this.requestOptions).diskCacheStrategy(strategy);
        }
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String string) {
        // Calls super.load directly. Calling this.load(string) here would recurse, because
        // load(String) below delegates to this method.
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    public AppRequestBuilder<TranscodeType> cloneTyped() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    public AppRequestBuilder<TranscodeType> fitCenter() {
        if (getMutableOptions() instanceof AppRequestOptions){
            this.requestOptions = ((AppRequestOptions) getMutableOptions()).fitCenterTyped();
        }else {
            // As in placeholder, the current options are copied into a new AppRequestOptions
            // before fitCenterTyped is applied.
            this.requestOptions = new AppRequestOptions().apply(requestOptions).fitCenterTyped();
        }
        return this;
    }

    @Override
    public RequestBuilder<TranscodeType> load(String string) {
        return this.loadString(string);
    }
}
