package app.glide.request;

/**
 * Maps each AnimationStyle ordinal to a case number from 1 to 14. The table is filled at class load
 * and sized by values().length, so it stays in step with the enum. Unlisted constants read 0.
 */
public final class TransitionSwitches {
	public static final int[] $SwitchMap$AnimationStyle = new int[AnimationStyle.values().length];

	static {
		$SwitchMap$AnimationStyle[AnimationStyle.ALPHA_IN.ordinal()] = 1;
		$SwitchMap$AnimationStyle[AnimationStyle.ALPHA_OUT.ordinal()] = 2;
		$SwitchMap$AnimationStyle[AnimationStyle.BOUNCE.ordinal()] = 3;
		$SwitchMap$AnimationStyle[AnimationStyle.COLLAPSE_HEIGHT.ordinal()] = 4;
		$SwitchMap$AnimationStyle[AnimationStyle.COLLAPSE_WIDTH.ordinal()] = 5;
		$SwitchMap$AnimationStyle[AnimationStyle.EXPAND_HEIGHT.ordinal()] = 6;
		$SwitchMap$AnimationStyle[AnimationStyle.EXPAND_WIDTH.ordinal()] = 7;
		$SwitchMap$AnimationStyle[AnimationStyle.EXPAND_WIDTH_NO_CONTENT.ordinal()] = 8;
		$SwitchMap$AnimationStyle[AnimationStyle.FROM_SIDE_HORIZONTAL.ordinal()] = 9;
		$SwitchMap$AnimationStyle[AnimationStyle.FROM_SIDE_VERTICAL.ordinal()] = 10;
		$SwitchMap$AnimationStyle[AnimationStyle.TO_THE_BOTTOM.ordinal()] = 11;
		$SwitchMap$AnimationStyle[AnimationStyle.TO_THE_LEFT.ordinal()] = 12;
		$SwitchMap$AnimationStyle[AnimationStyle.TO_THE_RIGHT.ordinal()] = 13;
		$SwitchMap$AnimationStyle[AnimationStyle.TO_THE_TOP.ordinal()] = 14;
	}
}
