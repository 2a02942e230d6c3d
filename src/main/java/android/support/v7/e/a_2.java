/*
 * Holds int constants in two nested classes laid out like a_2 in android.support.a: class b pairs
 * int arrays with index constants naming positions in them, and class a_3 holds standalone int
 * values. Here b has a third array, RecyclerView, beside FontFamily and FontFamilyFont, and a_3
 * holds a different set of values. The FontFamily and FontFamilyFont arrays and their indices
 * repeat the same numbers as that other class, so a change to one does not reach the other. Every
 * member is static final and nothing holds state.
 */
package android.support.v7.e;

public final class a_2 {
    /**
     * An index constant is read as array[index]. For example, FontFamilyFont_font = 3 picks the
     * fourth entry of FontFamilyFont, the first one after the three android_* positions 0, 1 and
     * 2.
     */
    public static final class b {
        public static final int[] FontFamily = new int[]{2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903244, 2130903252, 2130903253};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * The RecyclerView_* indices run from 0 to 10 and together cover all eleven entries of the
         * RecyclerView array, though they are not declared in numeric order.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        /**
         * None of the index constants refers to the array, so declaring the array among them
         * changes nothing. RecyclerView_stackFromEnd = 10 is the last valid position, one below
         * the length of eleven; adding an entry means adding a constant to match.
         */
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243, 2130903286, 2130903401, 2130903433, 2130903440};
        public static final int RecyclerView_stackFromEnd = 10;
    }

    /**
     * Holds only plain int values, with no arrays or indices; their numbers rise in declaration
     * order.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131099743;
        public static final int compat_button_inset_vertical_material = 2131099744;
        public static final int compat_button_padding_horizontal_material = 2131099745;
        public static final int compat_button_padding_vertical_material = 2131099746;
        public static final int compat_control_corner_material = 2131099747;
        public static final int fastscroll_default_thickness = 2131099799;
        public static final int fastscroll_margin = 2131099800;
        public static final int fastscroll_minimum_range = 2131099801;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099809;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099810;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099811;
        public static final int notification_action_icon_size = 2131099814;
        public static final int notification_action_text_size = 2131099815;
        public static final int notification_big_circle_margin = 2131099816;
        public static final int notification_content_margin_start = 2131099817;
        public static final int notification_large_icon_height = 2131099818;
        public static final int notification_large_icon_width = 2131099819;
        public static final int notification_main_column_padding_top = 2131099820;
        public static final int notification_media_narrow_margin = 2131099821;
        public static final int notification_right_icon_size = 2131099822;
        public static final int notification_right_side_padding_top = 2131099823;
        public static final int notification_small_icon_background_padding = 2131099824;
        public static final int notification_small_icon_size_as_large = 2131099825;
        public static final int notification_subtext_size = 2131099826;
        public static final int notification_top_pad = 2131099827;
        public static final int notification_top_pad_large_text = 2131099828;
    }
}
