package com.velrelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out AppRequestBuilder instances and keeps its default options as
 * AppRequestOptions.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Stored options are always kept as AppRequestOptions
    @Override
    protected void a(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a((new AppRequestOptions()).apply(requestOptions));
        }
    }

    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder) super.a(model);
    }

    /**
     * Built directly rather than through the superclass, so the result is always this app's
     * builder type.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(a,this, resourceClass, b);
    }

    @Override
    public RequestBuilder<Bitmap> f() {
        return this.asBitmap();
    }

    @Override
    public RequestBuilder<GifDrawable> g() {
        return this.asGif();
    }

    @Override
    public RequestBuilder<Drawable> h() {
        return this.asDrawable();
    }

    /**
     * The cast only holds while the superclass creates builders through the overridden a(Class),
     * which returns AppRequestBuilder.
     */
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder) super.f();
    }

    public AppRequestBuilder<GifDrawable> asGif() {
        return (AppRequestBuilder) super.g();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder) super.h();
    }

    @Override
    public RequestBuilder a(Class resourceClass) {
        return this.asType(resourceClass);
    }

    @Override
    public RequestBuilder a(Object model) {
        return this.load(model);
    }
}
