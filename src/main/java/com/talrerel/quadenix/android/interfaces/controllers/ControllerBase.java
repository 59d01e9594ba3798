package com.talrerel.quadenix.android.interfaces.controllers;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talrerel.quadenix.android.activities.BaseActivity;

import java.io.Serializable;

/**
 * A controller of a screen, kept by the activity's controller registry under its instance key.
 */
public interface ControllerBase {

    /** The key of a controller in the registry. */
    interface ControllerInstanceKey extends Serializable {
        String name();
    }

    /** The controllers' keys, and where each screen shows. */
    enum CatalogVisualization implements ControllerInstanceKey {
        HOME,
        DRAWER,
        FULLSCREEN,
        VISUALIZATION,
        ALBUM,
        BARCODES,
        BOOKMARKS_IN_ACTIVITY,
        BOOKMARKS_IN_DRAWER,
        BOOKMARKS_IN_VISUALIZATION,
        CART_IN_ACTIVITY,
        SENDER_IN_ACTIVITY,
        CATALOG_IN_VISUALIZATION,
        CATALOG_DATASHEET_IN_VISUALIZATION,
        CATALOG_REPLACEMENT_IN_VISUALIZATION,
        COLLECTION_IN_VISUALIZATION,
        MULTI_CATALOG_IN_VISUALIZATION,
        MULTI_CATALOG_DATASHEET_IN_VISUALIZATION,
        MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION,
        DATASHEET_IN_VISUALIZATION,
        DATASHEET_REPLACEMENT_IN_VISUALIZATION,
        PROJECTS_IN_ACTIVITY,
        PROJECTS_IN_DRAWER,
        RECAP_CART,
        RECAP_ONLY,
        RECAP_PROJECT,
        RECAP_SEND,
        CHOOSER_ACCESSORIES,
        CHOOSER_SHADES,
        CHOOSER_THEMES;

        public boolean isInDrawer() {
            return this == DRAWER || name().endsWith("_IN_DRAWER");
        }
    }

    /** The activity the controller works for. */
    BaseActivity context();

    void onSaveInstanceState(Bundle outState);

    void onRetrieveInstanceState(@Nullable Bundle savedState);
}
