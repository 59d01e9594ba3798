package app.glide.request;

import com.bumptech.glide.request.RequestOptions;

/** The RequestOptions of the app's generated Glide API: GlideRequests keeps its options as these. */
public final class GlideOptions extends RequestOptions {
}
