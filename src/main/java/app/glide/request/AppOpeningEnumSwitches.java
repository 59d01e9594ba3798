/*
 * Holds two ordinal-to-case tables, one for Destination and one for OpeningType, both filled when
 * the class loads.
 */
package app.glide.request;

import com.talrerel.quadenix.android.util.AppOpeningManager;

public final class AppOpeningEnumSwitches {
    /**
     * CONFIGURATOR reads 1, DEEP_LINK_NO_PERMISSION 2, DEEP_LINK_WITH_PERMISSION 3, HOME 4; the
     * numbers hold only for this table, as AppOpeningLaunchSwitches gives the two deep link
     * destinations the opposite numbers.
     */
    public static final int[] $SwitchMap$AppOpeningManager$Destination = new int[AppOpeningManager.Destination.values().length];
    /**
     * Blank final, assigned once in the static block; only FURNITURE_OPENING is marked, as 1, so
     * every other type reads 0.
     */
    public static final int[] $SwitchMap$AppOpeningManager$OpeningType;

    static {
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.CONFIGURATOR.ordinal()] = 1;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.DEEP_LINK_NO_PERMISSION.ordinal()] = 2;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.DEEP_LINK_WITH_PERMISSION.ordinal()] = 3;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.HOME.ordinal()] = 4;
        $SwitchMap$AppOpeningManager$OpeningType = new int[AppOpeningManager.OpeningType.values().length];
        $SwitchMap$AppOpeningManager$OpeningType[AppOpeningManager.OpeningType.FURNITURE_OPENING.ordinal()] = 1;
    }
}
