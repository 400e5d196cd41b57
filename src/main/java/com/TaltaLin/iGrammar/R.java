package com.TaltaLin.iGrammar;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int bottom_tab_font_size=0x7f040002;
        public static final int bottom_tab_padding_drawable=0x7f040000;
        public static final int bottom_tab_padding_up=0x7f040001;
    }
    public static final class drawable {
        public static final int dark=0x7f02001c;
        public static final int fun_btn_bg=0x7f020000;
        public static final int home_btn_bg=0x7f020001;
        public static final int home_btn_bg_s=0x7f020002;
        public static final int ib2=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int icon_1_n=0x7f020005;
        public static final int icon_2_n=0x7f020006;
        public static final int image_more_background=0x7f020007;
        public static final int image_more_subitem_arrow=0x7f020008;
        public static final int image_titlebar_background=0x7f020009;
        public static final int image_titlebar_button_function=0x7f02000a;
        public static final int image_titlebar_button_function_selected=0x7f02000b;
        public static final int maintab_toolbar_bg=0x7f02000c;
        public static final int red=0x7f02001d;
        public static final int search_bg=0x7f02000d;
        public static final int search_left=0x7f02000e;
        public static final int search_radio=0x7f02000f;
        public static final int search_radio1=0x7f020010;
        public static final int search_radio_1=0x7f020011;
        public static final int search_radio_onfocus=0x7f020012;
        public static final int search_radio_onfocus_sel=0x7f020013;
        public static final int search_radio_sel=0x7f020014;
        public static final int search_radio_sel1=0x7f020015;
        public static final int search_right=0x7f020016;
        public static final int search_user_bg=0x7f020017;
        public static final int search_user_bg_sel=0x7f020018;
        public static final int search_wb_bg=0x7f020019;
        public static final int search_wb_bg_sel=0x7f02001a;
        public static final int transparent=0x7f02001b;
    }
    public static final class id {
        public static final int button1=0x7f070004;
        public static final int editText1=0x7f070021;
        public static final int imageButton2=0x7f070008;
        public static final int linearLayout1=0x7f070005;
        public static final int linearLayout2=0x7f07000d;
        public static final int linearLayout3=0x7f070014;
        public static final int linearLayout4=0x7f070018;
        public static final int linearLayout6=0x7f070009;
        public static final int linearLayout7=0x7f070019;
        public static final int listView1=0x7f070025;
        public static final int main_tab=0x7f07001a;
        public static final int progressBar1=0x7f070006;
        public static final int radioButton1=0x7f07000f;
        public static final int radioButton2=0x7f070010;
        public static final int radioButton3=0x7f070011;
        public static final int radioButton4=0x7f070012;
        public static final int radioButton5=0x7f070013;
        public static final int radioGroup1=0x7f07000e;
        public static final int radio_button1=0x7f07001b;
        public static final int radio_button2=0x7f07001c;
        public static final int radio_button3=0x7f07001d;
        public static final int radio_button4=0x7f07001e;
        public static final int radio_button5=0x7f07001f;
        public static final int scrollView1=0x7f07000b;
        public static final int scrollView2=0x7f070016;
        public static final int spinner1=0x7f070022;
        public static final int spinner2=0x7f070023;
        public static final int spinner3=0x7f070024;
        public static final int textView1=0x7f070000;
        public static final int textView2=0x7f070001;
        public static final int textView3=0x7f070002;
        public static final int textView4=0x7f070015;
        public static final int textView5=0x7f07000a;
        public static final int tv=0x7f07000c;
        public static final int tvexplanation=0x7f070017;
        public static final int tvprogress=0x7f070007;
        public static final int webview3=0x7f070003;
        public static final int ymadl=0x7f070020;
    }
    public static final class layout {
        public static final int category_lv=0x7f030000;
        public static final int feedbacks=0x7f030001;
        public static final int main=0x7f030002;
        public static final int onetext=0x7f030003;
        public static final int onetextv=0x7f030004;
        public static final int selector=0x7f030005;
        public static final int subjects=0x7f030006;
    }
    public static final class string {
        public static final int answercolor=0x7f050009;
        public static final int app_name=0x7f050001;
        public static final int ctrl=0x7f050006;
        public static final int deof=0x7f050008;
        public static final int hello=0x7f050000;
        public static final int price=0x7f050007;
        public static final int server=0x7f050005;
        public static final int umid=0x7f050004;
        public static final int yyid=0x7f050002;
        public static final int yypsw=0x7f050003;
    }
    public static final class style {
        public static final int Button=0x7f060004;
        public static final int CustomButton=0x7f060005;
        public static final int CustomLeftRadioBtn=0x7f060000;
        public static final int CustomRightRadioBtn=0x7f060001;
        public static final int fun_btn=0x7f060003;
        public static final int main_tab_bottom=0x7f060002;
    }
}
