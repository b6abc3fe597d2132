package com.torleto.jtycore;

public final class R {

    public static final class anim {
        public static final int anim_big_small = 2130771980;
        public static final int anim_zoom = 2130771981;
        public static final int bottom_in = 2130771982;
        public static final int bottom_out = 2130771983;
        public static final int chating_send_proess_rotate = 2130771996;
        public static final int fab_in = 2130772001;
        public static final int fab_out = 2130772002;
        public static final int fade_in = 2130772003;
        public static final int fade_out = 2130772004;
        public static final int gift_img_scale = 2130772005;
        public static final int gift_in = 2130772006;
        public static final int gift_out = 2130772007;
        public static final int gift_title_in = 2130772008;
        public static final int gift_user_in = 2130772009;
        public static final int head_show_in = 2130772010;
        public static final int head_show_out = 2130772011;
        public static final int hide_to_bottom = 2130772012;
        public static final int in_from_left = 2130772013;
        public static final int in_from_right = 2130772014;
        public static final int in_from_right_slow = 2130772015;
        public static final int load_proess_rotate = 2130772016;
        public static final int load_proess_rotate_proessbar = 2130772017;
        public static final int loading_wait = 2130772018;
        public static final int out_from_left = 2130772022;
        public static final int out_from_left_slow = 2130772023;
        public static final int out_from_right = 2130772024;
        public static final int pickerview_dialog_scale_in = 2130772025;
        public static final int pickerview_dialog_scale_out = 2130772026;
        public static final int pickerview_slide_in_bottom = 2130772027;
        public static final int pickerview_slide_out_bottom = 2130772028;
        public static final int pop_exit = 2130772029;
        public static final int pop_start = 2130772030;
        public static final int push_left_in = 2130772031;
        public static final int push_left_out = 2130772032;
        public static final int refreshbar_wait = 2130772033;
        public static final int show_from_bottom = 2130772034;
        public static final int soul_match_rotate = 2130772035;
        public static final int top_in = 2130772036;
        public static final int top_out = 2130772037;
        public static final int view_viber = 2130772038;
        public static final int view_viber_cycle = 2130772039;

        private anim() {
        }
    }

    public static final class array {
        public static final int array_chat_type = 2130903040;
        public static final int array_core_userfreeback = 2130903041;
        public static final int array_core_userreport = 2130903042;
        public static final int array_coterie_paper_contribute = 2130903043;
        public static final int array_dynamic_contribute = 2130903044;
        public static final int array_find_user_time = 2130903045;
        public static final int array_user_select_city = 2130903046;
        public static final int array_user_sex = 2130903047;
        public static final int array_userinfo_edu = 2130903048;
        public static final int array_userinfo_emotion = 2130903049;
        public static final int array_userinfo_revenue = 2130903050;
        public static final int array_userinfo_sexcup = 2130903051;
        public static final int array_userinfo_tryst = 2130903052;
        public static final int chat_ice_breaking_sentence_man = 2130903053;
        public static final int chat_ice_breaking_sentence_women = 2130903054;
        public static final int chat_top_tips = 2130903055;
        public static final int guard_level_title = 2130903056;
        public static final int main_home_page_lst_cate = 2130903057;
        public static final int main_home_page_lst_title = 2130903058;
        public static final int one_click_reply_list = 2130903059;
        public static final int say_hello_man = 2130903060;
        public static final int say_hello_woman = 2130903061;
        public static final int share_rotation_play = 2130903062;
        public static final int soul_match_bottom_hint_list = 2130903063;

        private array() {
        }
    }

