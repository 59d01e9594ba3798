/*
 * Fills two ordinal-to-case tables at class load, one covering ten ShareType constants and one for
 * ShareOptions.Action.
 */
package app.glide.request;

import app.common.share.ShareType;

public final class FormTypeSwitches {
    /**
     * CART through WEBVIEW_FORM read 1 to 10 in the listed order; for example the slot at
     * MAIL.ordinal() holds 4, and a type not listed reads 0.
     */
    public static final int[] $SwitchMap$ShareType = new int[ShareType.values().length];
    public static final int[] $SwitchMap$ShareOptions$Action;

    static {
        $SwitchMap$ShareType[ShareType.CART.ordinal()] = 1;
        $SwitchMap$ShareType[ShareType.CONNECTOR.ordinal()] = 2;
        $SwitchMap$ShareType[ShareType.FURNITURE_LINK.ordinal()] = 3;
        $SwitchMap$ShareType[ShareType.MAIL.ordinal()] = 4;
        $SwitchMap$ShareType[ShareType.MAIL_WITH_PDF.ordinal()] = 5;
        $SwitchMap$ShareType[ShareType.QUOTE_FORM_WITH_PDF.ordinal()] = 6;
        $SwitchMap$ShareType[ShareType.PRINT.ordinal()] = 7;
        $SwitchMap$ShareType[ShareType.QUOTE_FORM.ordinal()] = 8;
        $SwitchMap$ShareType[ShareType.SPI_FORM.ordinal()] = 9;
        $SwitchMap$ShareType[ShareType.WEBVIEW_FORM.ordinal()] = 10;
        // Only SEND is marked, as 1; every other action reads 0.
        $SwitchMap$ShareOptions$Action = new int[ShareOptions.Action.values().length];
        $SwitchMap$ShareOptions$Action[ShareOptions.Action.SEND.ordinal()] = 1;
    }
}
