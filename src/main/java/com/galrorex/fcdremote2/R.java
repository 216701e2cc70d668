package com.galrorex.fcdremote2;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int slide_in = 2130771993;
        public static int slide_out = 2130771994;
    }

    public static final class color {
        private color() {}

        public static int bg_color = 2131034144;
        public static int ic_launcher_background = 2131034165;
        public static int text_active_color = 2131034201;
        public static int text_color = 2131034202;
        public static int transparent_color = 2131034205;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099726;
        public static int activity_vertical_margin = 2131099727;
    }

    public static final class drawable {
        private drawable() {}

        public static int button_9patch = 2131165278;
        public static int custom_button = 2131165279;
        public static int custom_button_text = 2131165280;
        public static int icon = 2131165288;
        public static int icon_down = 2131165289;
        public static int icon_next = 2131165290;
        public static int icon_pause = 2131165291;
        public static int icon_pause_1 = 2131165292;
        public static int icon_play = 2131165293;
        public static int icon_play_1 = 2131165294;
        public static int icon_prev = 2131165295;
        public static int icon_repeat = 2131165296;
        public static int icon_repeat_1 = 2131165297;
        public static int icon_repeat_2 = 2131165298;
        public static int icon_shuffle = 2131165299;
        public static int icon_shuffle_1 = 2131165300;
        public static int icon_stop = 2131165301;
        public static int icon_stop_1 = 2131165302;
        public static int icon_up = 2131165303;
    }

    public static final class id {
        private id() {}

        public static int ImageView1 = 2131230723;
        public static int LinearLayout1 = 2131230724;
        public static int LinearLayout2 = 2131230725;
        public static int RelativeLayout1 = 2131230727;
        public static int TextView01 = 2131230730;
        public static int TextView02 = 2131230731;
        public static int TextView03 = 2131230732;
        public static int TimePicker1 = 2131230733;
        public static int action_settings = 2131230783;
        public static int btnAccept = 2131230797;
        public static int btnApplog = 2131230798;
        public static int btnCancel = 2131230799;
        public static int btnChangelog = 2131230800;
        public static int btnCheckUpdate = 2131230801;
        public static int btnDownload = 2131230802;
        public static int btnEject = 2131230803;
        public static int btnExit = 2131230804;
        public static int btnLessonDown = 2131230805;
        public static int btnLessonUp = 2131230806;
        public static int btnLock = 2131230807;
        public static int btnManual = 2131230808;
        public static int btnManualConnect = 2131230809;
        public static int btnMenu = 2131230810;
        public static int btnNext = 2131230811;
        public static int btnOptions = 2131230812;
        public static int btnPaste = 2131230813;
        public static int btnPause = 2131230814;
        public static int btnPlay = 2131230815;
        public static int btnPlayDeep = 2131230816;
        public static int btnPlayMedium = 2131230817;
        public static int btnPlaySoft = 2131230818;
        public static int btnPlaylist = 2131230819;
        public static int btnPrev = 2131230820;
        public static int btnRadio = 2131230821;
        public static int btnRecord = 2131230822;
        public static int btnRepeat = 2131230823;
        public static int btnRetry = 2131230824;
        public static int btnScan = 2131230825;
        public static int btnShuffle = 2131230826;
        public static int btnSources = 2131230827;
        public static int btnStop = 2131230828;
        public static int btnTempoDown = 2131230829;
        public static int btnTempoUp = 2131230830;
        public static int btnUp = 2131230831;
        public static int btnVolumeDown = 2131230832;
        public static int btnVolumeUp = 2131230833;
        public static int button1 = 2131230834;
        public static int button2 = 2131230835;
        public static int checkBox1 = 2131230840;
        public static int checkBoxAutoConnect = 2131230841;
        public static int container = 2131230850;
        public static int datePicker1 = 2131230855;
        public static int editText = 2131230860;
        public static int fileList = 2131230866;
        public static int frameOptions = 2131230872;
        public static int item1 = 2131230890;
        public static int item2 = 2131230891;
        public static int item3 = 2131230892;
        public static int item4 = 2131230893;
        public static int itemBrowser = 2131230894;
        public static int itemClear = 2131230895;
        public static int itemCopy = 2131230896;
        public static int itemList = 2131230897;
        public static int itemSend = 2131230898;
        public static int itemTest = 2131230899;
        public static int layoutBottom = 2131230901;
        public static int layoutTop = 2131230902;
        public static int lbArtist = 2131230903;
        public static int lbMenu = 2131230904;
        public static int lbSong = 2131230905;
        public static int lbTime = 2131230906;
        public static int lbTitle = 2131230907;
        public static int lbValue = 2131230908;
        public static int linearLayout1 = 2131230912;
        public static int linearLayout2 = 2131230913;
        public static int linearLayoutBrowser = 2131230914;
        public static int linearLayoutControls = 2131230915;
        public static int linearLayoutManualEntry = 2131230916;
        public static int listView1 = 2131230918;
        public static int localstorage_fragment = 2131230921;
        public static int progressBar = 2131230940;
        public static int progressBar1 = 2131230941;
        public static int relativeLayout1 = 2131230946;
        public static int relativeLayout2 = 2131230947;
        public static int relativeLayout3 = 2131230948;
        public static int relativeLayout4 = 2131230949;
        public static int sliderAccompaniment = 2131230978;
        public static int sliderVolume = 2131230979;
        public static int songList = 2131230980;
        public static int sourcesList = 2131230981;
        public static int spinner1 = 2131230985;
        public static int textDesc = 2131231010;
        public static int textHostAddress = 2131231011;
        public static int textLabel = 2131231012;
        public static int textManualEntry = 2131231013;
        public static int textMsg = 2131231014;
        public static int textNetworkInfo = 2131231015;
        public static int textPath = 2131231016;
        public static int textSongInfo = 2131231017;
        public static int textTitle = 2131231020;
        public static int textView1 = 2131231021;
        public static int textView2 = 2131231022;
        public static int textView3 = 2131231023;
        public static int textView4 = 2131231024;
        public static int textView5 = 2131231025;
        public static int txtChangeLog = 2131231037;
        public static int txtLog = 2131231038;
        public static int txtNetworkInfo = 2131231039;
        public static int valueSlider = 2131231044;
    }

    public static final class layout {
        private layout() {}

        public static int activity_about = 2131427356;
        public static int activity_applog = 2131427357;
        public static int activity_changelog = 2131427358;
        public static int activity_generic_date = 2131427359;
        public static int activity_generic_time = 2131427360;
        public static int activity_localstorage = 2131427361;
        public static int activity_radio = 2131427362;
        public static int activity_test = 2131427363;
        public static int browser = 2131427364;
        public static int device_item = 2131427366;
        public static int fragment_localstorage = 2131427368;
        public static int fragment_remotestorage = 2131427369;
        public static int generic_dialog = 2131427370;
        public static int generic_list = 2131427371;
        public static int generic_progress = 2131427372;
        public static int generic_string = 2131427373;
        public static int generic_value = 2131427374;
        public static int help = 2131427375;
        public static int item_file = 2131427379;
        public static int item_media = 2131427380;
        public static int item_transfer = 2131427381;
        public static int layout_localstorage = 2131427382;
        public static int layout_remotestorage = 2131427383;
        public static int layout_serverbrowser = 2131427384;
        public static int layout_servertest = 2131427385;
        public static int layout_transfers = 2131427386;
        public static int licence = 2131427387;
        public static int main = 2131427388;
        public static int playlist = 2131427395;
        public static int playlist_item = 2131427396;
        public static int sources_item = 2131427416;
        public static int sources_list = 2131427417;
    }

    public static final class menu {
        private menu() {}

        public static int generic_string = 2131492864;
        public static int log_options = 2131492865;
        public static int main_options = 2131492866;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int changelog = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int about = 2131689499;
        public static int about_network_info = 2131689500;
        public static int accept = 2131689501;
        public static int accompaniment = 2131689502;
        public static int action_settings = 2131689503;
        public static int app_description = 2131689505;
        public static int app_device_browser_title = 2131689506;
        public static int app_fullname = 2131689507;
        public static int app_name = 2131689508;
        public static int app_playlist_title = 2131689509;
        public static int app_sources_title = 2131689510;
        public static int app_version = 2131689511;
        public static int auto_connect = 2131689512;
        public static int cancel = 2131689520;
        public static int close = 2131689521;
        public static int connect = 2131689524;
        public static int copyright = 2131689526;
        public static int deep = 2131689527;
        public static int device_browser = 2131689530;
        public static int dialog_connecting_to = 2131689531;
        public static int dialog_connection_close = 2131689532;
        public static int dialog_connection_lost = 2131689533;
        public static int dialog_host_entry = 2131689534;
        public static int dialog_no = 2131689535;
        public static int dialog_no_connection = 2131689536;
        public static int dialog_please_wait = 2131689537;
        public static int dialog_wifi_disabled = 2131689538;
        public static int dialog_wifi_error = 2131689539;
        public static int dialog_yes = 2131689540;
        public static int download = 2131689541;
        public static int eject = 2131689543;
        public static int enable = 2131689544;
        public static int exit = 2131689545;
        public static int help = 2131689547;
        public static int help_connecting_p = 2131689548;
        public static int help_intro_p = 2131689549;
        public static int help_requirements_p = 2131689550;
        public static int help_title = 2131689551;
        public static int help_title_connecting = 2131689552;
        public static int help_title_requirements = 2131689553;
        public static int install = 2131689556;
        public static int licence_copyright = 2131689557;
        public static int licence_note = 2131689558;
        public static int licence_title1 = 2131689559;
        public static int manual_host_entry = 2131689617;
        public static int medium = 2131689618;
        public static int menu = 2131689619;
        public static int no_connection = 2131689621;
        public static int not_available = 2131689622;
        public static int options = 2131689625;
        public static int piano_expression = 2131689626;
        public static int playlist = 2131689627;
        public static int preferences = 2131689629;
        public static int radio = 2131689630;
        public static int reconnect = 2131689633;
        public static int record = 2131689634;
        public static int repeat = 2131689635;
        public static int retry = 2131689636;
        public static int settings = 2131689639;
        public static int soft = 2131689640;
        public static int sources = 2131689641;
        public static int test = 2131689650;
        public static int title_activity_generic_dialog = 2131689651;
        public static int title_activity_generic_string = 2131689652;
        public static int toast_download = 2131689653;
        public static int unlock = 2131689656;
        public static int volume = 2131689659;
    }

    public static final class style {
        private style() {}

        public static int CustomSeekBar = 2131755170;
        public static int Theme_GalrorexRemote = 2131755311;
        public static int autoscroll = 2131755397;
        public static int ellipsize_start = 2131755398;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int preferences = 2131886082;
    }
}
