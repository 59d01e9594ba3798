package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cache.theme.BaseCache;
import app.core.database.Database;
import app.database.query.ColumnValues;
import app.database.query.QueryCursor;
import app.database.query.TableValues;

import com.bumptech.glide.request.RequestOptions;
import com.talrerel.quadenix.android.optimumambiance.R;
import com.talrerel.quadenix.android.util.views.FragmentViewContent;
import com.talrerel.quadenix.core.images.ImageScaleType;

import sdk.strings.CustomStrings;
import sdk.strings.StringsHolder;

/**
 * The app's string lookup, the custom strings hook before the resources, the activities' theme hook,
 * its file name helper and the filling of the catalogue's search tables.
 */
public final class AppHelpers {
    private AppHelpers() {
    }

    /** The text of a string resource: the custom strings' one when they have it. */
    public static String text(Context context, @StringRes int resId) {
        CustomStrings customStrings = StringsHolder.INSTANCE.getCustomStrings();
        String text = customStrings != null ? customStrings.text(resId) : null;
        return text != null ? text : context.getString(resId);
    }

    /** The text of a string resource, as a format filled with the arguments. */
    public static String text(Context context, @StringRes int resId, Object... args) {
        String text = text(context, resId);
        return args.length == 0 ? text : String.format(text, args);
    }

    /** The text of a string resource, in a fragment's context. */
    public static String text(Fragment fragment, @StringRes int resId, Object... args) {
        return text(fragment.requireContext(), resId, args);
    }

    /** The text of a string resource, in the context of a fragment's views. */
    public static String text(FragmentViewContent views, @StringRes int resId) {
        return text(views.getContext(), resId);
    }

    /** Before the activity is created: shows it over the previous screen, as a dialog, when translucent. */
    public static void applyTheme(Activity activity, boolean translucent) {
        if (translucent) {
            activity.setTheme(R.style.AppTheme_Translucent);
        }
    }

    /** Before the activity is created: an activity shown as a full screen. */
    public static void applyTheme(Activity activity) {
        applyTheme(activity, false);
    }

    /** A text the app shows as it is. */
    public static String asShown(String text) {
        return text;
    }

    /** Glide's options that show a photo with this scale type. */
    public static RequestOptions glideOptions(ImageScaleType scaleType) {
        return scaleType == ImageScaleType.CENTER_CROP ? new RequestOptions().centerCrop() : new RequestOptions().fitCenter();
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String safeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * Fills a search table with one row per value of a source table's "|"-separated column: the
     * source row's _id and the value, in a column of the same name.
     */
    public static void fillSearchTable(BaseCache cache, String sourceTable, String searchTable, String column) {
        Database database = cache.database();
        database.delete(searchTable, null);
        List<ColumnValues> rows = new ArrayList<>();
        try (QueryCursor cursor = database.query("SELECT _id, " + column + " FROM " + sourceTable,
                QueryCursor.ColumnType.LONG, QueryCursor.ColumnType.STRING)) {
            while (cursor.moveToNext()) {
                String values = cursor.getString(1);
                if (values == null) continue;
                for (String value : values.split("\\|")) {
                    if (value.isEmpty()) continue;
                    ColumnValues row = new ColumnValues();
                    row.put("_id", cursor.getLong(0));
                    row.put(column, value);
                    rows.add(row);
                }
            }
        }
        database.insertAll(new ArrayList<>(Collections.singletonList(new TableValues(searchTable, rows))));
    }
}
