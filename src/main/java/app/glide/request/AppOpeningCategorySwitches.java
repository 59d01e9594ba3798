/*
 * Holds a lookup table from each AppOpeningManager.OpeningType ordinal to a switch case number,
 * filled once when the class loads.
 */
package app.glide.request;

import com.talrerel.quadenix.android.util.AppOpeningManager;

public final class AppOpeningCategorySwitches {
    /**
     * Sized by values().length so every ordinal has a slot; CATEGORY_OPENING through
     * NOT_RECOGNIZED read 1 to 5, and a constant not listed reads 0.
     */
    public static final int[] $SwitchMap$AppOpeningManager$OpeningType = new int[AppOpeningManager.OpeningType.values().length];

    static {
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.CATEGORY_OPENING.ordinal()] = 1;
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.DATASHEET_OPENING.ordinal()] = 2;
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.FURNITURE_OPENING.ordinal()] = 3;
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.HOME_OPENING.ordinal()] = 4;
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.NOT_RECOGNIZED.ordinal()] = 5;
    }
}
