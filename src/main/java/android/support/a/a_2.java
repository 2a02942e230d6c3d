/*
 * Holds int constants grouped in two nested classes. Class b pairs two int arrays with index
 * constants: each FontFamily_* value is a position in FontFamily and each FontFamilyFont_* value
 * is a position in FontFamilyFont, so code reads an entry as array[index]. Class a_3 holds
 * standalone int values and no arrays. Every member is static final, so nothing here holds state.
 */
package android.support.a;

public final class a_2 {
    /**
     * Each index constant must stay below the length of its array, which is six for both arrays
     * here. Reordering an array without updating its constants makes them point at the wrong
     * entries.
     */
    public static final class b {
        public static final int[] FontFamily = new int[]{2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251};
        /**
         * The android_* indices are declared out of numeric order. android_font = 0 picks the
         * first FontFamilyFont entry, android_fontWeight = 1 the second and android_fontStyle = 2
         * the third.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903244, 2130903252, 2130903253};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * The FontFamily_* indices run 0 to 5 in declaration order and cover all six FontFamily
         * entries.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }

    public static final class a_3 {
        public static final int action_container = 2131230739;
        public static final int action_divider = 2131230741;
        public static final int action_image = 2131230742;
        public static final int action_text = 2131230748;
        public static final int actions = 2131230749;
        public static final int async = 2131230760;
        public static final int blocking = 2131230768;
        public static final int chronometer = 2131230797;
        public static final int forever = 2131230872;
        public static final int icon = 2131230886;
        public static final int icon_group = 2131230888;
        public static final int info = 2131230895;
        public static final int italic = 2131230898;
        public static final int line1 = 2131230904;
        public static final int line3 = 2131230905;
        public static final int normal = 2131230942;
        public static final int notification_background = 2131230943;
        public static final int notification_main_column = 2131230944;
        public static final int notification_main_column_container = 2131230945;
        public static final int right_icon = 2131230980;
        public static final int right_side = 2131230981;
        public static final int tag_transition_group = 2131231040;
        public static final int text = 2131231041;
        public static final int text2 = 2131231042;
        public static final int time = 2131231050;
        public static final int title = 2131231051;
    }
}
