package com.galtebex.victronconnect;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_battery_sad = 0x7f08009d;
        public static int ic_launcher = 0x7f0800a7;
        public static int ic_refresh = 0x7f0800af;
        public static int preview_large = 0x7f0800f9;
        public static int splash = 0x7f0800fa;
        public static int victron_logo = 0x7f0800fe;
        public static int victronconnect_logo = 0x7f0800ff;
        public static int widget_bg = 0x7f080100;
        public static int blue_rounded_bar = 0x7f080079;
    }
    public static final class layout {
        private layout() {}
        public static int activity_widget_config = 0x7f0c001c;
        public static int data_item = 0x7f0c0020;
        public static int list_item_device = 0x7f0c0032;
        public static int widget_layout = 0x7f0c0079;
    }
    public static final class id {
        private id() {}
        public static int col_1 = 0x7f090072;
        public static int col_2 = 0x7f090073;
        public static int col_3 = 0x7f090074;
        public static int custom_name = 0x7f090082;
        public static int device_list = 0x7f090090;
        public static int device_name = 0x7f090091;
        public static int fab_refresh = 0x7f0900b0;
        public static int grid_container = 0x7f0900c6;
        public static int label = 0x7f0900df;
        public static int label1 = 0x7f0900e0;
        public static int label2 = 0x7f0900e1;
        public static int label3 = 0x7f0900e2;
        public static int label4 = 0x7f0900e3;
        public static int label5 = 0x7f0900e4;
        public static int label6 = 0x7f0900e5;
        public static int last_update = 0x7f0900e7;
        public static int refresh_area = 0x7f090164;
        public static int refresh_icon = 0x7f090165;
        public static int tv_empty = 0x7f0901d6;
        public static int value = 0x7f0901dc;
        public static int value1 = 0x7f0901dd;
        public static int value2 = 0x7f0901de;
        public static int value3 = 0x7f0901df;
        public static int value4 = 0x7f0901e0;
        public static int value5 = 0x7f0901e1;
        public static int value6 = 0x7f0901e2;
        public static int widget_layout = 0x7f0901ec;
    }
    public static final class array {
        private array() {}
        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030002;
        public static int qt_libs = 0x7f030003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }
    public static final class string {
        private string() {}
        public static int bundle_local_qt_libs = 0x7f100023;
        public static int fatal_error_msg = 0x7f10004b;
        public static int static_init_classes = 0x7f1000be;
        public static int system_libs_prefix = 0x7f1000c0;
        public static int unsupported_android_version = 0x7f040004;
        public static int use_local_qt_libs = 0x7f1000c1;
    }
    public static final class style {
        private style() {}
        public static int Theme_Base = 0x7f110226;
        public static int Theme_VictronConnectTheme = 0x7f110277;
        public static int Theme_VictronConnectWidgetTheme = 0x7f110278;
    }
    public static final class xml {
        private xml() {}
        public static int car_desc = 0x7f130000;
        public static int device_filter = 0x7f130001;
        public static int fileprovider = 0x7f130002;
        public static int network_security_config = 0x7f130004;
        public static int qtprovider_paths = 0x7f130005;
        public static int victron_connect_widget_provider_info = 0x7f130006;
    }
}
