package com.ixlavio.qas;

public final class R {
    private R() {}

    public static final class bool {
        public static final int isTablet = 2131034115;

        private bool() {}
    }

    public static final class drawable {
        public static final int gwf = 2131231013;
        public static final int gwf1 = 2131231014;
        public static final int logo_demo = 2131231205;
        public static final int red_green_tb = 2131231285;
        public static final int sbs_gr = 2131231286;
        public static final int sbs_grgr = 2131231287;
        public static final int test = 2131231348;

        private drawable() {}
    }

    public static final class raw {
        public static final int aeskey = 2131886083;
        public static final int anchor_0924dark_lite = 2131886089;
        public static final int angl_f = 2131886091;
        public static final int bars_f = 2131886092;
        public static final int box_f = 2131886098;
        public static final int btk_data = 2131886100;
        public static final int clrs_f = 2131886106;
        public static final int color_f = 2131886107;
        public static final int compute_clear = 2131886109;
        public static final int compute_fill = 2131886110;
        public static final int compute_mask = 2131886111;
        public static final int compute_median = 2131886112;
        public static final int compute_mix = 2131886113;
        public static final int compute_point_move = 2131886114;
        public static final int compute_view = 2131886115;
        public static final int edge_npu_cpu_pertensor = 2131886127;
        public static final int edge_npu_npu_perchannel = 2131886128;
        public static final int edge_qnn_v2 = 2131886129;
        public static final int face68_112x112_fp16 = 2131886133;
        public static final int face68_input_lut = 2131886134;
        public static final int face68_int8in_floatout_notconv = 2131886135;
        public static final int fill_little_hole_f = 2131886136;
        public static final int fill_little_hole_v = 2131886137;
        public static final int frag = 2131886140;
        public static final int grid_f = 2131886154;
        public static final int grid_f3 = 2131886155;
        public static final int grid_v = 2131886156;
        public static final int huawei_pict_f_9 = 2131886169;
        public static final int huawei_view5 = 2131886170;
        public static final int key_r = 2131886179;
        public static final int labels = 2131886185;
        public static final int labels_without_background = 2131886186;
        public static final int lamrks_1124 = 2131886188;
        public static final int logo_f = 2131886190;
        public static final int logo_v = 2131886191;
        public static final int mix__0_d = 2131886205;
        public static final int mix__0_v2 = 2131886206;
        public static final int mix__3_enhanced = 2131886207;
        public static final int mix__3_v2 = 2131886208;
        public static final int mixsbs_oled = 2131886209;
        public static final int mixsbs_oled_enhance = 2131886210;
        public static final int model_opt = 2131886212;
        public static final int new_ray_cast = 2131886222;
        public static final int pict_f = 2131886229;
        public static final int pict_f_enhanced = 2131886230;
        public static final int pict_f_enhanced_100 = 2131886231;
        public static final int pict_f_enhanced_oled = 2131886232;
        public static final int pict_f_oled = 2131886233;
        public static final int pubkey = 2131886240;
        public static final int pupil_cpu_extreme = 2131886241;
        public static final int pupil_int8in_floatout = 2131886242;
        public static final int pupil_int8in_floatout_batch2 = 2131886243;
        public static final int rain_f = 2131886245;
        public static final int reg_0924dark_lite = 2131886253;
        public static final int roi_fp1 = 2131886259;
        public static final int roi_fp2 = 2131886260;
        public static final int run_tflite = 2131886261;
        public static final int spr_mix = 2131886280;
        public static final int spr_off_pict = 2131886281;
        public static final int vert = 2131886303;
        public static final int view_1 = 2131886304;
        public static final int view_n = 2131886305;
        public static final int view_nn = 2131886306;
        public static final int view_nn_enhanced = 2131886307;
        public static final int xy___v = 2131886332;
        public static final int xy_color_v = 2131886333;
        public static final int xyst_bg_fill_f = 2131886334;
        public static final int xyst_bg_fill_v = 2131886335;
        public static final int xyst_downsample_f = 2131886336;
        public static final int xyst_downsample_v = 2131886337;
        public static final int xyst_draw_f = 2131886338;
        public static final int xyst_draw_v = 2131886339;
        public static final int xyst_extract_f = 2131886340;
        public static final int xyst_extract_v = 2131886341;
        public static final int xyst_gray_f = 2131886342;
        public static final int xyst_gray_v = 2131886343;
        public static final int xyst_linear_f = 2131886344;
        public static final int xyst_linear_v = 2131886345;
        public static final int xyst_mask_f = 2131886346;
        public static final int xyst_mask_v = 2131886347;
        public static final int xyst_move_f = 2131886348;
        public static final int xyst_move_v = 2131886349;
        public static final int xyst_point_f = 2131886350;
        public static final int xyst_point_v = 2131886351;
        public static final int xyst_spr_f = 2131886352;
        public static final int xyst_threshold_f = 2131886353;
        public static final int xyst_threshold_v = 2131886354;
        public static final int xyst_v = 2131886355;
        public static final int xyst_v3 = 2131886356;
        public static final int xyst_v_new = 2131886357;
        public static final int xyst_v_new_3 = 2131886358;
        public static final int zxc3 = 2131886366;

