package com.parse;

public final class R {

    public static final class drawable {
        public static final int notification_action_background = 2131231545;
        public static final int notification_bg = 2131231546;
        public static final int notification_bg_low = 2131231547;
        public static final int notification_bg_low_normal = 2131231548;
        public static final int notification_bg_low_pressed = 2131231549;
        public static final int notification_bg_normal = 2131231550;
        public static final int notification_bg_normal_pressed = 2131231551;
        public static final int notification_icon_background = 2131231552;
        public static final int notification_template_icon_bg = 2131231553;
        public static final int notification_template_icon_low_bg = 2131231554;
        public static final int notification_tile_bg = 2131231555;
        public static final int notify_panel_notification_icon_bg = 2131231556;
    }

    public static final class id {
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296278;
        public static final int action_image = 2131296282;
        public static final int action_text = 2131296292;
        public static final int actions = 2131296295;
        public static final int async = 2131296318;
        public static final int blocking = 2131296326;
        public static final int chronometer = 2131296370;
        public static final int forever = 2131296487;
        public static final int icon = 2131296516;
        public static final int icon_group = 2131296517;
        public static final int info = 2131296550;
        public static final int italic = 2131296556;
        public static final int line1 = 2131296583;
        public static final int line3 = 2131296584;
        public static final int normal = 2131296660;
        public static final int notification_background = 2131296662;
        public static final int notification_main_column = 2131296663;
        public static final int notification_main_column_container = 2131296664;
        public static final int right_icon = 2131296773;
        public static final int right_side = 2131296774;
        public static final int tag_transition_group = 2131296865;
        public static final int text = 2131296871;
        public static final int text2 = 2131296872;
        public static final int time = 2131296882;
        public static final int title = 2131296884;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165303;
        public static final int compat_button_inset_vertical_material = 2131165304;
        public static final int compat_button_padding_horizontal_material = 2131165305;
        public static final int compat_button_padding_vertical_material = 2131165306;
        public static final int compat_control_corner_material = 2131165307;
        public static final int notification_action_icon_size = 2131165412;
        public static final int notification_action_text_size = 2131165413;
        public static final int notification_big_circle_margin = 2131165414;
        public static final int notification_content_margin_start = 2131165415;
        public static final int notification_large_icon_height = 2131165416;
        public static final int notification_large_icon_width = 2131165417;
        public static final int notification_main_column_padding_top = 2131165418;
        public static final int notification_media_narrow_margin = 2131165419;
        public static final int notification_right_icon_size = 2131165420;
        public static final int notification_right_side_padding_top = 2131165421;
        public static final int notification_small_icon_background_padding = 2131165422;
        public static final int notification_small_icon_size_as_large = 2131165423;
        public static final int notification_subtext_size = 2131165424;
        public static final int notification_top_pad = 2131165425;
        public static final int notification_top_pad_large_text = 2131165426;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099826;
        public static final int notification_icon_bg_color = 2131099827;
        public static final int ripple_material_light = 2131099858;
        public static final int secondary_text_default_material_light = 2131099864;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361803;
    }

    public static final class layout {
        public static final int notification_action = 2131427510;
        public static final int notification_action_tombstone = 2131427511;
        public static final int notification_template_custom_big = 2131427518;
        public static final int notification_template_icon_group = 2131427519;
        public static final int notification_template_part_chronometer = 2131427523;
        public static final int notification_template_part_time = 2131427524;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131756170;
    }

    public static final class attr {
        public static final int font = 2130968794;
        public static final int fontProviderAuthority = 2130968796;
        public static final int fontProviderCerts = 2130968797;
        public static final int fontProviderFetchStrategy = 2130968798;
        public static final int fontProviderFetchTimeout = 2130968799;
        public static final int fontProviderPackage = 2130968800;
        public static final int fontProviderQuery = 2130968801;
        public static final int fontStyle = 2130968802;
        public static final int fontWeight = 2130968803;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820881;
        public static final int TextAppearance_Compat_Notification_Info = 2131820882;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820884;
        public static final int TextAppearance_Compat_Notification_Time = 2131820887;
        public static final int TextAppearance_Compat_Notification_Title = 2131820889;
        public static final int Widget_Compat_NotificationActionContainer = 2131821018;
        public static final int Widget_Compat_NotificationActionText = 2131821019;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968796, 2130968797,
                2130968798, 2130968799, 2130968800,
                2130968801};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {16844082, 16844083,
                16844095, 2130968794,
                2130968802, 2130968803};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
