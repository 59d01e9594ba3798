package app.glide.request;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;

public class GlideRequests extends f.d.a.m {

    public GlideRequests(@NonNull final f.d.a.c glide,
                         @NonNull final f.d.a.s.h lifecycle,
                         @NonNull final f.d.a.s.m requestManagerTreeNode,
                         @NonNull final Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l a(@NonNull final Class resourceClass) {
        // Every request built here is a GlideRequest, which is what the casts in this class rely
        // on.
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l d() {
        return (GlideRequest) super.d();
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l e() {
        return (GlideRequest) super.e();
    }

    @Override
    public void a(@NonNull final f.d.a.v.f_2 requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.a(requestOptions);
        } else {
            // Options that are not GlideOptions go into a new GlideOptions through a(...) before
            // being passed on.
            super.a(new GlideOptions().a(requestOptions));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l a(@Nullable final String string) {
        // These loads start from e(). The cast relies on e() returning a GlideRequest.
        return (GlideRequest) e().a(string);
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l a(@Nullable final Uri uri) {
        return (GlideRequest) e().a(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l a(@Nullable final File file) {
        return (GlideRequest) e().a(file);
    }

    @Override
    @CheckResult
    @NonNull
    public f.d.a.l a(@DrawableRes @Nullable @RawRes final Integer integer) {
        return (GlideRequest) e().a(integer);
    }
}