        private raw() {}
    }

    public static final class string {
        public static final int appId = 2131951692;
        public static final int calibIO = 2131951724;
        public static final int calibrate_flag = 2131951725;
        public static final int pref_CalibrationParam = 2131952430;
        public static final int pref_acoef = 2131952431;
        public static final int pref_angle_error = 2131952432;
        public static final int pref_bcoef = 2131952433;
        public static final int pref_cam_coef_d1 = 2131952434;
        public static final int pref_cam_coef_d2 = 2131952435;
        public static final int pref_cam_coef_k_p = 2131952436;
        public static final int pref_cam_coef_n_p = 2131952437;
        public static final int pref_cam_quality = 2131952438;
        public static final int pref_dhvoList = 2131952439;
        public static final int pref_dist_coef = 2131952440;
        public static final int pref_enhanced3DParamsStr = 2131952441;
        public static final int pref_film_type = 2131952442;
        public static final int pref_film_type_p = 2131952443;
        public static final int pref_gain_b = 2131952444;
        public static final int pref_gain_g = 2131952445;
        public static final int pref_gain_r = 2131952446;
        public static final int pref_golden_x = 2131952447;
        public static final int pref_golden_y = 2131952448;
        public static final int pref_h3_error = 2131952449;
        public static final int pref_hcoef1 = 2131952450;
        public static final int pref_hcoef1_p = 2131952451;
        public static final int pref_hcoef2 = 2131952452;
        public static final int pref_hcoef2_p = 2131952453;
        public static final int pref_hcoef3 = 2131952454;
        public static final int pref_hcoef3_p = 2131952455;
        public static final int pref_hor_pitch = 2131952456;
        public static final int pref_hpitch_error = 2131952457;
        public static final int pref_measuredVersion = 2131952458;
        public static final int pref_mirrorCalibBrightness = 2131952459;
        public static final int pref_mirrorCalibDist = 2131952460;
        public static final int pref_oled = 2131952461;
        public static final int pref_ori = 2131952462;
        public static final int pref_pgdBx1 = 2131952463;
        public static final int pref_pgdBx2 = 2131952464;
        public static final int pref_pgdBy1 = 2131952465;
        public static final int pref_pgdBy2 = 2131952466;
        public static final int pref_pgdGx1 = 2131952467;
        public static final int pref_pgdGx2 = 2131952468;
        public static final int pref_pgdGy1 = 2131952469;
        public static final int pref_pgdGy2 = 2131952470;
        public static final int pref_pgdRx1 = 2131952471;
        public static final int pref_pgdRx2 = 2131952472;
        public static final int pref_pgdRy1 = 2131952473;
        public static final int pref_pgdRy2 = 2131952474;
        public static final int pref_pixel_geom = 2131952475;
        public static final int pref_rainbow_box_position = 2131952476;
        public static final int pref_refLRDistLength = 2131952477;
        public static final int pref_refLensPositionX = 2131952478;
        public static final int pref_refLensPositionY = 2131952479;
        public static final int pref_server_ip_address = 2131952480;
        public static final int pref_shift_coef1 = 2131952481;
        public static final int pref_shift_coef2 = 2131952482;
        public static final int pref_shift_coef3 = 2131952483;
        public static final int pref_shift_coef4 = 2131952484;
        public static final int pref_shift_coef_a_p = 2131952485;
        public static final int pref_shift_coef_b_p = 2131952486;
        public static final int pref_shift_coef_c_p = 2131952487;
        public static final int pref_shift_coef_d_p = 2131952488;
        public static final int pref_shift_dist_35 = 2131952489;
        public static final int pref_shift_dist_35_p = 2131952490;
        public static final int pref_shift_dist_z1 = 2131952491;
        public static final int pref_shift_dist_z1_p = 2131952492;
        public static final int pref_shift_dist_z2 = 2131952493;
        public static final int pref_shift_dist_z2_p = 2131952494;
        public static final int pref_shift_dist_z3 = 2131952495;
        public static final int pref_shift_dist_z3_p = 2131952496;
        public static final int pref_shift_error = 2131952497;
        public static final int pref_v3_error = 2131952498;
        public static final int pref_vcoef1 = 2131952499;
        public static final int pref_vcoef1_p = 2131952500;
        public static final int pref_vcoef2 = 2131952501;
        public static final int pref_vcoef2_p = 2131952502;
        public static final int pref_vcoef3 = 2131952503;
        public static final int pref_vcoef3_p = 2131952504;
        public static final int pref_ver_pitch = 2131952505;
        public static final int pref_view_coef = 2131952506;
        public static final int pref_view_offset = 2131952507;
        public static final int pref_vpitch_error = 2131952508;
        public static final int pref_wcoef1 = 2131952509;
        public static final int pref_wcoef2 = 2131952510;
        public static final int pref_wcoef3 = 2131952511;
        public static final int qLicHeader = 2131952520;
        public static final int view_offset_coef = 2131952687;

        private string() {}
    }
}
