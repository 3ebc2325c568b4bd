package com.renrenor.pps;

public final class R {
    public static final class xml {
        public static final int file_provider_paths=0x7f060000;
    }
    public static final class string {
        public static final int action_settings=0x7f050000;
        public static final int add_bookmark_text=0x7f050001;
        public static final int app_name=0x7f050002;
        public static final int back_button=0x7f050003;
        public static final int bluetooth_button=0x7f050004;
        public static final int bookmark_button=0x7f050005;
        public static final int bookmark_cancel_button=0x7f050006;
        public static final int bookmark_list_button=0x7f050007;
        public static final int bookmark_save_button=0x7f050008;
        public static final int bookmark_title_hint=0x7f050009;
        public static final int bookmark_title_text=0x7f05000a;
        public static final int bookmark_url_hint=0x7f05000b;
        public static final int bookmark_url_text=0x7f05000c;
        public static final int bookmarks_text=0x7f05000d;
        public static final int change_credentials_button=0x7f05000e;
        public static final int forward_button=0x7f05000f;
        public static final int hello_world=0x7f050010;
        public static final int login_auto=0x7f050011;
        public static final int login_create_button=0x7f050012;
        public static final int login_email=0x7f050013;
        public static final int login_forgot_button=0x7f050014;
        public static final int login_guest_button=0x7f050015;
        public static final int login_h1=0x7f050016;
        public static final int login_login_button=0x7f050017;
        public static final int login_password=0x7f050018;
        public static final int login_text=0x7f050019;
        public static final int modbus_button=0x7f05001a;
        public static final int qr_scan=0x7f05001b;
        public static final int refresh_button_description=0x7f05001c;
        public static final int send_to=0x7f05001d;
        public static final int set_as_home_page_button=0x7f05001e;
        public static final int sharedPreferences=0x7f05001f;
        public static final int sharedPreferences_Email=0x7f050020;
        public static final int sharedPreferences_Password=0x7f050021;
        public static final int sharedPreferences_autologin=0x7f050022;
        public static final int sharedPreferences_showUrlBar=0x7f050023;
        public static final int title_activity_main=0x7f050024;
        public static final int toggle_url_bar_button=0x7f050025;
        public static final int url_input_text=0x7f050026;
    }
    public static final class menu {
        public static final int nabtowebview=0x7f040000;
        public static final int webview=0x7f040001;
    }
    public static final class layout {
        public static final int addbookmarkdialog=0x7f030000;
        public static final int bookmarkitem=0x7f030001;
        public static final int bookmarks=0x7f030002;
        public static final int login=0x7f030003;
        public static final int nabtowebview=0x7f030004;
        public static final int prelogin=0x7f030005;
        public static final int webview=0x7f030006;
    }
    public static final class id {
        public static final int BleButton=0x7f020000;
        public static final int ModbusButton=0x7f020001;
        public static final int autoCheckBox=0x7f020002;
        public static final int bookmarkTitle=0x7f020003;
        public static final int bookmark_add=0x7f020004;
        public static final int bookmark_list=0x7f020005;
        public static final int bookmarksList=0x7f020006;
        public static final int browser_back=0x7f020007;
        public static final int browser_forward=0x7f020008;
        public static final int cancelButton=0x7f020009;
        public static final int change_credentials=0x7f02000a;
        public static final int createButton=0x7f02000b;
        public static final int emailField=0x7f02000c;
        public static final int forgotButton=0x7f02000d;
        public static final int guestButton=0x7f02000e;
        public static final int linearLayout0=0x7f02000f;
        public static final int linearLayout1=0x7f020010;
        public static final int linearLayout2=0x7f020011;
        public static final int loginButton=0x7f020012;
        public static final int passwordField=0x7f020013;
        public static final int progressBar=0x7f020014;
        public static final int progressIcon=0x7f020015;
        public static final int qr_scan=0x7f020016;
        public static final int refreshButton=0x7f020017;
        public static final int saveButton=0x7f020018;
        public static final int set_as_home_page=0x7f020019;
        public static final int tableLayout1=0x7f02001a;
        public static final int tableRow3=0x7f02001b;
        public static final int tableRow4=0x7f02001c;
        public static final int textView0=0x7f02001d;
        public static final int textView1=0x7f02001e;
        public static final int textView2=0x7f02001f;
        public static final int textView3=0x7f020020;
        public static final int titleInput=0x7f020021;
        public static final int toggle_url_bar=0x7f020022;
        public static final int urlInput=0x7f020023;
        public static final int webview=0x7f020024;
    }
    public static final class drawable {
        public static final int backselector=0x7f010000;
        public static final int forwardselector=0x7f010001;
        public static final int ic_menu_add=0x7f010002;
        public static final int ic_menu_archive=0x7f010003;
        public static final int ic_menu_back=0x7f010004;
        public static final int ic_menu_back_grey=0x7f010005;
        public static final int ic_menu_forward=0x7f010006;
        public static final int ic_menu_forward_grey=0x7f010007;
        public static final int ic_menu_refresh=0x7f010008;
        public static final int icon=0x7f010009;
    }
}
