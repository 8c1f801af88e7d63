package melrolor.holepush;

/**
 * Resource ids of the plugin's notification resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int hole_push_action_background = 2131231165;
        public static final int hole_push_action_icon = 2131231166;
        public static final int hole_push_button_background = 2131231167;
        public static final int hole_push_corners_4dp = 2131231168;
        public static final int hole_push_corners_6dp = 2131231169;
        public static final int hole_push_image_placeholder = 2131231170;
        public static final int hole_push_stub_banner = 2131231171;
        public static final int hole_push_stub_thumb = 2131231172;
        public static final int hole_push_tag_background = 2131231173;
    }

    public static final class color {
        private color() {}

        public static final int hole_push_accent_end = 2131099793;
        public static final int hole_push_accent_start = 2131099794;
        public static final int hole_push_placeholder_color = 2131099795;
        public static final int hole_push_text_color = 2131099796;
        public static final int hole_push_title_color = 2131099797;
    }

    public static final class layout {
        private layout() {}

        public static final int hole_push_banner_collapsed = 2131558650;
        public static final int hole_push_banner_expanded = 2131558651;
        public static final int hole_push_thumb_collapsed = 2131558652;
        public static final int hole_push_thumb_expanded = 2131558653;
    }

    public static final class id {
        private id() {}

        public static final int hole_push_button = 2131362176;
        public static final int hole_push_content = 2131362177;
        public static final int hole_push_image = 2131362178;
        public static final int hole_push_tag = 2131362179;
        public static final int hole_push_text = 2131362180;
        public static final int hole_push_title = 2131362181;
    }

    public static final class string {
        private string() {}

        public static final int hole_push_action_description = 2131886348;
        public static final int hole_push_image_description = 2131886349;
    }
}