    public static final class color {
        public static final int Violet = 2131099689;
        public static final int all_ui_default_bg_color = 2131099721;
        public static final int app_dialog_body = 2131099736;
        public static final int app_dialog_title = 2131099737;
        public static final int area_toast_color = 2131099742;
        public static final int black = 2131099750;
        public static final int blue = 2131099752;
        public static final int disable = 2131099831;
        public static final int fulltransparent = 2131099845;
        public static final int gray = 2131099848;
        public static final int greed = 2131099853;
        public static final int lavender = 2131099879;
        public static final int light_gray = 2131099881;
        public static final int light_while_gray = 2131099885;
        public static final int orange = 2131099973;
        public static final int pale_blue = 2131099977;
        public static final int red = 2131100004;
        public static final int search_result_text = 2131100011;
        public static final int shape_default_image_bg = 2131100018;
        public static final int textview_link_default_color = 2131100046;
        public static final int white = 2131100101;
        public static final int white_gray = 2131100102;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_image_circle_default = 2131230844;
        public static final int bg_image_default = 2131230845;
        public static final int bg_user_default_header = 2131230878;
        public static final int bg_user_default_header_big = 2131230879;
        public static final int btn_record_play = 2131231025;
        public static final int btn_sale_gateway_alisale = 2131231040;
        public static final int btn_sale_gateway_andpy = 2131231041;
        public static final int btn_sale_gateway_balance = 2131231042;
        public static final int btn_sale_gateway_blank = 2131231043;
        public static final int btn_sale_gateway_glod = 2131231044;
        public static final int btn_sale_gateway_sys_card = 2131231045;
        public static final int btn_sale_gateway_wc = 2131231046;
        public static final int dialog_base_bg = 2131231165;
        public static final int dialog_round_buttom_bg = 2131231187;
        public static final int dialog_round_buttom_left_bg = 2131231188;
        public static final int dialog_round_buttom_right_bg = 2131231189;
        public static final int dialog_toast_bg = 2131231192;
        public static final int main_activity_bg = 2131231485;
        public static final int transparent = 2131231714;

        private drawable() {
        }
    }

    public static final class id {
        public static final int dialogs_btn_cancel = 2131296658;
        public static final int dialogs_btn_cancel_layout = 2131296659;
        public static final int dialogs_btn_cancel_link = 2131296660;
        public static final int dialogs_btn_ok = 2131296661;
        public static final int dialogs_btn_ok_layout = 2131296662;
        public static final int dialogs_button_layout = 2131296663;
        public static final int dialogs_ico = 2131296664;
        public static final int dialogs_switch_layout = 2131296670;
        public static final int dialogs_title = 2131296671;
        public static final int notification_time = 2131297179;
        public static final int push_notification_icon = 2131297244;
        public static final int push_notification_text = 2131297245;
        public static final int push_notification_title = 2131297246;
        public static final int widgetiew_dialogs_dialogs_top = 2131298039;
        public static final int widgetview_dialogs_toast_ico = 2131298093;
        public static final int widgetview_dialogs_toast_load = 2131298094;
        public static final int widgetview_dialogs_toast_switch = 2131298095;
        public static final int widgetview_dialogs_toast_text = 2131298096;

        private id() {
        }
    }

    public static final class layout {
        public static final int dialogs_select = 2131493041;
        public static final int dialogs_toast = 2131493044;
        public static final int push_layout_default = 2131493110;

        private layout() {
        }
    }

    public static final class raw {
        public static final int adven_invite = 2131623936;
        public static final int adven_question = 2131623937;
        public static final int busy = 2131623938;
        public static final int call_ended = 2131623939;
        public static final int call_ready = 2131623940;
        public static final int call_started = 2131623941;
        public static final int callunable = 2131623942;
        public static final int downfile_complete = 2131623943;
        public static final int gift_receive = 2131623944;
        public static final int gift_send = 2131623945;
        public static final int msg = 2131623946;
        public static final int msg_recv = 2131623947;
        public static final int network = 2131623948;
        public static final int nothing = 2131623949;
        public static final int play_completed = 2131623950;
        public static final int push_message = 2131623951;
        public static final int ring = 2131623952;
        public static final int ringback = 2131623953;
        public static final int truth_talking = 2131623954;
        public static final int turth_sund_tip = 2131623955;
        public static final int turth_wait = 2131623956;

        private raw() {
        }
    }

