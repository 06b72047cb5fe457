/*
 * Holds Android-style integer resource identifiers as public static final int fields, grouped into
 * nested classes by kind: color, dimen, drawable, string and style. The outer class and every
 * nested class have a private constructor, so none is ever instantiated and fields are read
 * statically, as in AppResources.string.app_name. Most fields are set inline and are compile-time
 * constants. A few in drawable and string are blank finals assigned in a static block instead, so
 * they are not constant expressions.
 */
package com.belvomex.capture;

public final class AppResources {

    private AppResources() {
    }

    public static final class color {

        public static final int socketBlue = 2131034860;
        public static final int transparent = 2131034869;
        public static final int white = 2131034870;

        private color() {
        }
    }

    public static final class dimen {

        public static final int activity_horizontal_margin = 2131099729;
        public static final int activity_vertical_margin = 2131099730;
        public static final int bottom_sheet_peek_height = 2131099732;

        private dimen() {
        }
    }

    public static final class drawable {
        /**
         * Blank final set in the static block below. Unlike the inline fields, its value is not a
         * compile-time constant, so it cannot be a switch case label, and reading it triggers this
         * class's initialization.
         */
        public static final int circle_small;

        public static final int ic_content_paste_black_24dp = 2131165351;
        public static final int ic_bluetooth_searching_24dp;

        static {

            // Each blank final must be assigned exactly once here, or the class does not compile.
            circle_small = 2131165314;

            ic_bluetooth_searching_24dp = 2131165342;
        }

        private drawable() {
        }
    }

    public static final class string {

        public static final int abc_continue = 2131820552;

        /**
         * This and the other blank finals in this class get their values in the static block at
         * the end, not inline.
         */
        public static final int abc_natural_pairing_notification_error_text;

        public static final int abc_natural_pairing_notification_title;

        public static final int abc_natural_pairing_notification_unnamed_device;

        public static final int app_name = 2131820576;

        public static final int bdarequired_dialog_cancel = 2131820578;

        public static final int bdarequired_dialog_message = 2131820579;

        public static final int bdarequired_dialog_title = 2131820580;

        public static final int bdawiz_complete_setup_dialog_message = 2131820581;

        public static final int bdawiz_copy_from_settings_instructions = 2131820582;

        public static final int bdawiz_find_your_bluetooth_address = 2131820583;

        public static final int bdawiz_go_to_settings_button = 2131820584;

        public static final int bdawiz_not_a_valid_bluetooth_address = 2131820585;

        public static final int bdawiz_nothing_to_paste = 2131820586;

        public static final int bdawiz_resume_pairing_dialog_message = 2131820587;

        public static final int bdawiz_resume_pairing_dialog_title = 2131820588;

        public static final int bdawiz_unable_to_finish_pairing = 2131820589;

        public static final int bluetooth_address = 2131820590;

        public static final int bluetooth_address_hint = 2131820591;

        public static final int bluetooth_permission;

        public static final int finish = 2131820635;

        public static final int i_have_my_bluetooth_address = 2131820642;

        public static final int save = 2131820759;

        public static final int service_notification_message;

        private string() {
        }

        static {
            // Assignments here make these fields runtime constants rather than compile-time ones,
            // so code in other classes reads them through this class instead of copying the
            // numbers in.
            abc_natural_pairing_notification_error_text = 2131820562;
            abc_natural_pairing_notification_title = 2131820563;
            abc_natural_pairing_notification_unnamed_device = 2131820564;
            bluetooth_permission = 2131820592;
            service_notification_message = 2131820765;
        }

    }

    public static final class style {
        public static final int DialogActivity = 2131886366;
        private style() {
        }
    }
}
