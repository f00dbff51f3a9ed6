package com.brarivo.android.library.imageloader;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int image = 2131296512;  //显示图片
        public static final int indicator = 2131296518;  //指示器
        public static final int loading = 2131296608;  //图片加载中
        public static final int pager = 2131296685;  //图片ViewPager
    }

    public static final class layout {
        private layout() {}
        public static final int anl_common_picture_item = 2131492920;  //图片Item
        public static final int anl_common_picture_viewer = 2131492921;  //图片查看
    }

    public static final class string {
        private string() {}

        public static final int anl_viewpager_indicator = 2131755056;
        public static final int app_name = 2131755060;  //应用名称
    }
}
