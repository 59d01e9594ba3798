/*
 * Makes the request manager hand out GlideRequest builders instead of plain RequestBuilders:
 * as(...) creates them and the other entry points go through it. setRequestOptions makes the
 * stored options a GlideOptions. Each load overload here starts a Drawable request and passes the
 * model on.
 */
package app.glide.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull final Glide glide,
                         @NonNull final Lifecycle lifecycle,
                         @NonNull final RequestManagerTreeNode requestManagerTreeNode,
                         @NonNull final Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull final Class<ResourceType> resourceClass) {
        // Every typed request starts here with this manager and its glide and context.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds because super.asBitmap builds its request through the as(...) override
        // above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    public void setRequestOptions(@NonNull final RequestOptions requestOptions) {
        // GlideOptions instances go to the parent unchanged.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // Options that are not GlideOptions go into a new GlideOptions through apply(...)
            // before being passed on.
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable final String string) {
        // These loads start from asDrawable(), whose GlideRequest keeps its type through load(...).
        return asDrawable().load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable final Uri uri) {
        // A null uri is passed on to the builder as the model.
        return asDrawable().load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable final File file) {
        return asDrawable().load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@DrawableRes @Nullable @RawRes final Integer integer) {
        // integer is a drawable or raw resource id, as its annotations state, and may be null.
        return asDrawable().load(integer);
    }
}
