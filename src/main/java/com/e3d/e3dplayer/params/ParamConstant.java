/*
 * Builds the list of selectable parameter sets: a fixed, ordered set of built-in rows, then any
 * .qasc or .qasn files found on external storage. Each row is a ParamModel holding a display
 * label, a comma-separated list of device model strings (sometimes empty) and a value. For
 * built-in rows the value is one or more identifiers; for scanned files it is an absolute path.
 * getParamLists rebuilds everything on each call, so newly copied files appear without a restart,
 * and BASE_PATH is the only state it reads.
 */
package com.e3d.e3dplayer.params;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every member is static, so callers never need an instance.
 */
public class ParamConstant {
    /**
     * Root of primary external storage, resolved once when the class loads. It is public and not
     * final, so any code can repoint it, and the next getParamLists call then scans the new
     * location for both the qasc subfolder and the root itself.
     */
    public static String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Returns a new mutable ArrayList on each call, so a caller may sort or filter it without
     * affecting others. Order is fixed: built-in rows in the order written, then files from the
     * qasc folder, then files from the storage root. File I/O runs on the calling thread, and with
     * no readable storage the method still returns every built-in row.
     */
    public static List<ParamModel> getParamLists() {
        List<ParamModel> paramModels = new ArrayList<>();
        // The models field can pack several alternatives separated by commas; here five strings
        // share one row and one value. Nothing in this method splits or checks these strings, so
        // each row's format is only enforced where the list is read.
        paramModels.add(new ParamModel("TablePC10.8", "X20L,KX20,M18,TablePC,tablePC", "abao_x20l_101_2k_ft0_"));
        paramModels.add(new ParamModel("TablePC10.8_n", "tb8781p1_64", "alps_tb8781p1_64_ft0_"));
        paramModels.add(new ParamModel("TablePC10.1", "Q110", "tigers_q110_ft0_"));
        paramModels.add(new ParamModel("A523 PRO 10.1", "A523 PRO", "a523_pro_v1"));
        paramModels.add(new ParamModel("Q12Pro", "Q12Pro", "qti_q12pro_ft0_"));
        paramModels.add(new ParamModel("iNTab10-8781K", "iNTab10-8781K-Dev", "intab10_8781k_dev_ft0_"));
        paramModels.add(new ParamModel("H101", "H101,SPC_08101", "iwill_spc_08101_ft0_"));
        paramModels.add(new ParamModel("YF_022A", "YF_022A", "rockchip_yf_022a_ft0_"));
        paramModels.add(new ParamModel("rk3588", "rk3588", "rockchip_rk3588_ft0_"));
        paramModels.add(new ParamModel("rk3588_s", "rk3588_s", "rockchip_rk3588_s_ft0_"));

        paramModels.add(new ParamModel("CP05", "CP05,BL-MU00A", "coolpad_cp05_ft0_"));
        // A value can likewise hold more than one identifier separated by commas, here two; many
        // later rows follow the same two-part pattern.
        paramModels.add(new ParamModel("CP25", "CP3NV1,CP25P,CP27", "coolpad_cp3nv1_ft0_,coolpad_cp3nv1_p_ft0_"));
        // An empty models string leaves the row with no device text; it still appears in the list
        // with its display name and value.
        paramModels.add(new ParamModel("cp25_inner", "", "cp25_inner_h,cp25_inner_v"));
        paramModels.add(new ParamModel("Z9101", "Z9101", "zte_nubia_8150n_ft0_"));
        paramModels.add(new ParamModel("Z9101_new", "", "z9101_new_landscape,z9101_new_port"));
        paramModels.add(new ParamModel("BRT-AN09", "BRT-AN09", "honor_brt_an09_ft0_"));
        paramModels.add(new ParamModel("QYJ-3D", "QYJ-3D", "bmax_qyj_3d_ft0_"));
        paramModels.add(new ParamModel("天翼一号", "TYH211U", "tianyi1hao2021_tyh211u_ft1_"));


        paramModels.add(new ParamModel("NX713J", "NX713J", "nubia_z50s_pro"));
        paramModels.add(new ParamModel("x100s-v2359a", "V2359A", "x100s_v2359a_land,x100s_v2359a_port"));

        paramModels.add(new ParamModel("TB371FC", "TB371FC", "tb371fc_land"));
        paramModels.add(new ParamModel("T Tablet", "T Tablet", "t_tablet_land"));
        paramModels.add(new ParamModel("ELITE 1", "ELITE 1", "pad_elite_01"));
        paramModels.add(new ParamModel("T Phone 2 pro", "T Phone 2 pro", "t_phone_2_pro_land,t_phone_2_pro_port"));
        paramModels.add(new ParamModel("Z2352N", "KONKA K105", "z2352n_land,z2352n_port"));
        paramModels.add(new ParamModel("KONKA K105", "", "konka_k105_land"));
        paramModels.add(new ParamModel("LY3D", "LY3D", "ly3d_land"));
        paramModels.add(new ParamModel("iPlay50_mini_Pro", "iPlay50_mini_Pro", "iplay50_mini_pro_land,iplay50_mini_pro_port"));
        paramModels.add(new ParamModel("SM-S918B/DS", "SM-S918B/DS", "sms918b_land,sms918b_port"));
        paramModels.add(new ParamModel("V2419A", "V2419A", "v2419a_land,v2419a_port"));
        paramModels.add(new ParamModel("24091RPADC-T205", "24091RPADC", "xiaomi_pro_24091rpadc_t205_land"));
        paramModels.add(new ParamModel("小米平板7 Type-A", "", "xiaomi_7_pad_a_land"));
        paramModels.add(new ParamModel("小米平板7 pro Type-A", "", "xiaomi_pro_24091rpadc_a_land"));
        paramModels.add(new ParamModel("小米21051182C", "21051182C", "xiaomi_21051182c_ft0_"));
        paramModels.add(new ParamModel("小米平板7 pro Type-B", "", "xiaomi_pro_24091rpadc_b_land"));
        paramModels.add(new ParamModel("xiaomi14-23127pn0cc", "23127PN0CC", "xiaomi14_23127pn0cc_land,xiaomi14_23127pn0cc_port"));
        // Three model strings map to one value, so a further variant of the same hardware can be
        // added by extending this comma list instead of adding a row.
        paramModels.add(new ParamModel("xiaomi_pad_6_s870", "23043RP34G,23043RP34C,23046RP50C", "xiaomi_pad_6_s870"));
        paramModels.add(new ParamModel("xiaomipad7_180", "Xiaomi Pad 7", "xiaomipad7_180_land"));
        paramModels.add(new ParamModel("zhenxiang_1331", "1331", "zhenx_1331_qas"));
        paramModels.add(new ParamModel("xiaomipad5pro", "M2105K81C", "xiaomipad5pro"));
        paramModels.add(new ParamModel("xiaomi_pro_24091rpadc", "", "xiaomi_pro_24091rpadc_land,xiaomi_pro_24091rpadc_port"));
        paramModels.add(new ParamModel("小米7 himax", "", "xiaomi_24091rpadc_himax_land"));
        paramModels.add(new ParamModel("小米平板8", "25097RP43C", "xiao_pad_8_land"));
        paramModels.add(new ParamModel("xiaomi8 landscape & portrait", "", "xiao_pad_8_land,xiao_pad_8_port"));
        paramModels.add(new ParamModel("xiaomi8 portrait only", "", "-1,xiao_pad_8_port"));
        paramModels.add(new ParamModel("小米平板8 pro", "25091RP04C", "xiao_pad_8_pro_land"));
        paramModels.add(new ParamModel("小米平板9", "M656BA", "xiaomi_pad_9_land"));

        paramModels.add(new ParamModel("Redmi2405CPRFDC", "2405CPRFDC", "redmi_2405cprfdc"));
        paramModels.add(new ParamModel("Redmi2405CPRFDC180", "", "redmi_2405cprfdc_180"));
        paramModels.add(new ParamModel("Redmi Pad Pro A", "", "xiaomi_2405crpfdc"));
        paramModels.add(new ParamModel("Redmi Pad Pro B", "2405CRPFDC", "redmi_pad_pro_type_b"));
        paramModels.add(new ParamModel("Redmi2405CPRFDC205", "", "redmi_2405cprfdc_205"));
        paramModels.add(new ParamModel("Redmi2405CPRFDC230", "", "redmi_2405cprfdc_230"));
        //红米12.1寸B款
        paramModels.add(new ParamModel("红米12.1寸B款", "", "hongmi_12_1_b_land"));
        paramModels.add(new ParamModel("红米12.1寸B款 新款", "", "hongmi_12_1_b_new_land"));
        paramModels.add(new ParamModel("红米12.1寸B款 Mira", "", "red_b3"));
        paramModels.add(new ParamModel("iPlay 60 Pad Pro", "alldocube,T1201", "alldocube_t1201"));
        paramModels.add(new ParamModel("Kuwan_Pad_Pro_A", "Kuwan_Pad_Pro", "kuwan_pad_pro_a"));
        paramModels.add(new ParamModel("Kuwan_Pad_Pro_B", "", "kuwan_pad_pro_b"));
        paramModels.add(new ParamModel("Kuwan_Pad_Pro_0", "", "alldocube_kuwan_pad_pro_ft0_"));
        paramModels.add(new ParamModel("kuwan_pad_pro_20250508", "", "kuwan_pad_pro_0508"));
        // This row reuses the previous row's whole value as its first comma part and adds a second
        // one, so value is not unique across rows.
        paramModels.add(new ParamModel("Kuwan_Pad_Pro_横竖通用", "", "kuwan_pad_pro_0508,kuwan_pad_pro_0508_port"));

        paramModels.add(new ParamModel("F11", "F11-25-1", "f11"));
        paramModels.add(new ParamModel("F11_230_w_jxjyu", "F11", "f11_230_w_jxjyu"));
        paramModels.add(new ParamModel("m1095G-JK-12.1", "M1095G", "m1095g_jk_12_1"));
        paramModels.add(new ParamModel("G1096JW_NT_230", "", "g1096jw_nt_230"));
        paramModels.add(new ParamModel("G128NW_HRA_205", "G128NW", "g128nw_hra_205"));
        paramModels.add(new ParamModel("huawei P30", "ELE-", "huawei_ele_al00_ft0_"));

        paramModels.add(new ParamModel("HW50se", "JLH", "honor_jlh_an00_ft1_"));

        paramModels.add(new ParamModel("Mate 70 Pro", "PLR-AL00", "meta_70"));


        paramModels.add(new ParamModel("HW-mate8", "VYG-AL00", "hw_mate80_land"));
        paramModels.add(new ParamModel("mate80 pro", "SGT-AL00", "huawei_meat_80_pro_land,huawei_meat_80_pro_port"));
        // Same models string as the row above, and other rows repeat strings too. A lookup by
        // device string can therefore hit more than one row, and which one applies depends on how
        // the reader walks this ordered list.
        paramModels.add(new ParamModel("mate80 pro 125", "SGT-AL00", "huawei_meat_80_pro_125_land,huawei_meat_80_pro_125_port"));
        paramModels.add(new ParamModel("mate80 pro max 125", "SGT-AL10", "mate_80_promax_125_land,mate_80_promax_125_port"));
        paramModels.add(new ParamModel("mate 80 125", "", "mate_80_pro_125_land,mate_80_pro_125_port"));
        paramModels.add(new ParamModel("榮耀MagicPad 13", "GDI-W09", "magicpad_13"));
        paramModels.add(new ParamModel("榮耀MagicPad 13nt230", "GDI-W09", "magicpad_13_nt230_land"));
        paramModels.add(new ParamModel("荣耀500 Pro", "MEP-AN00", "mep_an00_lang,mep_an00_port"));


        //三星
        paramModels.add(new ParamModel("GalaxyS24Ultra", "SM-S928,SM-S928U1,SM-S9280", "sm_9280_land,sm_9280_port"));
        paramModels.add(new ParamModel("GalaxyS24+", "SM-S926", "sm_9260_land,sm_9260_port"));

        paramModels.add(new ParamModel("S8200 nt SP140", "S8200", "s8200_nt_sp140_land,s8200_nt_sp140_port"));
        paramModels.add(new ParamModel("S8200 nt SP115", "", "s8200_nt_sp115_land,s8200_nt_sp115_port"));

        paramModels.add(new ParamModel("Galaxy S25+", "SM-S936B/DS,SM-S936B", "galaxy_s25_plus_land,galaxy_s25_plus_port"));
        paramModels.add(new ParamModel("Galaxy S25 Ultra", "SM-S938B/DS,SM-S938B", "galaxy_s25_ultra_land,galaxy_s25_ultra_port"));

        paramModels.add(new ParamModel("E051Z-nt-115", "E051Z", "e051z_nt_sp115_land,e051z_nt_sp115_port"));

        paramModels.add(new ParamModel("JKW N12", "JKW_N12", "jkw_12_1_205_land"));
        paramModels.add(new ParamModel("JKW-N12-新", "JKW_N12", "jkw_12_1_205_new_land"));
        // Three rows share this same second value part, so one identifier can serve several rows.
        paramModels.add(new ParamModel("Touch P1", "P1", "touch_p1_land,touch_all_port"));
        paramModels.add(new ParamModel("Touch 100", "WP100", "wp100_nt_140_land,wp100_nt_140_port"));
        paramModels.add(new ParamModel("Touch 200", "WP210", "touch200_land,touch_all_port"));
        paramModels.add(new ParamModel("Touch 200Pro", "WP200 Pro", "touch200_pro_land,touch_all_port"));
        paramModels.add(new ParamModel("Touch Pro35", "WP35", "touch_wp35pro_land,touch_wp35pro_port"));

        paramModels.add(new ParamModel("JY-11.5寸平板", "tb8792p1_64", "tb8792p1_64_jy_11_5_land"));
        paramModels.add(new ParamModel("13.3寸-NT-MYG", "1332", "myg_13_5_in_land"));
        paramModels.add(new ParamModel("12.1寸-NT-MYYG", "T1202H", "myyg_12_1_nt_land"));

        //N16
        paramModels.add(new ParamModel("N16", "N16", "n16_land"));
        // This row and its neighbours all carry one identical models string with different values,
        // so only the display name tells them apart.
        paramModels.add(new ParamModel("N16-out-paste", "N16", "n16_out_paste_land"));
        paramModels.add(new ParamModel("N16 LC LENS", "N16", "n16_land_lc_len,n16_port_lc_len"));

        paramModels.add(new ParamModel("N16-205-NT-760", "N16", "n16_205_nt_760"));

        paramModels.add(new ParamModel("11.5寸-NT-ML", "aiot8391p3_64_bsp", "ml_11_5_in_land"));
        paramModels.add(new ParamModel("荣耀平板20", "HEY4-W09", "hey4_w09_land"));
        paramModels.add(new ParamModel("11.5寸", "aiot8391p3_64_bsp", "aiot8391p3_64_bsp_land"));

        paramModels.add(new ParamModel("荣耀magic_8", "BKQ-AN00", "magic_8_land,magic_8_port"));
        paramModels.add(new ParamModel("Pixel 11 Pro XL", "Pixel 11 Pro XL", "pixel_11_pro_xl_land,pixel_11_pro_xl_port"));

        paramModels.add(new ParamModel("Pixel 11 Pro", "Pixel 11 Pro", "pixel11pro_land,pixel11pro_port"));

        // 本地手动扫描加入
        String qascPath = BASE_PATH + "/qasc";// 推荐放入sdcard/qasc文件夹
        // The qasc subfolder is scanned first, so its files are listed before those found directly
        // in the storage root.
        File qascDir = new File(qascPath);
        // When the folder is missing or is a plain file, the scan is skipped silently; no error is
        // raised and no folder is created.
        if (qascDir.exists() && qascDir.isDirectory()) {
            // listFiles returns null when the directory cannot be read, for example without
            // storage permission, hence the null check below. Its order is not defined, so scanned
            // rows may come back in a different order between calls.
            File[] files = qascDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    // Only these two extensions are accepted, compared case-sensitively, so a name
                    // ending in .QASC is ignored; the test looks at the name alone.
                    if (fileName.endsWith(".qasc") || fileName.endsWith(".qasn")) {
                        // Name and models both become the (External) prefix plus the file name,
                        // and value becomes the full path. For my.qasn in the qasc folder this
                        // gives name (External)my.qasn and value BASE_PATH followed by
                        // /qasc/my.qasn.
                        paramModels.add(new ParamModel("(External)" + fileName, "(External)" + fileName, file.getPath()));
                    }
                }
            }
        }

        // 本地手动扫描加入
        String qascPath2 = BASE_PATH;
        // Second, non-recursive pass over the storage root itself, so files in any other subfolder
        // are never found.
        File qascDir2 = new File(qascPath2);
        if (qascDir2.exists() && qascDir2.isDirectory()) {
            File[] files = qascDir2.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".qasc") || fileName.endsWith(".qasn")) {
                        // A file with the same name in both locations yields two rows with
                        // identical name and models but different paths.
                        paramModels.add(new ParamModel("(External)" + fileName, "(External)" + fileName, file.getPath()));
                    }
                }
            }
        }

        // With neither folder present, the list holds only the built-in rows.
        return paramModels;
    }
}
