package com.rd.pageindicatorview;

public final class R {
    public static final class attr {
        public static final int piv_animationDuration = 2130968978;
        public static final int piv_animationType = 2130968979;
        public static final int piv_autoVisibility = 2130968980;
        public static final int piv_count = 2130968981;
        public static final int piv_dynamicCount = 2130968982;
        public static final int piv_interactiveAnimation = 2130968983;
        public static final int piv_orientation = 2130968984;
        public static final int piv_padding = 2130968985;
        public static final int piv_radius = 2130968986;
        public static final int piv_rtl_mode = 2130968987;
        public static final int piv_scaleFactor = 2130968988;
        public static final int piv_select = 2130968989;
        public static final int piv_selectedColor = 2130968990;
        public static final int piv_strokeWidth = 2130968991;
        public static final int piv_unselectedColor = 2130968992;
        public static final int piv_viewPager = 2130968993;
    }
    public static final class id {
        public static final int auto = 2131296314;
        public static final int color = 2131296457;
        public static final int drop = 2131296718;
        public static final int fill = 2131296790;
        public static final int horizontal = 2131296895;
        public static final int none = 2131297163;
        public static final int off = 2131297189;
        public static final int on = 2131297195;
        public static final int scale = 2131297447;
        public static final int slide = 2131297576;
        public static final int swap = 2131297646;
        public static final int thinWorm = 2131297701;
        public static final int vertical = 2131297830;
        public static final int worm = 2131297878;
    }
    public static final class styleable {
        public static final int[] PageIndicatorView = { 0x7f040192, 0x7f040193, 0x7f040194, 0x7f040195, 0x7f040196, 0x7f040197, 0x7f040198, 0x7f040199, 0x7f04019a, 0x7f04019b, 0x7f04019c, 0x7f04019d, 0x7f04019e, 0x7f04019f, 0x7f0401a0, 0x7f0401a1 };
        public static final int PageIndicatorView_piv_animationDuration = 0;
        public static final int PageIndicatorView_piv_animationType = 1;
        public static final int PageIndicatorView_piv_autoVisibility = 2;
        public static final int PageIndicatorView_piv_count = 3;
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        public static final int PageIndicatorView_piv_interactiveAnimation = 5;
        public static final int PageIndicatorView_piv_orientation = 6;
        public static final int PageIndicatorView_piv_padding = 7;
        public static final int PageIndicatorView_piv_radius = 8;
        public static final int PageIndicatorView_piv_rtl_mode = 9;
        public static final int PageIndicatorView_piv_scaleFactor = 10;
        public static final int PageIndicatorView_piv_select = 11;
        public static final int PageIndicatorView_piv_selectedColor = 12;
        public static final int PageIndicatorView_piv_strokeWidth = 13;
        public static final int PageIndicatorView_piv_unselectedColor = 14;
        public static final int PageIndicatorView_piv_viewPager = 15;
    }
}
