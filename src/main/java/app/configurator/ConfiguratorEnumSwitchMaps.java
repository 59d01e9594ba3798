/*
 * Builds three int tables that turn an AppSettings enum constant into a fixed case number, so a
 * switch can branch on table[constant.ordinal()] rather than on the ordinal itself. Each table has
 * one slot per constant of its enum, sized from values() when this class initializes, and is
 * filled once by the static block. The Flag table is created in its field initializer, which runs
 * before the block because Java runs static initializers in source order. Case numbers start at 1
 * and are unique within each table, so a slot left at the default 0 marks a constant that no case
 * in that table names.
 */
package app.configurator;

import app.settings.AppSettings;

/**
 * Ordinal lookup tables used by switch statements over the settings enums.
 */
public final class ConfiguratorEnumSwitchMaps {
    /**
     * Indexed by Flag ordinal and holding each listed Flag's case number. Unlike the other two
     * tables it is allocated here, at declaration; that still happens before any entry is written,
     * because this initializer comes before the static block in the source.
     */
    public static final int[] $SwitchMap$app$settings$AppSettings$Flag = new int[AppSettings.Flag.values().length];
    /**
     * Declared final with no initializer, so the static block must assign it exactly once before
     * class initialization completes; the assignment below sizes it from
     * AppSettings.Value.values().
     */
    public static final int[] $SwitchMap$app$settings$AppSettings$Value;
    /**
     * Same arrangement as the Value table: final, assigned once in the static block, one slot per
     * Appearance constant.
     */
    public static final int[] $SwitchMap$app$settings$AppSettings$Appearance;

