package com.fenvilin.imfull;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int blue = 2131034146;
        public static int bubble_me = 2131034153;
        public static int bubble_other = 2131034154;
        public static int card = 2131034159;
        public static int card2 = 2131034160;
        public static int line = 2131034213;
        public static int sub = 2131034854;
        public static int text = 2131034861;
        public static int white = 2131034864;

        private color() {}
    }

    public static final class drawable {
        public static int bubble_me = 2131165314;
        public static int bubble_other = 2131165315;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_menu = 2131165336;
        public static int ptt_panel_bg = 2131165414;
        public static int title_bar_bg = 2131165416;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class id {
        public static int actionBtn = 2131230768;
        public static int adminList = 2131230792;
        public static int adminPanel = 2131230793;
        public static int adminSub = 2131230794;
        public static int adminTitle = 2131230795;
        public static int aiChatBtn = 2131230796;
        public static int aiClearBtn = 2131230797;
        public static int aiInput = 2131230798;
        public static int aiRoot = 2131230799;
        public static int aiSendBtn = 2131230800;
        public static int aiTitle = 2131230801;
        public static int anonCheck = 2131230809;
        public static int backBtn = 2131230819;
        public static int ballToggleBtn = 2131230820;
        public static int btnBan = 2131230832;
        public static int btnDenied = 2131230833;
        public static int btnFailed = 2131230834;
        public static int btnFrame = 2131230835;
        public static int btnOffline = 2131230836;
        public static int btnPairing = 2131230837;
        public static int btnRdp = 2131230838;
        public static int btnSend = 2131230839;
        public static int btnUnban = 2131230840;
        public static int bubbleImage = 2131230841;
        public static int bubbleRow = 2131230842;
        public static int bubbleText = 2131230843;
        public static int bubbleVoice = 2131230844;
        public static int chatPanel = 2131230858;
        public static int checkUpdateBtn = 2131230859;
        public static int chipRow = 2131230862;
        public static int contentRoot = 2131230877;
        public static int contextText = 2131230878;
        public static int convBadge = 2131230881;
        public static int convList = 2131230882;
        public static int convSub = 2131230883;
        public static int convTitle = 2131230884;
        public static int cppBackBtn = 2131230888;
        public static int cppBtn = 2131230889;
        public static int cppCode = 2131230890;
        public static int cppGoBtn = 2131230891;
        public static int cppNotice = 2131230892;
        public static int cppResult = 2131230893;
        public static int cppResultLabel = 2131230894;
        public static int cppRoot = 2131230895;
        public static int cppRunBtn = 2131230896;
        public static int cppStdSpinner = 2131230897;
        public static int cppStdin = 2131230898;
        public static int cppTitle = 2131230899;
        public static int delBtn = 2131230910;
        public static int directList = 2131230921;
        public static int directPanel = 2131230922;
        public static int directSearch = 2131230923;
        public static int drawerControls = 2131230937;
        public static int drawerLayout = 2131230938;
        public static int drawerPanel = 2131230939;
        public static int dshBtn = 2131230941;
        public static int dshRoot = 2131230942;
        public static int dshTitle = 2131230943;
        public static int editBtn = 2131230949;
        public static int errorText = 2131230957;
        public static int frameBox = 2131230976;
        public static int frameText = 2131230977;
        public static int hintText = 2131230990;
        public static int historyList = 2131230991;
        public static int imgBtn = 2131231002;
        public static int inputBar = 2131231007;
        public static int inputEdit = 2131231008;
        public static int inputText = 2131231009;
        public static int instanceList = 2131231010;
        public static int likeBtn = 2131231023;
        public static int loginBtn = 2131231029;
        public static int logoutBtn = 2131231030;
        public static int menuBtn = 2131231057;
        public static int micBtn = 2131231059;
        public static int modeQaBtn = 2131231062;
        public static int modeStBtn = 2131231063;
        public static int msgList = 2131231071;
        public static int msgRow = 2131231072;
        public static int nameInput = 2131231097;
        public static int nameText = 2131231098;
        public static int newSessionBtn = 2131231109;
        public static int pdfBackBtn = 2131231147;
        public static int pdfConvBtn = 2131231148;
        public static int pdfImagesBtn = 2131231149;
        public static int pdfPdfBtn = 2131231150;
        public static int pdfRoot = 2131231151;
        public static int pdfStatus = 2131231152;
        public static int pdfTableBtn = 2131231153;
        public static int pdfWordBtn = 2131231154;
        public static int pickBtn = 2131231157;
        public static int pttCancelOpt = 2131231165;
        public static int pttHint = 2131231166;
        public static int pttMic = 2131231167;
        public static int pttPanel = 2131231168;
        public static int pttSeconds = 2131231169;
        public static int pttTextOpt = 2131231170;
        public static int qaBubble = 2131231171;
        public static int qaBubbleWrap = 2131231172;
        public static int qaContinueBtn = 2131231173;
        public static int qaContinueHint = 2131231174;
        public static int qaContinueRow = 2131231175;
        public static int qaImageRow = 2131231176;
        public static int qaImageScroll = 2131231177;
        public static int qaList = 2131231178;
        public static int qaPanel = 2131231179;
        public static int qaRow = 2131231180;
        public static int quantBackBtn = 2131231181;
        public static int quantBtn = 2131231182;
        public static int quantRoot = 2131231183;
        public static int quantWeb = 2131231184;
        public static int rdpAuthBtn = 2131231187;
        public static int rdpAuthView = 2131231188;
        public static int rdpCanvasWrap = 2131231189;
        public static int rdpDesktop = 2131231190;
        public static int rdpErr = 2131231191;
        public static int rdpImage = 2131231192;
        public static int rdpListContainer = 2131231193;
        public static int rdpListPanel = 2131231194;
        public static int rdpLogout = 2131231195;
        public static int rdpManualAuth = 2131231196;
        public static int rdpPanel = 2131231197;
        public static int rdpPwd = 2131231198;
        public static int rdpStatus = 2131231199;
        public static int rdpUser = 2131231200;
        public static int refText = 2131231202;
        public static int refreshBtn = 2131231203;
        public static int repliesBox = 2131231204;
        public static int replyBtn = 2131231205;
        public static int roomAction = 2131231212;
        public static int roomHeaderTitle = 2131231213;
        public static int roomSub = 2131231214;
        public static int roomTitle = 2131231215;
        public static int roomsList = 2131231216;
        public static int roomsPanel = 2131231217;
        public static int scrim = 2131231225;
        public static int secondScreenBtn = 2131231241;
        public static int secondScreenRoot = 2131231242;
        public static int sendBtn = 2131231246;
        public static int sidInput = 2131231253;
        public static int ssTitle = 2131231274;
        public static int stDir = 2131231275;
        public static int stList = 2131231276;
        public static int stMeta = 2131231277;
        public static int stOrigin = 2131231278;
        public static int stPanel = 2131231279;
        public static int stStatus = 2131231280;
        public static int stToggleBtn = 2131231281;
        public static int stTrans = 2131231282;
        public static int statusText = 2131231290;
        public static int subText = 2131231293;
        public static int timeText = 2131231328;
        public static int titleText = 2131231331;
        public static int toolGroupBtn = 2131231334;
        public static int toolGroupContainer = 2131231335;
        public static int trainPanel = 2131231339;
        public static int trainPickBtn = 2131231340;
        public static int trainStatus = 2131231341;
        public static int ttAddBtn = 2131231350;
        public static int ttClearBtn = 2131231351;
        public static int ttImageBtn = 2131231352;
        public static int ttImageStrip = 2131231353;
        public static int ttImageStripList = 2131231354;
        public static int ttList = 2131231355;
        public static int ttPanel = 2131231356;
        public static int ttSub = 2131231357;
        public static int ttTitle = 2131231358;
        public static int userIdText = 2131231364;
        public static int userNameText = 2131231365;
        public static int wallBody = 2131231375;
        public static int wallInput = 2131231376;
        public static int wallList = 2131231377;
        public static int wallName = 2131231378;
        public static int wallPanel = 2131231379;
        public static int wallPostBar = 2131231380;
        public static int wallPostBtn = 2131231381;
        public static int wallTime = 2131231382;

        private id() {}
    }

    public static final class layout {
        public static int activity_ai_chat = 2131427356;
        public static int activity_code_compile = 2131427357;
        public static int activity_dsh = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_pdf_converter = 2131427361;
        public static int activity_quant_panel = 2131427362;
        public static int activity_second_screen = 2131427363;
        public static int item_admin_row = 2131427380;
        public static int item_ai_qa = 2131427381;
        public static int item_ai_st = 2131427382;
        public static int item_conv = 2131427383;
        public static int item_msg = 2131427384;
        public static int item_room_header = 2131427385;
        public static int item_room_row = 2131427386;
        public static int item_tt = 2131427387;
        public static int item_wall = 2131427388;
        public static int overlay_ptt = 2131427446;

        private layout() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131689499;
        public static int accessibility_service_label = 2131689500;
        public static int anonymous = 2131689502;
        public static int app_name = 2131689503;
        public static int empty_online = 2131689522;
        public static int empty_room = 2131689523;
        public static int global_group = 2131689529;
        public static int input_hint = 2131689532;
        public static int invite = 2131689533;
        public static int kick = 2131689535;
        public static int login = 2131689536;
        public static int logout = 2131689537;
        public static int match_cancel = 2131689554;
        public static int match_start = 2131689555;
        public static int match_waiting = 2131689556;
        public static int name_hint = 2131689641;
        public static int new_room = 2131689642;
        public static int reply_hint = 2131689648;
        public static int send = 2131689653;
        public static int sid_hint = 2131689654;
        public static int tab_chat = 2131689658;
        public static int tab_wall = 2131689659;
        public static int wall_post = 2131689660;
        public static int wall_reply = 2131689661;

        private string() {}
    }

    public static final class style {
        public static int Theme_ImFull = 2131755559;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int file_paths = 2131886083;

        private xml() {}
    }
}
