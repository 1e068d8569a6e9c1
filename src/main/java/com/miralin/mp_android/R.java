package com.miralin.mp_android;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int prodigy_background=0x7f060003;
        public static final int prodigy_blue=0x7f060000;
        public static final int prodigy_gray=0x7f060001;
        public static final int prodigy_logo_black=0x7f060002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int progress_font_size=0x7f040002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int progress_circle=0x7f020001;
        public static final int progress_circle_bg=0x7f020002;
    }
    public static final class id {
        public static final int action_settings=0x7f090003;
        public static final int downloadProgress=0x7f090002;
        public static final int downloadProgressText=0x7f090001;
        public static final int launcherWebView=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int progress_dialog=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050003;
        public static final int app_name=0x7f050000;
        public static final int header_not_ready_yet=0x7f050004;
        public static final int hello_world=0x7f050002;
        public static final int message_not_ready_yet=0x7f050005;
        public static final int message_progress=0x7f050006;
        public static final int title_activity_main=0x7f050001;
    }
    public static final class style {
        public static final int fileDownloadProgressBar=0x7f070000;
        public static final int fileDownloadProgressBarAnimation=0x7f070001;
    }
}
