package com.dranenor.adslzonespeedtest;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
    public static final class attr {
        /**  Initial completed color for the progress view. 
         */
        public static final int completedColor=0x7f010001;
        /**  Initial not-completed color for the progress view. 
         */
        public static final int disabledColor=0x7f010002;
        /**  Enabled (togglable). 
         */
        public static final int enabled=0x7f010003;
        /**  Initial progress percent. 
         */
        public static final int percentComplete=0x7f010004;
        /**  Whether the widget is oriented from left to right, or right to left. Enumeration. 
         */
        public static final int leftToRight=0x7f010005;
        /**  Initially selected item, so that the layout can set it.  
         */
        public static final int selectedItem=0x7f010000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int beginbutton=0x7f020001;
        public static final int beginbutton_hit=0x7f020002;
        public static final int beginbutton_sel=0x7f020003;
        public static final int btn_small_sel=0x7f020004;
        public static final int cell_icon=0x7f020005;
        public static final int down_icon=0x7f020006;
        public static final int footbutton=0x7f020007;
        public static final int footer_bg=0x7f020008;
        public static final int footerbutton_hit=0x7f020009;
        public static final int gauge_background=0x7f02000a;
        public static final int gauge_knob=0x7f02000b;
        public static final int gauge_needle=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int logo=0x7f02000e;
        public static final int dranenor=0x7f02000f;
        public static final int dranenor_hit=0x7f020010;
        public static final int overlaypanel=0x7f020011;
        public static final int results_background=0x7f020012;
        public static final int results_frame=0x7f020013;
        public static final int resultwindow_download=0x7f020014;
        public static final int resultwindow_download_glow=0x7f020015;
        public static final int resultwindow_ping=0x7f020016;
        public static final int resultwindow_ping_glow=0x7f020017;
        public static final int resultwindow_upload=0x7f020018;
        public static final int resultwindow_upload_glow=0x7f020019;
        public static final int settings_down_icon=0x7f02001a;
        public static final int settings_up_icon=0x7f02001b;
        public static final int status_panel=0x7f02001c;
        public static final int status_panel_droid=0x7f02001d;
        public static final int twitter=0x7f02001e;
        public static final int up_icon=0x7f02001f;
        public static final int wifi_icon=0x7f020020;
    }
    public static final class id {
        public static final int HistorySortOrder=0x7f07002f;
        public static final int HistorySortOrder_Date=0x7f070030;
        public static final int HistorySortOrder_Down=0x7f070031;
        public static final int HistorySortOrder_Up=0x7f070032;
        public static final int ScrollView01=0x7f070008;
        public static final int SpeedUnitControl=0x7f07002a;
        public static final int SpeedUnitControl_Mbps=0x7f07002c;
        public static final int SpeedUnitControl_kBps=0x7f07002d;
        public static final int SpeedUnitControl_kbps=0x7f07002b;
        public static final int adwhirl_layout=0x7f070058;
        public static final int beginbutton=0x7f07003f;
        public static final int bottombar=0x7f070042;
        public static final int buttonarea=0x7f07003d;
        public static final int changeserver_checkbox=0x7f070004;
        public static final int changeserver_distance=0x7f070003;
        public static final int changeserver_servername=0x7f070002;
        public static final int changeserver_title=0x7f070001;
        public static final int changeserverbutton=0x7f070028;
        public static final int closebutton=0x7f070000;
        public static final int container=0x7f07003b;
        public static final int currentserver=0x7f070027;
        public static final int currentserverlabel=0x7f070026;
        public static final int downloaddoor=0x7f070056;
        public static final int gaugeview=0x7f070059;
        public static final int header2=0x7f07000d;
        public static final int header3=0x7f070014;
        public static final int ipaddress=0x7f070034;
        public static final int ipaddressexternal=0x7f070036;
        public static final int ipaddressexternallabel=0x7f070035;
        public static final int ipaddresslabel=0x7f070033;
        public static final int iplabel=0x7f07005b;
        public static final int ipvaluelabel=0x7f07005a;
        public static final int label1=0x7f070009;
        public static final int label10=0x7f07001d;
        public static final int label11=0x7f07001f;
        public static final int label2=0x7f07000b;
        public static final int label3=0x7f07000e;
        public static final int label4=0x7f070010;
        public static final int label5=0x7f070012;
        public static final int label6=0x7f070015;
        public static final int label7=0x7f070017;
        public static final int label8=0x7f070019;
        public static final int label9=0x7f07001b;
        public static final int latitude=0x7f070038;
        public static final int latitudelabel=0x7f070037;
        public static final int logo=0x7f07003c;
        public static final int logoutbutton=0x7f070060;
        public static final int longitude=0x7f07003a;
        public static final int longitudelabel=0x7f070039;
        public static final int messagelabel=0x7f07003e;
        public static final int dranenor=0x7f070045;
        public static final int overlaypanel=0x7f07005f;
        public static final int pingdoor=0x7f070055;
        public static final int pingview=0x7f07005e;
        public static final int restartbutton=0x7f070040;
        public static final int results_conntype=0x7f070022;
        public static final int results_date=0x7f070021;
        public static final int results_details_conntype=0x7f070016;
        public static final int results_details_date=0x7f07000a;
        public static final int results_details_download=0x7f07000f;
        public static final int results_details_externalip=0x7f07001a;
        public static final int results_details_internalip=0x7f07001c;
        public static final int results_details_latitude=0x7f07001e;
        public static final int results_details_longitude=0x7f070020;
        public static final int results_details_ping=0x7f070013;
        public static final int results_details_server=0x7f070018;
        public static final int results_details_time=0x7f07000c;
        public static final int results_details_title=0x7f070007;
        public static final int results_details_upload=0x7f070011;
        public static final int results_download=0x7f070023;
        public static final int results_message=0x7f070006;
        public static final int results_title=0x7f070005;
        public static final int results_upload=0x7f070024;
        public static final int resultsdownloadlabel=0x7f07004d;
        public static final int resultsdownloadunit=0x7f070053;
        public static final int resultsdownloadvalue=0x7f07004f;
        public static final int resultspanel=0x7f07004b;
        public static final int resultspinglabel=0x7f07004e;
        public static final int resultspingunit=0x7f070052;
        public static final int resultspingvalue=0x7f070050;
        public static final int resultsuploadlabel=0x7f07004c;
        public static final int resultsuploadunit=0x7f070054;
        public static final int resultsuploadvalue=0x7f070051;
        public static final int serverlabel=0x7f07005c;
        public static final int servervaluelabel=0x7f07005d;
        public static final int settings_title=0x7f070025;
        public static final int showhistorylabel=0x7f07002e;
        public static final int showspeedlabel=0x7f070029;
        public static final int speedactivityview=0x7f070047;
        public static final int speedtestpanel=0x7f070046;
        public static final int statuslabel=0x7f07004a;
        public static final int statuspanel=0x7f070048;
        public static final int statusprogress=0x7f070049;
        public static final int tabbutton_results=0x7f070044;
        public static final int tabbutton_settings=0x7f070043;
        public static final int twitter=0x7f070041;
        public static final int twitter_icon=0x7f070062;
        public static final int twitter_login=0x7f070061;
        public static final int twitter_loginbutton=0x7f070065;
        public static final int twitter_password=0x7f070064;
        public static final int twitter_post=0x7f070066;
        public static final int twitter_post_text=0x7f070067;
        public static final int twitter_sendbutton=0x7f070068;
        public static final int twitter_username=0x7f070063;
        public static final int uploaddoor=0x7f070057;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int changeserver=0x7f030001;
        public static final int changeserver_listviewrow=0x7f030002;
        public static final int results=0x7f030003;
        public static final int results_details=0x7f030004;
        public static final int results_listviewrow=0x7f030005;
        public static final int settings=0x7f030006;
        public static final int speedtest=0x7f030007;
        public static final int twitter=0x7f030008;
    }
    public static final class string {
        public static final int about=0x7f050013;
        public static final int app_name=0x7f050000;
        public static final int app_name_short=0x7f050001;
        public static final int begin=0x7f050002;
        public static final int cannot_load_result=0x7f05002a;
        public static final int complete=0x7f050007;
        public static final int could_not_export_data=0x7f050029;
        public static final int date=0x7f050016;
        public static final int date_colon=0x7f05001b;
        public static final int delete_all_results=0x7f050028;
        public static final int delete_result=0x7f05002d;
        public static final int display_speeds_in_colon=0x7f050014;
        public static final int done=0x7f050003;
        public static final int down=0x7f050017;
        public static final int download=0x7f05001d;
        public static final int download_speed_colon=0x7f050005;
        public static final int email_result=0x7f05002c;
        public static final int export_csv_email=0x7f050027;
        public static final int external_ip=0x7f050025;
        public static final int external_ip_colon=0x7f05001a;
        public static final int internal_ip=0x7f050026;
        public static final int internal_ip_colon=0x7f050019;
        public static final int kb_s=0x7f050048;
        public static final int kbps=0x7f050046;
        public static final int latency_test_failed=0x7f05002f;
        public static final int latitude=0x7f050032;
        public static final int latitude_colon=0x7f050034;
        public static final int longitude=0x7f050033;
        public static final int longitude_colon=0x7f050035;
        public static final int mbps=0x7f050047;
        public static final int megabits=0x7f050045;
        public static final int network=0x7f050024;
        public static final int network_and_location=0x7f050023;
        public static final int network_latency=0x7f050021;
        public static final int network_latency_colon=0x7f050009;
        public static final int network_not_exist=0x7f050036;
        public static final int no_internet_connect=0x7f05000e;
        public static final int one_hundred_percent_complete=0x7f050006;
        public static final int reference_no=0x7f05000c;
        public static final int restart=0x7f050004;
        public static final int result_details=0x7f050012;
        public static final int result_not_found=0x7f05002b;
        public static final int results=0x7f050011;
        public static final int server=0x7f050030;
        public static final int server_colon=0x7f050031;
        public static final int settings=0x7f05000f;
        public static final int sort_by_colon=0x7f050015;
        public static final int testing_download=0x7f05001e;
        public static final int testing_latency=0x7f050022;
        public static final int testing_network=0x7f05000d;
        public static final int testing_upload=0x7f050020;
        public static final int throttling_limit_reached=0x7f05002e;
        public static final int time=0x7f05001c;
        public static final int twitter=0x7f050010;
        public static final int twitter_again=0x7f050041;
        public static final int twitter_close=0x7f050042;
        public static final int twitter_enter_credentials=0x7f050037;
        public static final int twitter_enter_post=0x7f05003e;
        public static final int twitter_invalid_credentials=0x7f050043;
        public static final int twitter_login=0x7f05003c;
        public static final int twitter_logout=0x7f05003d;
        public static final int twitter_password=0x7f05003a;
        public static final int twitter_password_hint=0x7f05003b;
        public static final int twitter_post_template=0x7f050044;
        public static final int twitter_send=0x7f05003f;
        public static final int twitter_success=0x7f050040;
        public static final int twitter_username=0x7f050038;
        public static final int twitter_username_hint=0x7f050039;
        public static final int up=0x7f050018;
        public static final int upload=0x7f05001f;
        public static final int upload_speed_colon=0x7f050008;
        public static final int your_ip=0x7f05000a;
        public static final int your_ip_colon=0x7f05000b;
    }
    public static final class style {
        public static final int Theme=0x7f060000;
        public static final int Theme_CustomDialog=0x7f060001;
    }
    public static final class styleable {
        /** Attributes that can be used with a ProgressView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ProgressView_completedColor com.dranenor.adslzonespeedtest:completedColor}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressView_disabledColor com.dranenor.adslzonespeedtest:disabledColor}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressView_enabled com.dranenor.adslzonespeedtest:enabled}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressView_percentComplete com.dranenor.adslzonespeedtest:percentComplete}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressView_leftToRight com.dranenor.adslzonespeedtest:leftToRight}</code></td><td></td></tr>
           </table>
           @see #ProgressView_completedColor
           @see #ProgressView_disabledColor
           @see #ProgressView_enabled
           @see #ProgressView_percentComplete
           @see #ProgressView_leftToRight
         */
        public static final int[] ProgressView = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#completedColor}
          attribute's value can be found in the {@link #ProgressView} array.


          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
          "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
          "<code>#<i>aarrggbb</i></code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.

          @attr name com.dranenor.adslzonespeedtest:completedColor
        */
        public static final int ProgressView_completedColor = 0;
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#disabledColor}
          attribute's value can be found in the {@link #ProgressView} array.


          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
          "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
          "<code>#<i>aarrggbb</i></code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.

          @attr name com.dranenor.adslzonespeedtest:disabledColor
        */
        public static final int ProgressView_disabledColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#enabled}
          attribute's value can be found in the {@link #ProgressView} array.


          <p>May be a boolean value, such as "<code>true</code>" or
          "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.

          @attr name com.dranenor.adslzonespeedtest:enabled
        */
        public static final int ProgressView_enabled = 2;
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#percentComplete}
          attribute's value can be found in the {@link #ProgressView} array.


          <p>Must be a floating point value, such as "<code>1.2</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.

          @attr name com.dranenor.adslzonespeedtest:percentComplete
        */
        public static final int ProgressView_percentComplete = 3;
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#leftToRight}
          attribute's value can be found in the {@link #ProgressView} array.


          <p>Must be one of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>false</code></td><td>0</td><td></td></tr>
          <tr><td><code>true</code></td><td>1</td><td></td></tr>
          </table>

          @attr name com.dranenor.adslzonespeedtest:leftToRight
        */
        public static final int ProgressView_leftToRight = 4;
        /** Attributes that can be used with a SegmentedControl.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SegmentedControl_selectedItem com.dranenor.adslzonespeedtest:selectedItem}</code></td><td></td></tr>
           </table>
           @see #SegmentedControl_selectedItem
         */
        public static final int[] SegmentedControl = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.dranenor.adslzonespeedtest.R.attr#selectedItem}
          attribute's value can be found in the {@link #SegmentedControl} array.


          <p>May be an integer value, such as "<code>100</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.

          @attr name com.dranenor.adslzonespeedtest:selectedItem
        */
        public static final int SegmentedControl_selectedItem = 0;
        /** Attributes that can be used with a SegmentedControlItem (none). */
        public static final int[] SegmentedControlItem = {
        };
    }
}