    public static final class string {
        public static final int accosted_msg_hint = 2131689509;
        public static final int accosted_msg_ok = 2131689510;
        public static final int accout_request_error = 2131689516;
        public static final int app_agree = 2131689600;
        public static final int app_call_err = 2131689602;
        public static final int app_call_ta_no_online = 2131689603;
        public static final int app_dynamic = 2131689607;
        public static final int app_i_no_money = 2131689612;
        public static final int app_other_party = 2131689621;
        public static final int app_she = 2131689631;
        public static final int app_small_brother = 2131689632;
        public static final int app_unagree = 2131689636;
        public static final int ask_for_photo_msg_hint = 2131689647;
        public static final int ask_for_photo_receive_msg1 = 2131689648;
        public static final int ask_for_photo_receive_msg2 = 2131689649;
        public static final int ask_for_photo_send_msg = 2131689652;
        public static final int beauty_contrast = 2131689669;
        public static final int beauty_filter = 2131689670;
        public static final int beauty_grinding = 2131689671;
        public static final int beauty_title = 2131689672;
        public static final int call_model_call_status_mini = 2131689680;
        public static final int call_model_call_status_miss = 2131689681;
        public static final int call_model_call_status_sen = 2131689682;
        public static final int call_push_notify_video = 2131689688;
        public static final int call_push_notify_voice = 2131689689;
        public static final int calling_msg_cancel_call = 2131689718;
        public static final int calling_msg_me_refuse_answer = 2131689720;
        public static final int calling_msg_no_accpet_call = 2131689721;
        public static final int calling_msg_user_busy = 2131689722;
        public static final int calling_msg_user_refuse_answer = 2131689724;
        public static final int calling_no_nswer_mishu_hint = 2131689725;
        public static final int calling_no_set_beauty = 2131689726;
        public static final int calling_phone = 2131689729;
        public static final int calling_status_appcet_error = 2131689735;
        public static final int calling_status_cancel_main = 2131689740;
        public static final int calling_status_end = 2131689744;
        public static final int calling_status_notice = 2131689748;
        public static final int calling_status_notice2 = 2131689749;
        public static final int calling_status_ring = 2131689752;
        public static final int calling_status_start = 2131689755;
        public static final int chat_free_msg_empty = 2131689800;
        public static final int chat_private_read_msg = 2131689809;
        public static final int chat_private_screenshots_msg = 2131689811;
        public static final int chat_send_msg0 = 2131689816;
        public static final int chat_send_msg1_man = 2131689817;
        public static final int chat_send_msg1_woman = 2131689818;
        public static final int chat_send_msg4_man = 2131689819;
        public static final int chat_send_msg4_woman = 2131689820;
        public static final int chat_start_free_msg = 2131689821;
        public static final int chat_user_change_free1 = 2131689822;
        public static final int chat_user_change_free2 = 2131689823;
        public static final int chat_withdraw_msg = 2131689824;
        public static final int chating_ask_for_privilege_msg_hint = 2131689830;
        public static final int chating_ask_for_privilege_send_msg = 2131689831;
        public static final int chating_item_follow_ta_look_you = 2131689845;
        public static final int chating_item_ta_look_you = 2131689854;
        public static final int chating_msg_text_gift_me = 2131689857;
        public static final int chating_msg_text_gift_ta = 2131689858;
        public static final int chating_msg_text_have_sensitive_words_receive = 2131689859;
        public static final int chating_msg_text_have_sensitive_words_send = 2131689860;
        public static final int chating_msg_text_have_tencent_receive = 2131689861;
        public static final int chating_msg_text_have_tencent_send = 2131689863;
        public static final int chating_msg_text_image_ta = 2131689865;
        public static final int chating_msg_text_local_ta = 2131689866;
        public static final int chating_msg_text_people_real = 2131689867;
        public static final int chating_msg_text_receive_push = 2131689868;
        public static final int chating_msg_text_send_push = 2131689870;
        public static final int chating_msg_text_sound_ta = 2131689871;
        public static final int chating_msg_text_user_fir_tip = 2131689872;
        public static final int chating_msg_text_video_ta = 2131689873;
        public static final int chating_msg_type_big_face = 2131689874;
        public static final int chating_msg_type_gift = 2131689875;
        public static final int chating_msg_type_img = 2131689876;
        public static final int chating_msg_type_local = 2131689877;
        public static final int chating_msg_type_seamless = 2131689878;
        public static final int chating_msg_type_sound = 2131689879;
        public static final int chating_msg_type_video = 2131689880;
        public static final int chating_notification_newcommfriend = 2131689882;
        public static final int chating_notification_newmsg = 2131689883;
        public static final int chating_notification_tip = 2131689884;
        public static final int chating_notification_tip_muit = 2131689885;
        public static final int chating_text_received_accosted_gift = 2131689906;
        public static final int chating_text_send_accosted_gift = 2131689907;
        public static final int counry_china_mobile = 2131690046;
        public static final int counry_china_tel = 2131690047;
        public static final int counry_china_unice = 2131690048;
        public static final int counry_china_virtual = 2131690049;
        public static final int counry_default_curryName = 2131690050;
        public static final int dataload_default_tip = 2131690062;
        public static final int dial_menu_list_title = 2131690083;
        public static final int dialog_bind = 2131690099;
        public static final int dialog_cancel = 2131690100;
        public static final int dialog_goto = 2131690101;
        public static final int dialog_input_code = 2131690102;
        public static final int dialog_input_image_code = 2131690103;
        public static final int dialog_member_more = 2131690104;
        public static final int dialog_member_vip_hint = 2131690105;
        public static final int dialog_ok = 2131690106;
        public static final int dialog_open_member_vip = 2131690107;
        public static final int dialog_set = 2131690108;
        public static final int dialog_setting = 2131690109;
        public static final int dialog_tautology = 2131690110;
        public static final int dialog_tautology_click = 2131690111;
        public static final int dialog_think = 2131690112;
        public static final int diao_title_string = 2131690113;
        public static final int error_explain = 2131690154;
        public static final int filter_brooklyn = 2131690184;
        public static final int filter_calm = 2131690185;
        public static final int filter_clean = 2131690186;
        public static final int filter_fairytale = 2131690187;
        public static final int filter_healthy = 2131690188;
        public static final int filter_nature = 2131690189;
        public static final int filter_none = 2131690190;
        public static final int filter_pixar = 2131690191;
        public static final int filter_tender = 2131690192;
        public static final int filter_whiten = 2131690193;
        public static final int first_say_hello_ta_no_real_hint = 2131690194;
        public static final int first_say_hello_ta_real_hint = 2131690195;
        public static final int get_certified_right_away = 2131690224;
        public static final int give_user_my_data = 2131690252;
        public static final int http_network_downfile = 2131690304;
        public static final int http_network_error = 2131690305;
        public static final int http_network_response = 2131690306;
        public static final int http_network_stable = 2131690308;
        public static final int http_network_start_response = 2131690309;
        public static final int http_network_timerout = 2131690310;
        public static final int http_network_userlogin = 2131690311;
        public static final int http_setting_no_open = 2131690312;
        public static final int im_connection = 2131690319;
        public static final int im_disconnect = 2131690320;
        public static final int im_user_dynamic_music = 2131690321;
        public static final int im_user_release = 2131690322;
        public static final int image_save_tip = 2131690323;
        public static final int immediate_recharge = 2131690325;
        public static final int invite_send_info = 2131690357;
        public static final int invited_authentication = 2131690358;
        public static final int jump_failure = 2131690359;
        public static final int jurisdiction_hint = 2131690360;
        public static final int member_btn_open = 2131690432;
        public static final int member_btn_open_ext = 2131690433;
        public static final int member_btn_open_full = 2131690434;
        public static final int member_btn_open_speen = 2131690435;
        public static final int member_btn_open_up = 2131690436;
        public static final int member_btn_open_updagre = 2131690437;
        public static final int member_fash_speen_no = 2131690438;
        public static final int member_index_title = 2131690440;
        public static final int member_not_sufficient_funds = 2131690441;
        public static final int member_not_sufficient_funds_hint1 = 2131690442;
        public static final int member_open_privilter = 2131690443;
        public static final int member_privilter_go = 2131690445;
        public static final int member_up_name = 2131690446;
        public static final int member_up_tip = 2131690447;
        public static final int member_user_name = 2131690448;
        public static final int member_user_tip = 2131690449;
        public static final int member_vip_year = 2131690450;
        public static final int member_vip_year_fash = 2131690451;
        public static final int member_vip_year_fash_tip = 2131690452;
        public static final int member_vip_year_fashmore = 2131690453;
        public static final int member_vip_year_fashmore_tip = 2131690454;
        public static final int member_vip_year_name = 2131690455;
        public static final int member_vip_year_name_tip = 2131690456;
        public static final int money_paytype_account_money = 2131690473;
        public static final int money_paytype_alipay = 2131690474;
        public static final int money_paytype_blandcom = 2131690475;
        public static final int money_paytype_busybody = 2131690476;
        public static final int money_paytype_busymoney = 2131690477;
        public static final int money_paytype_google = 2131690478;
        public static final int money_paytype_input_money_tip = 2131690479;
        public static final int money_paytype_liantong = 2131690480;
        public static final int money_paytype_money = 2131690481;
        public static final int money_paytype_paypal = 2131690482;
        public static final int money_paytype_select = 2131690483;
        public static final int money_paytype_shenzhouxing = 2131690484;
        public static final int money_paytype_system = 2131690485;
        public static final int money_paytype_tel = 2131690486;
        public static final int money_paytype_username = 2131690487;
        public static final int money_paytype_val = 2131690488;
        public static final int money_paytype_weixin = 2131690489;
        public static final int money_taochan_new = 2131690490;
        public static final int pay_alipay_service_tip = 2131690582;
        public static final int pay_card_empty_num = 2131690583;
        public static final int pay_card_empty_pin = 2131690584;
        public static final int pay_card_subitm = 2131690585;
        public static final int pay_check_alipay_service = 2131690586;
        public static final int pay_create_ord_error = 2131690587;
        public static final int pay_error_tip = 2131690588;
        public static final int pay_goods_red_error = 2131690589;
        public static final int pay_goods_select = 2131690590;
        public static final int pay_lib_create_info = 2131690592;
        public static final int pay_member_pive_list = 2131690593;
        public static final int pay_member_select_meet = 2131690594;
        public static final int pay_member_select_meet_title = 2131690595;
        public static final int pay_member_select_meet_title_read = 2131690596;
        public static final int pay_open_googlepay_install = 2131690597;
        public static final int pay_open_googlepay_result_error = 2131690598;
        public static final int pay_open_googlepay_result_time = 2131690599;
        public static final int pay_open_googlepay_wait = 2131690600;
        public static final int pay_open_paypal_wait = 2131690601;
        public static final int pay_open_weixin_error = 2131690602;
        public static final int pay_open_weixin_wait = 2131690603;
        public static final int pay_paypal_low = 2131690604;
        public static final int pay_select_money_card_num_input = 2131690605;
        public static final int pay_select_money_card_pwd_input = 2131690606;
        public static final int pay_select_money_super_tip = 2131690607;
        public static final int pay_select_money_tip = 2131690608;
        public static final int pay_server_explanation = 2131690609;
        public static final int pay_service_install = 2131690610;
        public static final int pay_service_install_alipay = 2131690611;
        public static final int pay_service_install_title = 2131690612;
        public static final int pay_service_install_union = 2131690613;
        public static final int pay_service_union_pay_error = 2131690614;
        public static final int pay_submit = 2131690615;
        public static final int pay_submit_error = 2131690616;
        public static final int pay_submit_error_exp = 2131690617;
        public static final int pay_submit_error_order_error = 2131690618;
        public static final int pay_submit_ok = 2131690619;
        public static final int pay_submit_ok_member = 2131690620;
        public static final int pay_submit_ok_money = 2131690621;
        public static final int pay_type_card_num = 2131690622;
        public static final int pay_type_card_pin = 2131690623;
        public static final int pay_type_liangtong = 2131690624;
        public static final int pay_type_select_tip = 2131690625;
        public static final int pay_type_shengzhouxing = 2131690626;
        public static final int pay_type_tel = 2131690627;
        public static final int payment_goods_money_tip = 2131690628;
        public static final int payment_goods_vip_tip = 2131690629;
        public static final int payment_member_title = 2131690630;
        public static final int payment_total_money = 2131690631;
        public static final int payment_total_money_value = 2131690632;
        public static final int payment_type_tip = 2131690633;
        public static final int permission_back_tips = 2131690634;
        public static final int permission_back_tips2 = 2131690635;
        public static final int permission_multiple_prefix_tip = 2131690636;
        public static final int permission_name_apn = 2131690637;
        public static final int permission_name_calendar = 2131690638;
        public static final int permission_name_camera = 2131690639;
        public static final int permission_name_contacts = 2131690640;
        public static final int permission_name_install_packages = 2131690641;
        public static final int permission_name_location = 2131690642;
        public static final int permission_name_microphone = 2131690643;
        public static final int permission_name_phone_accout = 2131690644;
        public static final int permission_name_phone_call = 2131690645;
        public static final int permission_name_phone_calllog = 2131690646;
        public static final int permission_name_phone_info = 2131690647;
        public static final int permission_name_phone_status = 2131690648;
        public static final int permission_name_sensors = 2131690649;
        public static final int permission_name_sms = 2131690650;
        public static final int permission_name_storage = 2131690651;
        public static final int permission_name_suspension_ball = 2131690652;
        public static final int permission_notice_tips = 2131690653;
        public static final int permission_notice_tips2 = 2131690654;
        public static final int permission_request_end = 2131690655;
        public static final int permission_request_error_kill = 2131690656;
        public static final int permission_request_error_tip = 2131690657;
        public static final int permission_resume = 2131690658;
        public static final int permission_reuest_msg = 2131690659;
        public static final int permission_reuest_msg_war = 2131690660;
        public static final int permission_suspension_ball_hint = 2131690661;
        public static final int permission_title = 2131690662;
        public static final int permission_title_error_tip = 2131690663;
        public static final int phone_contact_name_isempty = 2131690672;
        public static final int photo = 2131690676;
        public static final int received_accosted_gift = 2131690780;
        public static final int save_file_noimage = 2131690884;
        public static final int save_file_nosdcard = 2131690885;
        public static final int save_file_systemerror = 2131690886;
        public static final int say_hello_msg_hint = 2131690890;
        public static final int say_hello_msg_phone_sound_hint = 2131690891;
        public static final int say_hello_msg_phone_sound_hint2 = 2131690892;
        public static final int say_hello_msg_real_hint = 2131690893;
        public static final int send_me_privilege_msg = 2131690917;
        public static final int send_me_privilege_msg_ok = 2131690918;
        public static final int send_user_my_data = 2131690922;
        public static final int share_sms_error = 2131691001;
        public static final int show_request_install_permiss = 2131691008;
        public static final int show_request_install_permiss_title = 2131691009;
        public static final int show_title = 2131691010;
        public static final int soul_match_start_err = 2131691041;
        public static final int spinnermibao = 2131691053;
        public static final int sys_open_white = 2131691107;
        public static final int system_user_comment = 2131691115;
        public static final int system_user_one_msg = 2131691117;
        public static final int system_user_praise = 2131691118;
        public static final int system_user_sayhello = 2131691119;
        public static final int system_user_system = 2131691120;
        public static final int talk_open_tip = 2131691151;
        public static final int talk_sound = 2131691162;
        public static final int talk_video = 2131691170;
        public static final int title_sure = 2131691234;
        public static final int topic = 2131691236;
        public static final int ui_main_money_title_inter = 2131691248;
        public static final int user_state_hint3 = 2131691507;
        public static final int userinfo_collent_coterice = 2131691530;
        public static final int userinfo_edit_secrecy = 2131691565;
        public static final int vip_privilege_list_error = 2131691635;
        public static final int vip_privilege_list_title = 2131691636;
        public static final int weicard_func_menu_edit = 2131691734;
        public static final int weicard_func_menu_fengmain = 2131691735;
        public static final int weicard_func_menu_map = 2131691736;
        public static final int weicard_func_menu_music = 2131691737;
        public static final int weicard_func_menu_photo = 2131691738;
        public static final int weicard_func_menu_voide = 2131691739;

        private string() {
        }
    }

    public static final class style {
        public static final int WindowThemeBackNotBar = 2131755694;
        public static final int dialogs_base = 2131755722;
        public static final int remove_activity_open_animation = 2131755749;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CircleImageView_border_color = 0;
        public static final int CircleImageView_border_overlay = 1;
        public static final int CircleImageView_border_width = 2;
        public static final int[] CircleImageView = new int[]{2130968666, 2130968667, 2130968668};

        private styleable() {
        }
    }
}
