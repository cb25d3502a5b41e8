package com.galtebex.victronconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static final int bundled_libs=0x7f010000;
        public static final int load_local_libs=0x7f010001;
        public static final int qt_libs=0x7f010002;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher=0x7f020000;
        public static final int splash=0x7f020001;
        public static final int victron_logo=0x7f020002;
        public static final int victronconnect_logo=0x7f020003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        private string() {}
        public static final int bundle_local_qt_libs=0x7f040000;
        public static final int fatal_error_msg=0x7f040001;
        public static final int static_init_classes=0x7f040002;
        public static final int system_libs_prefix=0x7f040003;
        public static final int unsupported_android_version=0x7f040004;
        public static final int use_local_qt_libs=0x7f040005;
    }
    public static final class style {
        private style() {}
        public static final int Theme_Base=0x7f050000;
        public static final int Theme_VictronConnectTheme=0x7f050001;
    }
    public static final class xml {
        private xml() {}
        public static final int device_filter=0x7f060000;
        public static final int fileprovider=0x7f060001;
    }
}
