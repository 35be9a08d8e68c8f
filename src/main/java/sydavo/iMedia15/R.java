package sydavo.iMedia15;

public final class R {
    public static final class attr {
        public static final int buttonSize=0x7f010003;
        public static final int circleCrop=0x7f010002;
        public static final int colorScheme=0x7f010004;
        public static final int imageAspectRatio=0x7f010001;
        public static final int imageAspectRatioAdjust=0x7f010000;
        public static final int scopeUris=0x7f010005;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f080011;
        public static final int common_google_signin_btn_text_dark_default=0x7f080000;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f080001;
        public static final int common_google_signin_btn_text_dark_focused=0x7f080002;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f080003;
        public static final int common_google_signin_btn_text_light=0x7f080012;
        public static final int common_google_signin_btn_text_light_default=0x7f080004;
        public static final int common_google_signin_btn_text_light_disabled=0x7f080005;
        public static final int common_google_signin_btn_text_light_focused=0x7f080006;
        public static final int common_google_signin_btn_text_light_pressed=0x7f080007;
        public static final int common_plus_signin_btn_text_dark=0x7f080013;
        public static final int common_plus_signin_btn_text_dark_default=0x7f080008;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f080009;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f08000a;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f08000b;
        public static final int common_plus_signin_btn_text_light=0x7f080014;
        public static final int common_plus_signin_btn_text_light_default=0x7f08000c;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f08000d;
        public static final int common_plus_signin_btn_text_light_focused=0x7f08000e;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f08000f;
        public static final int white=0x7f080010;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int common_full_open_on_phone=0x7f020001;
        public static final int common_google_signin_btn_icon_dark=0x7f020002;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f020003;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020004;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020005;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020006;
        public static final int common_google_signin_btn_icon_light=0x7f020007;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020008;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020009;
        public static final int common_google_signin_btn_icon_light_normal=0x7f02000a;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f02000b;
        public static final int common_google_signin_btn_text_dark=0x7f02000c;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f02000d;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02000e;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02000f;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f020010;
        public static final int common_google_signin_btn_text_light=0x7f020011;
        public static final int common_google_signin_btn_text_light_disabled=0x7f020012;
        public static final int common_google_signin_btn_text_light_focused=0x7f020013;
        public static final int common_google_signin_btn_text_light_normal=0x7f020014;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020015;
        public static final int common_ic_googleplayservices=0x7f020016;
        public static final int common_plus_signin_btn_icon_dark=0x7f020017;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f020018;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f020019;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f02001a;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f02001b;
        public static final int common_plus_signin_btn_icon_light=0x7f02001c;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f02001d;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f02001e;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f02001f;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f020020;
        public static final int common_plus_signin_btn_text_dark=0x7f020021;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f020022;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f020023;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f020024;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f020025;
        public static final int common_plus_signin_btn_text_light=0x7f020026;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f020027;
        public static final int common_plus_signin_btn_text_light_focused=0x7f020028;
        public static final int common_plus_signin_btn_text_light_normal=0x7f020029;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f02002a;
        public static final int cover=0x7f02002b;
        public static final int home=0x7f02002c;
        public static final int loading=0x7f02002d;
    }
    public static final class id {
        public static final int adjust_height=0x7f0b0000;
        public static final int adjust_width=0x7f0b0001;
        public static final int auto=0x7f0b0006;
        public static final int back=0x7f0b000e;
        public static final int cover=0x7f0b000d;
        public static final int dark=0x7f0b0007;
        public static final int home=0x7f0b000f;
        public static final int icon_only=0x7f0b0003;
        public static final int imageView1=0x7f0b0010;
        public static final int light=0x7f0b0008;
        public static final int none=0x7f0b0002;
        public static final int relativeLayout=0x7f0b0009;
        public static final int standard=0x7f0b0004;
        public static final int swipe_container=0x7f0b000a;
        public static final int swipe_container_cloud=0x7f0b000c;
        public static final int webView=0x7f0b000b;
        public static final int wide=0x7f0b0005;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int activity_pdf=0x7f040001;
        public static final int activity_pupout=0x7f040002;
        public static final int activity_startup=0x7f040003;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
        public static final int notification=0x7f030001;
    }
    public static final class raw {
        public static final int pop=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f06001f;
        public static final int common_google_play_services_api_unavailable_text=0x7f060000;
        public static final int common_google_play_services_enable_button=0x7f060001;
        public static final int common_google_play_services_enable_text=0x7f060002;
        public static final int common_google_play_services_enable_title=0x7f060003;
        public static final int common_google_play_services_install_button=0x7f060004;
        public static final int common_google_play_services_install_text_phone=0x7f060005;
        public static final int common_google_play_services_install_text_tablet=0x7f060006;
        public static final int common_google_play_services_install_title=0x7f060007;
        public static final int common_google_play_services_invalid_account_text=0x7f060008;
        public static final int common_google_play_services_invalid_account_title=0x7f060009;
        public static final int common_google_play_services_network_error_text=0x7f06000a;
        public static final int common_google_play_services_network_error_title=0x7f06000b;
        public static final int common_google_play_services_notification_ticker=0x7f06000c;
        public static final int common_google_play_services_resolution_required_text=0x7f06000d;
        public static final int common_google_play_services_resolution_required_title=0x7f06000e;
        public static final int common_google_play_services_restricted_profile_text=0x7f06000f;
        public static final int common_google_play_services_restricted_profile_title=0x7f060010;
        public static final int common_google_play_services_sign_in_failed_text=0x7f060011;
        public static final int common_google_play_services_sign_in_failed_title=0x7f060012;
        public static final int common_google_play_services_unknown_issue=0x7f060013;
        public static final int common_google_play_services_unsupported_text=0x7f060014;
        public static final int common_google_play_services_unsupported_title=0x7f060015;
        public static final int common_google_play_services_update_button=0x7f060016;
        public static final int common_google_play_services_update_text=0x7f060017;
        public static final int common_google_play_services_update_title=0x7f060018;
        public static final int common_google_play_services_updating_text=0x7f060019;
        public static final int common_google_play_services_updating_title=0x7f06001a;
        public static final int common_google_play_services_wear_update_text=0x7f06001b;
        public static final int common_open_on_phone=0x7f06001c;
        public static final int common_signin_button_text=0x7f06001d;
        public static final int common_signin_button_text_long=0x7f06001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
    public static final class styleable {
        public static final int[] LoadingImageView={
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int LoadingImageView_circleCrop=2;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int[] SignInButton={
            0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int SignInButton_buttonSize=0;
        public static final int SignInButton_colorScheme=1;
        public static final int SignInButton_scopeUris=2;
    }
}
