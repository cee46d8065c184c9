/*
 * Hands out AppRequestBuilder instances for Glide requests and stores its default options as
 * AppRequestOptions. as(Class) delegates to asType, which builds an AppRequestBuilder owned by
 * this manager. The asBitmap, asGif, asDrawable and load overrides cast the superclass results to
 * that builder type. setRequestOptions converts plain RequestOptions by copying them into a new
 * AppRequestOptions.
 */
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

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Stored options are always kept as AppRequestOptions
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // apply copies the given options into the new instance, so no setting is lost in the
            // conversion.
            super.setRequestOptions((new AppRequestOptions()).apply(requestOptions));
        }
    }

    @Override
    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder) super.load(model);
    }

    public <ResourceType> AppRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Passes this manager as the builder's owner. glide and context are the fields inherited
        // from RequestManager.
        return new AppRequestBuilder<>(glide,this, resourceClass, context);
    }

    /**
     * The cast only holds while the superclass creates builders through the overridden as(Class),
     * which returns AppRequestBuilder.
     */
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<GifDrawable> asGif() {
        return (AppRequestBuilder) super.asGif();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        // Raw types let this override return the typed builder from asType for any resource class.
        return this.asType(resourceClass);
    }
}
