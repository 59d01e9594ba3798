/*
 * Builds, once at class initialization, a table that turns each Strings constant listed below into
 * a fixed number from 1 to 82, so other code can branch on a small, stable integer instead of on
 * the constant itself. The array is indexed by each constant's ordinal, and the static block fills
 * it in one pass. Any constant that is not assigned here keeps the default value 0. Because slots
 * are found through ordinal() at run time, reordering the enum moves which slot a constant uses
 * but not the number it maps to.
 */
package app.configurator;

import com.talrerel.quadenix.core.model.enums.application.Strings;

/** Maps each {@link Strings} constant's ordinal to its switch case index. */
public final class StringsSwitchMap {
	/**
	 * Sized from Strings.values().length so that every ordinal has a slot, and Java fills new int
	 * arrays with zeros, so 0 means a constant has no case. For example, if Strings had 85
	 * constants, the three not listed below would read 0.
	 */
	public static final int[] stringsOrdinals = new int[Strings.values().length];
	static {
		// Numbers run consecutively from 1 in the order of these lines, not in ordinal order, and
		// starting at 1 keeps 0 free for unmapped constants. A new constant should take the next
		// unused number, 83, so that no two constants share a case.
		stringsOrdinals[Strings.BAD_VERSION.ordinal()] = 1;
		stringsOrdinals[Strings.CART_EMAIL_CONTACT.ordinal()] = 2;
		stringsOrdinals[Strings.CART_EMAIL_CONFIG_HEADER.ordinal()] = 3;
		stringsOrdinals[Strings.CART_EMAIL_COURTESY.ordinal()] = 4;
		stringsOrdinals[Strings.CART_EMAIL_GENERIC_TEXT.ordinal()] = 5;
		stringsOrdinals[Strings.CART_EMAIL_INTRODUCTION.ordinal()] = 6;
		stringsOrdinals[Strings.CART_EMAIL_INTRODUCTION_BIS.ordinal()] = 7;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_TITLE.ordinal()] = 8;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_DEPTH.ordinal()] = 9;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT
				.ordinal()] = 10;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_HEIGHT.ordinal()] = 11;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_UNITS.ordinal()] = 12;
		stringsOrdinals[Strings.CART_EMAIL_PARAMETRIC_WIDTH.ordinal()] = 13;
		stringsOrdinals[Strings.CART_EMAIL_PRICE_INDICATIVE.ordinal()] = 14;
		stringsOrdinals[Strings.CART_EMAIL_PRICE_TOTAL.ordinal()] = 15;
		stringsOrdinals[Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES
				.ordinal()] = 16;
		stringsOrdinals[Strings.CART_EMAIL_QUANTITY.ordinal()] = 17;
		stringsOrdinals[Strings.CART_EMAIL_SUBJECT.ordinal()] = 18;
		stringsOrdinals[Strings.CATALOG_DEFAULT_DIMENSION_X.ordinal()] = 19;
		stringsOrdinals[Strings.CATALOG_DEFAULT_DIMENSION_Y.ordinal()] = 20;
		stringsOrdinals[Strings.CATALOG_DEFAULT_DIMENSION_Z.ordinal()] = 21;
		stringsOrdinals[Strings.COLON.ordinal()] = 22;
		stringsOrdinals[Strings.CONFIGURATOR_BANNER_CATEGORIES_WITH_CHOOSER
				.ordinal()] = 23;
		stringsOrdinals[Strings.CONFIGURATOR_BANNER_CHOOSER_TITLE.ordinal()] = 24;
		stringsOrdinals[Strings.CONFIGURATOR_BANNER_ACCESSORY_CHOOSER_TITLE
				.ordinal()] = 25;
		stringsOrdinals[Strings.CONFIGURATOR_BANNER_PRODUCT_CHOOSER_TITLE
				.ordinal()] = 26;
		stringsOrdinals[Strings.CONFIGURATOR_N_PRODUCTS.ordinal()] = 27;
		stringsOrdinals[Strings.CONFIGURATOR_SELECTION_MULTIPLE.ordinal()] = 28;
		// Each number is a literal, so moving these lines changes nothing, and the lines need not
		// follow alphabetical order: CURRENCY_DEFAULT comes before CREDENTIALS_AUTOLOG here. Only
		// editing a number changes the mapping.
		stringsOrdinals[Strings.CURRENCY_DEFAULT.ordinal()] = 29;
		stringsOrdinals[Strings.CREDENTIALS_AUTOLOG.ordinal()] = 30;
		stringsOrdinals[Strings.ERROR_CAPTURE_CREATION.ordinal()] = 31;
		stringsOrdinals[Strings.ERROR_GENERIC.ordinal()] = 32;
		stringsOrdinals[Strings.ERROR_MASK_CREATION.ordinal()] = 33;
		stringsOrdinals[Strings.ERROR_NO_MARKER.ordinal()] = 34;
		stringsOrdinals[Strings.ERROR_NO_MODEL.ordinal()] = 35;
		stringsOrdinals[Strings.ERROR_ON_ACCESSORY.ordinal()] = 36;
		stringsOrdinals[Strings.ERROR_ON_ACCESSORY_NO_ROOM.ordinal()] = 37;
		stringsOrdinals[Strings.ERROR_ON_ELEMENT.ordinal()] = 38;
		stringsOrdinals[Strings.ERROR_ON_ELEMENT_DOWNLOAD.ordinal()] = 39;
		stringsOrdinals[Strings.ERROR_ON_ELEMENT_NOT_ENOUGH_SPACE
				.ordinal()] = 40;
		stringsOrdinals[Strings.ERROR_ON_MODEL.ordinal()] = 41;
		stringsOrdinals[Strings.ERROR_ON_MODEL_DOWNLOAD.ordinal()] = 42;
		stringsOrdinals[Strings.ERROR_ON_MODEL_NOT_ENOUGH_SPACE.ordinal()] = 43;
		stringsOrdinals[Strings.ERROR_ON_MODEL_NO_ROOM.ordinal()] = 44;
		// If the same constant were assigned twice, the later line would overwrite the earlier
		// one. If two constants were given the same number, both would land in the same case.
		stringsOrdinals[Strings.ERROR_ON_MODEL_REMOVE.ordinal()] = 45;
		stringsOrdinals[Strings.ERROR_PROJECT_INVALID.ordinal()] = 46;
		stringsOrdinals[Strings.ERROR_PROJECT_DELETED.ordinal()] = 47;
		stringsOrdinals[Strings.ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE
				.ordinal()] = 48;
		stringsOrdinals[Strings.ERROR_PROJECT_VERSION_UNREADABLE.ordinal()] = 49;
		stringsOrdinals[Strings.ERROR_SCREENSHOT_CREATION.ordinal()] = 50;
		stringsOrdinals[Strings.ERROR_WEB_LINK_MISSING.ordinal()] = 51;
		stringsOrdinals[Strings.ERROR_WHITE_PAGE_DETECTION.ordinal()] = 52;
		stringsOrdinals[Strings.ERROR_WHITE_PAGE_DETECTION_AMBIGUOUS
				.ordinal()] = 53;
		// The kilogram and pound variants each get their own number, so code that reads this table
		// can tell the two units apart.
		stringsOrdinals[Strings.FURNITURE_MAX_LOAD_TITLE_KG.ordinal()] = 54;
		stringsOrdinals[Strings.FURNITURE_MAX_LOAD_TITLE_LB.ordinal()] = 55;
		stringsOrdinals[Strings.FURNITURE_WEIGHT_UNIT_KG.ordinal()] = 56;
		stringsOrdinals[Strings.FURNITURE_WEIGHT_UNIT_LB.ordinal()] = 57;
		stringsOrdinals[Strings.LANGUAGE_CODE.ordinal()] = 58;
		stringsOrdinals[Strings.NO_POI_TTLE.ordinal()] = 59;
		stringsOrdinals[Strings.NO_POI_DESCRIPTION.ordinal()] = 60;
		stringsOrdinals[Strings.PART_CHOOSER_ACCESSORY_TITLE.ordinal()] = 61;
		stringsOrdinals[Strings.PART_CHOOSER_DEFAULT_CATEGORY.ordinal()] = 62;
		stringsOrdinals[Strings.PART_CHOOSER_THEME_TITLE.ordinal()] = 63;
		stringsOrdinals[Strings.PROJECT_DEFAULT_NAME.ordinal()] = 64;
		stringsOrdinals[Strings.RECAP_ACCESSORY_HEADER.ordinal()] = 65;
		stringsOrdinals[Strings.RECAP_BASE_PRICE.ordinal()] = 66;
		stringsOrdinals[Strings.RECAP_REFERENCE.ordinal()] = 67;
		stringsOrdinals[Strings.RECAP_ON.ordinal()] = 68;
		stringsOrdinals[Strings.RECAP_SHORT_REFERENCE.ordinal()] = 69;
		stringsOrdinals[Strings.RECAP_OPAQUE.ordinal()] = 70;
		stringsOrdinals[Strings.RECAP_ROTATED.ordinal()] = 71;
		stringsOrdinals[Strings.RECAP_SHADE_HEADER.ordinal()] = 72;
		stringsOrdinals[Strings.RECAP_ASSEMBLY_THEME_HEADER.ordinal()] = 73;
		stringsOrdinals[Strings.RECAP_THEME_HEADER.ordinal()] = 74;
		stringsOrdinals[Strings.SCREENSHOT_OVERLAY.ordinal()] = 75;
		stringsOrdinals[Strings.SCREENSHOT_PROJECT_CUSTOMER.ordinal()] = 76;
		stringsOrdinals[Strings.SCREENSHOT_PROJECT_LOGIN.ordinal()] = 77;
		stringsOrdinals[Strings.SCREENSHOTATOR_EMPTY_G3DJ.ordinal()] = 78;
		stringsOrdinals[Strings.SCREENSHOTATOR_EMPTY_I3DB.ordinal()] = 79;
		stringsOrdinals[Strings.SEARCH_ITEM_ALL.ordinal()] = 80;
		stringsOrdinals[Strings.SEARCH_STRING_LABEL.ordinal()] = 81;
		// This is the highest number, so every value in the table lies between 0 and 82. Lookups
		// with a real constant's ordinal always stay inside the array's bounds.
		stringsOrdinals[Strings.SENTENCE_ECOTAX.ordinal()] = 82;
	}
}
