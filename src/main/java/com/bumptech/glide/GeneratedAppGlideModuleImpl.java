// Written by hand: this is the class Glide's annotation processor would generate for the app.
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.glide.request.GlideRequests;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Found by Glide by its name. Its RequestManagerFactory makes Glide.with(...) return GlideRequests.
 * The rest is inherited: the manifest is still parsed for GlideModules (the app's
 * DocumentGlideModule), no module is excluded, and applyOptions and registerComponents do nothing.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    public GeneratedAppGlideModuleImpl(@NonNull final Context context) {
    }

    @Override
    @NonNull
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
