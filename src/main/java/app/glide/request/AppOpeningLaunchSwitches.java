/*
 * Maps OpeningSource and Destination ordinals to case numbers in two tables filled when the class
 * loads.
 */
package app.glide.request;

import com.talrerel.quadenix.android.util.AppOpeningManager;

public final class AppOpeningLaunchSwitches {
    /**
     * APP_START reads 1 and DEEP_LINK reads 2; any other source reads 0.
     */
    public static final int[] $SwitchMap$AppOpeningManager$OpeningSource = new int[AppOpeningManager.OpeningSource.values().length];
    public static final int[] $SwitchMap$AppOpeningManager$Destination;

    static {
        $SwitchMap$AppOpeningManager$OpeningSource[AppOpeningManager.OpeningSource.APP_START.ordinal()] = 1;
        $SwitchMap$AppOpeningManager$OpeningSource[AppOpeningManager.OpeningSource.DEEP_LINK.ordinal()] = 2;
        // Created inside the static block because the field is a blank final; in this table
        // DEEP_LINK_WITH_PERMISSION is 2 and DEEP_LINK_NO_PERMISSION is 3.
        $SwitchMap$AppOpeningManager$Destination = new int[AppOpeningManager.Destination.values().length];
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.CONFIGURATOR.ordinal()] = 1;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.DEEP_LINK_WITH_PERMISSION.ordinal()] = 2;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.DEEP_LINK_NO_PERMISSION.ordinal()] = 3;
        $SwitchMap$AppOpeningManager$Destination[AppOpeningManager.Destination.HOME.ordinal()] = 4;
    }
}
