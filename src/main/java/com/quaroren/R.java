package com.quaroren;

public final class R {
    public static final class attr {
        public static final int layoutManager = 2130968893;
        public static final int reverseLayout = 2130969037;
        public static final int spanCount = 2130969092;
        public static final int stackFromEnd = 2130969099;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165455;
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131296989;
    }
    public static final class string {
        public static final int app_name = 2131755145;
    }
    public static final class styleable {
        public static final int[] RecyclerView = { 16842948, 16842993, 2130968893, 2130969037, 2130969092, 2130969099 };
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
