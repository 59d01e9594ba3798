package com.google.android.gms.internal.measurement;

import android.content.Context;

import androidx.annotation.StringRes;

import sdk.strings.CustomStrings;
import sdk.strings.StringsHolder;

/**
 * The app's string lookup, the custom strings hook before the resources, and its file name helper.
 */
public final class zzda {
    private zzda() {
    }

    /** The text of a string resource: the custom strings' one when they have it. */
    public static String a(Context context, @StringRes int resId) {
        CustomStrings customStrings = StringsHolder.INSTANCE.getCustomStrings();
        String text = customStrings != null ? customStrings.text(resId) : null;
        return text != null ? text : context.getString(resId);
    }

    /** The text of a string resource, as a format filled with the arguments. */
    public static String a(Context context, @StringRes int resId, Object[] args) {
        String text = a(context, resId);
        return args.length == 0 ? text : String.format(text, args);
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String g(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}
