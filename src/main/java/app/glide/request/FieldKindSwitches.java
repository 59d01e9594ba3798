/*
 * Builds three separate ordinal-to-case tables over the same AccountForm.FieldKind enum, each
 * marking its own subset of constants.
 */
package app.glide.request;

public final class FieldKindSwitches {
    /**
     * NAME, CUSTOMER and LOGIN read 1, 2 and 3.
     */
    public static final int[] $SwitchMap$AccountForm$FieldKind = new int[AccountForm.FieldKind.values().length];
    public static final int[] $SwitchMap$AccountForm$FieldKind$;
    public static final int[] $SwitchMap$AccountForm$FieldKind$$;

    static {
        $SwitchMap$AccountForm$FieldKind[AccountForm.FieldKind.NAME.ordinal()] = 1;
        $SwitchMap$AccountForm$FieldKind[AccountForm.FieldKind.CUSTOMER.ordinal()] = 2;
        $SwitchMap$AccountForm$FieldKind[AccountForm.FieldKind.LOGIN.ordinal()] = 3;
        // Marks only NAME, as 1; CUSTOMER and LOGIN read 0 here.
        $SwitchMap$AccountForm$FieldKind$ = new int[AccountForm.FieldKind.values().length];
        $SwitchMap$AccountForm$FieldKind$[AccountForm.FieldKind.NAME.ordinal()] = 1;
        // Leaves NAME at 0 and numbers CUSTOMER 1 and LOGIN 2, so one constant can carry a
        // different number in each table.
        $SwitchMap$AccountForm$FieldKind$$ = new int[AccountForm.FieldKind.values().length];
        $SwitchMap$AccountForm$FieldKind$$[AccountForm.FieldKind.CUSTOMER.ordinal()] = 1;
        $SwitchMap$AccountForm$FieldKind$$[AccountForm.FieldKind.LOGIN.ordinal()] = 2;
    }
}
