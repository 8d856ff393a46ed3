package dk.galratec.emergencycall;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class string {
        public static final int NA=0x7f060000;
        public static final int accuracy=0x7f060001;
        public static final int accuracy_2=0x7f060002;
        public static final int app_name=0x7f060003;
        public static final int button_call_text=0x7f060004;
        public static final int bytes=0x7f060005;
        public static final int callstarted=0x7f060006;
        public static final int close_result=0x7f060007;
        public static final int description=0x7f060008;
        public static final int emei=0x7f060009;
        public static final int error_battery_gotlow=0x7f06000a;
        public static final int error_battery_notstarted=0x7f06000b;
        public static final int error_connection=0x7f06000c;
        public static final int error_position=0x7f06000d;
        public static final int info_close=0x7f06000e;
        public static final int info_description=0x7f06000f;
        public static final int info_editphonenumber=0x7f060010;
        public static final int info_latestcallinfo=0x7f060011;
        public static final int info_privacy=0x7f060012;
        public static final int info_readmore_112=0x7f060013;
        public static final int info_readmore_112_app=0x7f060014;
        public static final int info_version_number=0x7f060015;
        public static final int not_available=0x7f060016;
        public static final int phonenumber=0x7f060017;
        public static final int simsi=0x7f060018;
        public static final int text_activate=0x7f060019;
        public static final int text_activate_close=0x7f06001a;
        public static final int text_calldescription=0x7f06001b;
        public static final int text_closedescription=0x7f06001c;
        public static final int text_infobtn=0x7f06001d;
        public static final int text_maindescription=0x7f06001e;
        public static final int text_phonenumberexample=0x7f06001f;
        public static final int text_typephonenumber=0x7f060020;
    }
    public static final class layout {
        public static final int call=0x7f050000;
        public static final int info=0x7f050001;
        public static final int main=0x7f050002;
        public static final int resultlog=0x7f050003;
    }
    public static final class id {
        public static final int button_0_activate=0x7f040000;
        public static final int button_1_close=0x7f040001;
        public static final int button_call=0x7f040002;
        public static final int button_info=0x7f040003;
        public static final int button_info_close=0x7f040004;
        public static final int button_info_editphonenumber=0x7f040005;
        public static final int button_info_latestcallinfo=0x7f040006;
        public static final int editText_0_phonenumber=0x7f040007;
        public static final int linearLayout_registered=0x7f040008;
        public static final int linearLayout_screen=0x7f040009;
        public static final int linearLayout_screen0=0x7f04000a;
        public static final int linearLayout_screen1=0x7f04000b;
        public static final int relativelayout_bottom=0x7f04000c;
        public static final int relativelayout_top=0x7f04000d;
        public static final int textViewAccuracy_header=0x7f04000e;
        public static final int textViewAccuracy_header2=0x7f04000f;
        public static final int textViewAccuracy_value=0x7f040010;
        public static final int textViewCallStarted_header=0x7f040011;
        public static final int textViewCallStarted_value=0x7f040012;
        public static final int textViewError=0x7f040013;
        public static final int textViewPhone_header=0x7f040014;
        public static final int textViewPhone_value=0x7f040015;
        public static final int textView_0_description=0x7f040016;
        public static final int textView_0_typephonenumber=0x7f040017;
        public static final int textView_1_description=0x7f040018;
        public static final int textView_call_description=0x7f040019;
        public static final int textView_info_112_app_header=0x7f04001a;
        public static final int textView_info_description=0x7f04001b;
        public static final int textView_info_privacy=0x7f04001c;
        public static final int textView_info_version=0x7f04001d;
        public static final int textView_result_description=0x7f04001e;
        public static final int viewFlipperContent=0x7f04001f;
    }
    public static final class drawable {
        public static final int button=0x7f030000;
        public static final int icon=0x7f030001;
        public static final int info_button=0x7f030002;
    }
    public static final class dimen {
        public static final int fontsize_button=0x7f020000;
        public static final int fontsize_button_call=0x7f020001;
        public static final int fontsize_infobutton=0x7f020002;
        public static final int fontsize_regular=0x7f020003;
    }
    public static final class color {
        public static final int background=0x7f080000;
        public static final int edittext_placeholder=0x7f080001;
        public static final int edittext_regular=0x7f080002;
        public static final int regulartext=0x7f080003;
    }
}
