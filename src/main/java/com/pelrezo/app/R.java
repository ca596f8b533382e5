package com.pelrezo.app;

public final class R {
    private R() {}
    public static final class id { public static int widget_live_wrap = 2131099729, widget_tplus = 2131099733, widget_header = 2131099723, widget_text = 2131099732, widget_image = 2131099724, widget_row = 2131099730, widget_list_empty = 2131099727, widget_list_bg = 2131099726, widget_scrim_top = 2131099731, widget_list = 2131099725, widget_live = 2131099728; private id() {} }
    public static final class xml { public static int file_paths = 2131558400, widget_next_launch_info = 2131558402, widget_small_info = 2131558403, widget_list_info = 2131558401; private xml() {} }
    public static final class layout { public static int widget_list = 2131230729, widget_list_row = 2131230730, widget_ltr = 2131230731, widget_rtl = 2131230732, widget_small_ltr = 2131230733, widget_small_rtl = 2131230734; private layout() {} }
    public static final class font { public static int space_grotesk_semibold = 2131034119, orbitron_bold = 2131034113, rubik_bold = 2131034115, zen_dots = 2131034120, orbitron_semibold = 2131034114, space_grotesk_regular = 2131034118, rubik_regular = 2131034116, rubik_semibold = 2131034117, audiowide = 2131034112; private font() {} }
    public static final class string { public static int widget_small_name = 2131361816, exact_alarm_allow = 2131361801, exact_alarm_text = 2131361803, widget_name = 2131361814, offline_title = 2131361807, offline_retry = 2131361805, reminder_channel_description = 2131361808, widget_small_description = 2131361815, widget_list_description = 2131361812, exact_alarm_title = 2131361804, widget_list_name = 2131361813, widget_description = 2131361811, offline_text = 2131361806, app_name = 2131361793, reminder_channel_name = 2131361809, exact_alarm_later = 2131361802; private string() {} }
    public static final class drawable { public static int ic_notification = 2130968582, widget_preview_big = 2130968597, widget_scrim_top = 2130968601, widget_scrim = 2130968600, widget_bg = 2130968596, widget_preview_small = 2130968599, widget_preview_list = 2130968598; private drawable() {} }
    public static final class style { public static int AppTheme = 2131427328; private style() {} }
    public static final class color { public static int app_background = 2130837506, app_icon_background = 2130837507; private color() {} }
    public static final class mipmap { public static int ic_launcher_foreground = 2131296257, ic_launcher = 2131296256; private mipmap() {} }
}