    static {
        // Every entry follows this pattern: the index is the constant's ordinal, read when this
        // class initializes, and the stored value is its case label. For example, if
        // CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT had ordinal 4, slot 4 would get 1, and a switch on
        // the table value at Flag.ordinal() would send that constant to case 1. Because ordinals
        // are read at load time, reordering the enum changes which slot is written but not which
        // case number a constant gets.
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT.ordinal()] = 1;
        // Numbers rise by one per line, from 1 to 72 for Flag. A new entry needs a new, unused
        // number, since reusing one would send two constants to the same case.
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISABLE_CART.ordinal()] = 2;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISABLE_I3DB_VERSION.ordinal()] = 3;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISABLE_POI_MOBILITY.ordinal()] = 4;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_ACCESSORIES_IN_RECAP.ordinal()] = 5;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_ACCESSORIES_BEFORE_SHADES_IN_RECAP.ordinal()] = 6;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_DIMENSIONS_IN_METERS.ordinal()] = 7;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_NON_CONFIGURABLE_SHADES_IN_RECAP.ordinal()] = 8;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_SHADE_CATEGORIES_IN_CHOOSERS.ordinal()] = 9;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_SHADE_FAMILY_IN_CHOOSERS.ordinal()] = 10;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_SHADE_REF_IN_CHOOSERS.ordinal()] = 11;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_CONFIGURATOR_CATALOG_IN_FULLSCREEN.ordinal()] = 12;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.DISPLAY_CONFIGURATOR_CHOOSERS_IN_FULLSCREEN.ordinal()] = 13;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_ADVANCED_SELECTION_EFFECT.ordinal()] = 14;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_ALIGNMENT_FROM_BEHIND.ordinal()] = 15;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_ANTIALIAS.ordinal()] = 16;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_APPLY_EVERYWHERE_SHADE_TOGGLE.ordinal()] = 17;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING.ordinal()] = 18;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_AUTO_HELP_IN_AR.ordinal()] = 19;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_AUTOMATIC_TESTS.ordinal()] = 20;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CACHED_JSON.ordinal()] = 21;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CAMERA_COLLISION.ordinal()] = 22;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CATALOG_OPENING_HINT.ordinal()] = 23;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_ALBUM.ordinal()] = 24;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_BANNER_RECAP.ordinal()] = 25;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_BOTTOM_UI.ordinal()] = 26;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_BOOKMARKS.ordinal()] = 27;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_DATASHEET.ordinal()] = 28;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_DIMENSIONS_ORIENTATIONS.ordinal()] = 29;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_FURNITURE_REPLACE.ordinal()] = 30;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_IN_APP_CONFIG.ordinal()] = 31;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_NAVIGATION.ordinal()] = 32;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_CONFIGURATOR_PRICE_DETAILS_POPUP.ordinal()] = 33;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_DEBUG_DOWNLOAD.ordinal()] = 34;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_DIRECT_SEND.ordinal()] = 35;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_ECOLIX_APIS.ordinal()] = 36;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_FLOOR_LAYOUT_GENERATION.ordinal()] = 37;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_FURNITURE_ADJUSTMENT.ordinal()] = 38;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_INTERNAL_SCREENSHOTS.ordinal()] = 39;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_INTRODUCTIVE_VIDEO.ordinal()] = 40;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_LAST_FURNITURE_DELETION.ordinal()] = 41;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_MAGNETISM.ordinal()] = 42;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_MULTI_SELECTION.ordinal()] = 43;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_POIC_AT_STARTUP.ordinal()] = 44;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_POIC_BUTTON.ordinal()] = 45;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_PROJECT_SAVING_AUTOMATIC.ordinal()] = 46;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_PROJECT_SAVING_PROMPT_SINGLE_PRODUCT.ordinal()] = 47;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_PROJECT_SIMPLIFIED_CREATION.ordinal()] = 48;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_SCENE_SCALE.ordinal()] = 49;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_SELECTION_GRID.ordinal()] = 50;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_SHADE_SPRINGBOARD.ordinal()] = 51;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_SYSTEMATIC_UPDATE_SUGGESTION.ordinal()] = 52;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_STORE_MODE.ordinal()] = 53;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_THEME_BUTTON.ordinal()] = 54;
        // The numbers follow the order of these assignments, not the alphabetical order of the
        // names. ENTER_CONFIG_WITH_LONG_PRESS takes 55 between the two ENABLE_THEME entries, and a
        // switch depends only on the number paired with each constant, not on where the line sits.
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENTER_CONFIG_WITH_LONG_PRESS.ordinal()] = 55;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.ENABLE_THEME_SEARCH.ordinal()] = 56;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_ACCESSORY_SECTIONS.ordinal()] = 57;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_DATASHEET_WEB_LINKS.ordinal()] = 58;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_EMPTY_CATEGORIES.ordinal()] = 59;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_PARTS_TARGETS.ordinal()] = 60;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_PRICE_DETAILS.ordinal()] = 61;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_PRICES.ordinal()] = 62;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_PROJECTS.ordinal()] = 63;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.HIDE_THEME_WITHOUT_PRICE.ordinal()] = 64;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.IGNORE_NON_OVERRIDABLE_ZONE_FOR_PRICE.ordinal()] = 65;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.IS_A_SMARTPHONE.ordinal()] = 66;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.LINK_SHADE_PRICE_TO_FURNITURE_OPTION.ordinal()] = 67;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.NEEDS_3D_TUTORIAL.ordinal()] = 68;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.NEEDS_VUFORIA_DATA.ordinal()] = 69;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.SCREENSHOT_GENERATOR_ENABLED.ordinal()] = 70;
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.SCREENSHOT_GENERATOR_TRANSPARENT_SCREENSHOTS.ordinal()] = 71;
        // Last Flag entry, 72. Any Flag constant not assigned above keeps the default 0, which
        // matches no case label, so a switch on this table sends it to its default branch or skips
        // it.
        $SwitchMap$app$settings$AppSettings$Flag[AppSettings.Flag.SORT_RECAP_ACCESSORIES_LEFT_TO_RIGHT.ordinal()] = 72;
        // Sized from the current Value constants, so the length tracks the enum and every ordinal
        // is a valid index. Numbering restarts at 1 because each table serves its own switch.
        $SwitchMap$app$settings$AppSettings$Value = new int[AppSettings.Value.values().length];
        // Value constants map to 1 through 15 in the order written here, one distinct number each.
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CAMERA_FOV_FACTOR.ordinal()] = 1;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CAMERA_FLOOR_HEIGHT.ordinal()] = 2;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CAMERA_INITIAL_POSITION_FACTOR.ordinal()] = 3;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL.ordinal()] = 4;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CAMERA_INITIAL_VIEW_ANGLE_VERTICAL.ordinal()] = 5;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CONFIGURATOR_SELECTION_EFFECT_SCALE.ordinal()] = 6;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.CONFIGURATOR_TOOLBOX_ANIM_DURATION.ordinal()] = 7;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.DAYS_BEFORE_OUTDATED_CACHE.ordinal()] = 8;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.DAYS_BEFORE_REFRESH_SUGGESTION.ordinal()] = 9;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.DEMO_ROTATION_DELAY.ordinal()] = 10;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.SCREENSHOTATOR_FOV_FACTOR.ordinal()] = 11;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.SCREENSHOTATOR_SIZE_HEIGHT.ordinal()] = 12;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.SCREENSHOTATOR_SIZE_WIDTH.ordinal()] = 13;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL.ordinal()] = 14;
        $SwitchMap$app$settings$AppSettings$Value[AppSettings.Value.SCREENSHOTATOR_VIEW_ANGLE_VERTICAL.ordinal()] = 15;
        // Allocated only after the Flag and Value tables are filled, but the order between the
        // three tables has no effect because they share no slots.
        $SwitchMap$app$settings$AppSettings$Appearance = new int[AppSettings.Appearance.values().length];
        // Appearance entries get their own 1-based numbering, 1 through 10, separate from the Flag
        // and Value numbers.
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.SELECTION.ordinal()] = 1;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_ADD_BACK.ordinal()] = 2;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_ADD_FRONT.ordinal()] = 3;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_SHADE_BACK.ordinal()] = 4;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_SHADE_FRONT.ordinal()] = 5;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_CONFIG_BACK.ordinal()] = 6;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_CONFIG_FRONT.ordinal()] = 7;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_SELECT_BACK.ordinal()] = 8;
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POIC_SELECT_FRONT.ordinal()] = 9;
        // Final entry. Class initialization reads every constant named in this block, so each one
        // must exist in its enum when the class loads; otherwise initialization of this class
        // fails and none of the tables can be used.
        $SwitchMap$app$settings$AppSettings$Appearance[AppSettings.Appearance.POINT_CLOUD.ordinal()] = 10;
    }
}
