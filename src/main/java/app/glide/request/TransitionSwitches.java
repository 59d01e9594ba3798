package app.glide.request;

/**
 * Maps each AnimationType ordinal to a case number from 1 to 14. The table is filled at class load
 * and sized by values().length, so it stays in step with the enum. Unlisted constants read 0.
 */
public final class TransitionSwitches {
	public static final int[] $SwitchMap$AnimationType = new int[AnimationType.values().length];

	static {
		$SwitchMap$AnimationType[AnimationType.ALPHA_IN.ordinal()] = 1;
		$SwitchMap$AnimationType[AnimationType.ALPHA_OUT.ordinal()] = 2;
		$SwitchMap$AnimationType[AnimationType.BOUNCE.ordinal()] = 3;
		$SwitchMap$AnimationType[AnimationType.COLLAPSE_HEIGHT.ordinal()] = 4;
		$SwitchMap$AnimationType[AnimationType.COLLAPSE_WIDTH.ordinal()] = 5;
		$SwitchMap$AnimationType[AnimationType.EXPAND_HEIGHT.ordinal()] = 6;
		$SwitchMap$AnimationType[AnimationType.EXPAND_WIDTH.ordinal()] = 7;
		$SwitchMap$AnimationType[AnimationType.EXPAND_WIDTH_NO_CONTENT.ordinal()] = 8;
		$SwitchMap$AnimationType[AnimationType.FROM_SIDE_HORIZONTAL.ordinal()] = 9;
		$SwitchMap$AnimationType[AnimationType.FROM_SIDE_VERTICAL.ordinal()] = 10;
		$SwitchMap$AnimationType[AnimationType.TO_THE_BOTTOM.ordinal()] = 11;
		$SwitchMap$AnimationType[AnimationType.TO_THE_LEFT.ordinal()] = 12;
		$SwitchMap$AnimationType[AnimationType.TO_THE_RIGHT.ordinal()] = 13;
		$SwitchMap$AnimationType[AnimationType.TO_THE_TOP.ordinal()] = 14;
	}
}
