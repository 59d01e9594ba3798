package app.glide.request;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import f.d.a.c;
import f.d.a.v.a;
import f.d.a.v.e;

import java.io.File;

/**
 * Every override casts the superclass result to GlideRequest, so chained calls keep this type.
 * Each cast holds only if that result is a GlideRequest; otherwise it throws ClassCastException.
 */
public class GlideRequest<TranscodeType> extends f.d.a.l implements Cloneable {

  public GlideRequest(@NonNull c glide, @NonNull f.d.a.m requestManager, @NonNull Class transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
    return (GlideRequest) super.a(sizeMultiplier);
  }

  @Override
  @CheckResult
  @NonNull
  public a b(boolean b) {
    return (GlideRequest) super.b(b);
  }

  @Override
  @CheckResult
  @NonNull
  public a e() {
    return (GlideRequest) super.e();
  }

  @Override
  @CheckResult
  @NonNull
  public a i() {
    return (GlideRequest) super.i();
  }

  @Override
  @CheckResult
  @NonNull
  public a j() {
    return (GlideRequest) super.j();
  }

  @Override
  @CheckResult
  @NonNull
  public a k() {
    return (GlideRequest) super.k();
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.r.n.k strategy) {
    return (GlideRequest) super.a(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public a b(@DrawableRes int resourceId) {
    return (GlideRequest) super.b(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.i priority) {
    return (GlideRequest) super.a(priority);
  }

  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  @NonNull
  public f.d.a.l b(@Nullable e requestListener) {
    // K is set to null before a(requestListener) runs. Keep this order, or the listener would be
    // handled while K still holds its old value.
    this.K = null;
    a(requestListener);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@DrawableRes int resourceId) {
    return (GlideRequest) super.a(resourceId);
  }

  @Override
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // The cast is unchecked. It holds only while super.clone() returns a GlideRequest.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  @CheckResult
  @NonNull
  public a a(boolean flag) {
    return (GlideRequest) super.a(flag);
  }

  @Override
  @CheckResult
  @NonNull
  public a b() {
    return (GlideRequest) super.b();
  }

  @Override
  @CheckResult
  @NonNull
  public a a(int width, int height) {
    return (GlideRequest) super.a(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l b(float thumbSizeMultiplier) {
    // This returns this instead of the superclass result, so the caller keeps the same instance.
    super.b(thumbSizeMultiplier);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.r.f_2 transformation) {
    return (GlideRequest) super.a(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.r.g option, @NonNull Object value) {
    return (GlideRequest) super.a(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull Class decodeType) {
    return (GlideRequest) super.a(decodeType);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.r.p.d.m strategy) {
    return (GlideRequest) super.a(strategy);
  }

  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@Nullable String str) {
    // This sets J and P directly instead of calling the superclass. A null str is stored as given.
    this.J = str;
    this.P = true;
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a_5(@NonNull a requestOptions) {
    return (GlideRequest) super.a_5(requestOptions);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull a requestOptions) {
    // This calls a_5 and not super.a(a), so both overloads apply request options through one path.
    return (GlideRequest) super.a_5(requestOptions);
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@Nullable e requestListener) {
    super.a(requestListener);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@Nullable Object model) {
    super.a(model);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@Nullable Uri uri) {
    super.a(uri);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@Nullable File file) {
    super.a(file);
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public f.d.a.l a(@DrawableRes @Nullable @RawRes Integer resId) {
    return (GlideRequest<TranscodeType>) super.a(resId);
  }

  @Override
  @CheckResult
  @NonNull
  public a a(@NonNull f.d.a.r.l transitionOptions) {
    // This goes through the two-argument overload with true, not through super.
    return (GlideRequest<TranscodeType>) a(transitionOptions, true);
  }
}
