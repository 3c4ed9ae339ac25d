package com.renvedex.erp.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f04001b;
        public static int om_brand_vector = 0x7f040029;
        public static int splash_logo = 0x7f04002a;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int setup_message = 0x7f080060;
        public static int setup_title = 0x7f080061;
        public static int reverse = 0x7f080062;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RenveDex = 0x7f09000a;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {
        }
    }
}
