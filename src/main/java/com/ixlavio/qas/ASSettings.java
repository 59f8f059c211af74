/*
 * Keeps a display's calibration values in one private SharedPreferences file, where each landscape
 * key has a portrait twin made by appending "port" to the same key. Values arrive by two routes.
 * Encrypted text is decrypted and, if its first line passes String_tool.isFirstLineQasn,
 * set_file_for_q walks it section by section; otherwise Qasc_tool decodes the raw bytes, which are
 * written in one editor batch. get_file_for_q emits the same section text for export. A separate
 * path loads the H3, V3 and shift error values from a document, delta files or a server, then
 * posts them back with a static one-second debounce.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixlavio.qasload.CalibParamWriter;
import com.nordanix.licensemanager.Post_tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import telviro.AesCipher;
import telviro.DeviceInfoHelper;
import telviro.MediaStoreFiles;
import telviro.NetworkChecker;
import telviro.ResourceUtils;
import telviro.ScreenOrientationHelper;
import telviro.String_tool;

/**
 * Instances cache no values; every getter reads prefs at call time. Because Android hands out one
 * SharedPreferences object per file name in a process, two instances built on the same app see
 * each other's writes at once.
 */
public final class ASSettings {

    private final static String SETTINGS_FILE = "qas.st";
    /**
     * Name of the private app file where setDisplayFile and setDisplayFile_port save a custom
     * pixel geometry. The file holds the geometry id converted by FileUtil.intToBytes, followed by
     * whatever geometry.writeTo emits.
     */
    private final static String CUSTOM_PG_FILE = "custompg.bin";

    /**
     * Static, so the one-second debounce in hvo_post_to_server covers every instance in the
     * process. The value 0 means no post has been attempted yet, and that case is never skipped.
     */
    private static long lastPostTime = 0;

    private static final String LOG_TAG = "ASSettings";

    /**
     * The fifth shift coefficient uses this literal key rather than a string resource. The
     * portrait copy appends "port", and both read back as 1.0 when absent, unlike the other four
     * coefficients, which default to 0.
     */
    private final String mCoeffKey = "MCoeff";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Called by the import dialog after its Ok handler has run a load. It is called whatever the
     * load returned, so implementations must check the stored values themselves.
     */
    public interface ISettingsLoader{
        void onLoadFinished();
    }

    /**
     * The preference file name comes from the R.string.appId resource. MODE_PRIVATE keeps it
     * readable only by this app's uid.
     */
    public ASSettings(Context ctx) {
        context = ctx;
        prefs = context.getSharedPreferences(context.getString(R.string.appId), Context.MODE_PRIVATE);
    }

    /**
     * Tests only whether the three landscape keys exist, whatever their values. setDisplayFile
     * writes all three, but setDisplayFile_port writes only the "port" variants, so a
     * portrait-only import leaves this false.
     */
    public boolean hasDisplay() {
        return hasPref(R.string.pref_hor_pitch) && hasPref(R.string.pref_ver_pitch) && hasPref(R.string.pref_pixel_geom);
    }

    /**
     * Both keys are written by setDisplayFile, with the view offset forced to 0. Any successful
     * landscape binary import therefore makes this true, even though the offset is zero.
     */
    public boolean isAdjusted() {
        return hasPref(R.string.pref_angle_error) && hasPref(R.string.pref_view_offset);
    }

    /**
     * Horizontal and vertical pitch errors read back as 0 when they were never stored.
     */
    public float getHPitchError() {
        return prefs.getFloat(context.getString(R.string.pref_hpitch_error), 0.0f);
    }

    public float getVPitchError() {
        return prefs.getFloat(context.getString(R.string.pref_vpitch_error), 0.0f);
    }

    public float getAngleError() {
        return prefs.getFloat(context.getString(R.string.pref_angle_error), 0.0f);
    }

    public void setAngleError(float val) {
        prefs.edit().putFloat(context.getString(R.string.pref_angle_error), val).apply();
    }

    /**
     * Four values in the fixed order 35, z1, z2, z3. The same order is used by setShiftDistCoefs
     * and by row 0 of shiftIds in setDisplayFile, which fills them from params.rightCoeffs[0].
     */
    public float[] getShiftDistCoefs() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_shift_dist_35), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z3), 0.0f)};
    }
    /**
     * The "_p" keys form a separate landscape set, not the portrait "port" suffix; setDisplayFile
     * fills them from row 1 of params.rightCoeffs.
     */
    public float[] getShiftDistCoefsP() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_shift_dist_35_p), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z1_p), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z2_p), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_dist_z3_p), 0.0f)};
    }

    /**
     * Each value is committed through its own editor. An array shorter than four throws
     * ArrayIndexOutOfBoundsException after the earlier entries have already been applied, leaving
     * a partial update.
     */
    public void setShiftDistCoefsP(float[] coefs)
    {
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_35_p), coefs[0]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z1_p), coefs[1]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z2_p), coefs[2]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z3_p), coefs[3]).apply();
    }

    /**
     * Same layout and the same partial-write behaviour as setShiftDistCoefsP, on the unsuffixed
     * keys.
     */
    public void setShiftDistCoefs(float[] coefs) {
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_35), coefs[0]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z1), coefs[1]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z2), coefs[2]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_shift_dist_z3), coefs[3]).apply();
    }

    /**
     * Returns [x, y] for landscape only; getRefLensPosition_port reads the portrait pair.
     */
    public float[] getRefLensPosition() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_refLensPositionX), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_refLensPositionY), 0.0f)};
    }

    /**
     * Written by setRefLRDistLength, applyD1D2 (the value after the mirror distance) and
     * setDisplayFile (params.focalLength). It is emitted as the last field of the D1D2 export
     * line.
     */
    public float getRefLRDistLength() {
        return prefs.getFloat(context.getString(R.string.pref_refLRDistLength), 0.0f);
    }

    public void setRefLensPosition(float[] coefs) {
        prefs.edit().putFloat(context.getString(R.string.pref_refLensPositionX), coefs[0]).apply();
        prefs.edit().putFloat(context.getString(R.string.pref_refLensPositionY), coefs[1]).apply();
    }

    /**
     * Both branches create an editor the same way and differ only in the key. This pattern,
     * followed by one putFloat and apply, repeats across the orientation-aware setters below.
     */
    public void setRefLRDistLength(float val,boolean isport) {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_refLRDistLength) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_refLRDistLength);
        }

        editor.putFloat(key, val).apply();
    }

    /**
     * Six values, h1..h3 then v1..v3. Index 1 doubles as the H3 error and index 4 as the V3 error,
     * through getH3Error and getV3Error, so any code rewriting this array also rewrites those
     * errors.
     */
    public float[] getDistanceCoefs() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_hcoef1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_hcoef2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_hcoef3), 0.0f),

                prefs.getFloat(context.getString(R.string.pref_vcoef1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_vcoef2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_vcoef3), 0.0f)};
    }

    /**
     * One editor and one apply, so all six portrait values land together. An array shorter than
     * six throws before apply, and nothing is written.
     */
    public void setDistanceCoefsPort(float[] coeffs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(context.getString(R.string.pref_hcoef1) + "port", coeffs[0]);
        editor.putFloat(context.getString(R.string.pref_hcoef2) + "port", coeffs[1]);
        editor.putFloat(context.getString(R.string.pref_hcoef3) + "port", coeffs[2]);
        editor.putFloat(context.getString(R.string.pref_vcoef1) + "port", coeffs[3]);
        editor.putFloat(context.getString(R.string.pref_vcoef2) + "port", coeffs[4]);
        editor.putFloat(context.getString(R.string.pref_vcoef3) + "port", coeffs[5]);
        editor.apply();
    }
    /**
     * Landscape counterpart. setH3Error and setV3Error reach the stored values by reading all six,
     * changing one slot and writing all six back through here.
     */
    public void setDistanceCoefs(float[] coeffs)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(context.getString(R.string.pref_hcoef1), coeffs[0]);
        editor.putFloat(context.getString(R.string.pref_hcoef2), coeffs[1]);
        editor.putFloat(context.getString(R.string.pref_hcoef3), coeffs[2]);

        editor.putFloat(context.getString(R.string.pref_vcoef1), coeffs[3]);
        editor.putFloat(context.getString(R.string.pref_vcoef2), coeffs[4]);
        editor.putFloat(context.getString(R.string.pref_vcoef3), coeffs[5]);
        editor.apply();
    }

    /**
     * Order A, B, w1, w2, w3, matching the labels of the ABW export line and the slots applyABW
     * fills.
     */
    public float[] getDHVOCoefs() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_acoef), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_bcoef), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef3), 0.0f)};
    }

    /**
     * The first four values are applied one at a time in each branch. The w3 write is deferred:
     * each branch only picks its editor, key and value, and both converge on the shared put below.
     */
    public void setDHVOCoefs(float[] coeffs,boolean isport) {

        SharedPreferences.Editor editor;
        String key;
        float value;
        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_acoef) + "port";
            editor.putFloat(key, coeffs[0]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_bcoef) + "port";
            editor.putFloat(key, coeffs[1]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_wcoef1) + "port";
            editor.putFloat(key, coeffs[2]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_wcoef2) + "port";
            editor.putFloat(key, coeffs[3]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_wcoef3) + "port";
            value = coeffs[4];
        } else {
            prefs.edit().putFloat(context.getString(R.string.pref_acoef), coeffs[0]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_bcoef), coeffs[1]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_wcoef1), coeffs[2]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_wcoef2), coeffs[3]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_wcoef3);
            value = coeffs[4];
        }

        // Writes w3 for whichever orientation was chosen above; the array must hold at least five
        // entries.
        editor.putFloat(key, value).apply();

    }

    /**
     * Zeroed by every binary import in setDisplayFile.
     */
    public float getDistanceCoef() {
        return prefs.getFloat(context.getString(R.string.pref_dist_coef), 0.0f);
    }

    public void setDistanceCoef(float val) {
        prefs.edit().putFloat(context.getString(R.string.pref_dist_coef), val).apply();
    }

    public float getGoldenPointX()
    {
        return prefs.getFloat(context.getString(R.string.pref_golden_x), 0.0f);
    }

    public float getGoldenPointY()
    {
        return prefs.getFloat(context.getString(R.string.pref_golden_y), 0.0f);
    }


    public void setGoldenPointX(float x)
    {
        prefs.edit().putFloat(context.getString(R.string.pref_golden_x), x).apply();
    }

    public void setGoldenPointY(float y)
    {
        prefs.edit().putFloat(context.getString(R.string.pref_golden_y), y).apply();
    }

    /**
     * Defaults to 1.0 rather than 0 when unset.
     */
    public float getMirrorCalibPreferBrightness() {
        return prefs.getFloat(context.getString(R.string.pref_mirrorCalibBrightness), 1.0f);
    }

    public void setMirrorCalibPreferBrightness(float val) {
        prefs.edit().putFloat(context.getString(R.string.pref_mirrorCalibBrightness), val).apply();
    }


    /**
     * Zeroed by every binary import in setDisplayFile, which also makes isAdjusted true.
     */
    public float getViewOffset() {
        return prefs.getFloat(context.getString(R.string.pref_view_offset), 0.0f);
    }

    /**
     * Also zeroed by binary imports.
     */
    public float getViewCoef() {
        return prefs.getFloat(context.getString(R.string.pref_view_coef), 0.0f);
    }

    public void setViewCoef(float val)
    {
        prefs.edit().putFloat(context.getString(R.string.pref_view_coef), val).apply();
    }

    /**
     * Defaults to 50 when never set.
     */
    public int getCameraQuality() {
        return prefs.getInt(context.getString(R.string.pref_cam_quality), 50);
    }

    /**
     * Landscape D1; the D1D2 export reads it through getDistCoefD, and portrait code uses
     * getDistCoefD_port.
     */
    public float getDistCoefD1() { return prefs.getFloat(context.getString(R.string.pref_cam_coef_d1), 0.0f); }

    public float getDistCoefD2() { return prefs.getFloat(context.getString(R.string.pref_cam_coef_d2), 0.0f); }

    /**
     * Returns [D1, D2], matching row 0 of the ids table in setDisplayFile, which fills them from
     * params.clipRange[0].
     */
    public float[] getDistCoefD(){
        return new float[] {prefs.getFloat(context.getString(R.string.pref_cam_coef_d1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_cam_coef_d2), 0.0f)};
    }

    /**
     * N and K come from row 1 of params.clipRange in setDisplayFile.
     */
    public float getDistCoefNP() { return prefs.getFloat(context.getString(R.string.pref_cam_coef_n_p), 0.0f); }

    public float getDistCoefKP()
    {
        return prefs.getFloat(context.getString(R.string.pref_cam_coef_k_p), 0.0f);
    }



    /**
     * Stores the id returned by params.geometry.getId() on binary import; 0 when never set.
     */
    public int getPixelGeometry() {
        return prefs.getInt(context.getString(R.string.pref_pixel_geom), 0);
    }

    /**
     * Binary imports store the absolute value of params.sampleRate here, so -2 is stored as 2.
     */
    public int getFilmType() {
        return prefs.getInt(context.getString(R.string.pref_film_type), 0);
    }

    /**
     * Defaults to slot 0 when never chosen.
     */
    public int getSelectedRainbowBox() {
        return prefs.getInt(context.getString(R.string.pref_rainbow_box_position), 0);
    }

    public void setViewOffset(float val) {
        prefs.edit().putFloat(context.getString(R.string.pref_view_offset), val).apply();
    }

    /**
     * Single-value form of setDistCoefD; applyD1D2 uses it with the parsed D1.
     */
    public void setDistCoefD1(float val,boolean isport) {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d1) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d1);
        }

        editor.putFloat(key, val).apply();
    }
    /**
     * Single-value form for D2, also called by applyD1D2.
     */
    public void setDistCoefD2(float val,boolean isport) {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d2) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d2);
        }

        editor.putFloat(key, val).apply();
    }

    /**
     * Needs at least two entries: val[0] is D1, val[1] is D2. D1 is applied first, and D2 goes
     * through the shared write below.
     */
    public void setDistCoefD(float[] val,boolean isport)
    {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d1) + "port";
            editor.putFloat(key, val[0]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d2) + "port";
        } else {
            prefs.edit().putFloat(context.getString(R.string.pref_cam_coef_d1), val[0]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_cam_coef_d2);
        }

        editor.putFloat(key, val[1]).apply();
    }

    public void setDistCoefNP(float val) {
        prefs.edit().putFloat(context.getString(R.string.pref_cam_coef_n_p), val).apply();
    }

    public void setDistCoefKP(float val)
    {
        prefs.edit().putFloat(context.getString(R.string.pref_cam_coef_k_p), val).apply();
    }

    /**
     * Builds the export text as pairs of lines, a section header and then one comma-separated
     * value line, in the order DHV, ABW, PGD, D1D2, WebCamReqSize, IsOled, WanaPara, Gain, Ori,
     * ending with a newline. Any key other than the one fixed string returns the literal "error
     * key", and the text itself is not encrypted here. set_file_for_q reads the same header names.
     */
    public String get_file_for_q(boolean isport, String crypto_key) {
        if (!crypto_key.equals("zxcasdfagasgsagasg")) {
            return "error key";
        }
        String the_file_char = "";
        the_file_char += "DHV" + "\n";
        if(isport) {
            // The DHVO list is copied as stored, with the default "0,0,0,0,0,5" if absent.
            the_file_char += getDHVOList_port();
        }else{
            the_file_char += getDHVOList();
        }
        the_file_char += "\n";
        // Label-value pairs such as "A,0.50000000,B,…". Locale.US keeps '.' as the decimal
        // separator so Float.parseFloat in applyABW reads the value back on any device locale.
        the_file_char += "ABW" + "\n";
        if(isport) {
            the_file_char += "A" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs_port()[0]) + ",";
            the_file_char += "B" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs_port()[1]) + ",";
            the_file_char += "w1" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs_port()[2]) + ",";
            the_file_char += "w2" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs_port()[3]) + ",";
            the_file_char += "w3" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs_port()[4]);
        }else{
            the_file_char += "A" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs()[0]) + ",";
            the_file_char += "B" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs()[1]) + ",";
            the_file_char += "w1" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs()[2]) + ",";
            the_file_char += "w2" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs()[3]) + ",";
            the_file_char += "w3" + "," + String.format(Locale.US, "%.8f", getDHVOCoefs()[4]);
        }
        the_file_char += "\n";
        // PGD values use float string concatenation, so 1.5f prints as "1.5", not the fixed eight
        // decimals used for ABW.
        the_file_char += "PGD" + "\n";
        if(isport) {
            the_file_char += "Rx1" + "," + getPGDData_port()[0] + ",";
            the_file_char += "Ry1" + "," + getPGDData_port()[1] + ",";
            the_file_char += "Gx1" + "," + getPGDData_port()[2] + ",";
            the_file_char += "Gy1" + "," + getPGDData_port()[3] + ",";
            the_file_char += "Bx1" + "," + getPGDData_port()[4] + ",";
            the_file_char += "By1" + "," + getPGDData_port()[5] + ",";
            the_file_char += "Rx2" + "," + getPGDData_port()[6] + ",";
            the_file_char += "Ry2" + "," + getPGDData_port()[7] + ",";
            the_file_char += "Gx2" + "," + getPGDData_port()[8] + ",";
            the_file_char += "Gy2" + "," + getPGDData_port()[9] + ",";
            the_file_char += "Bx2" + "," + getPGDData_port()[10] + ",";
            the_file_char += "By2" + "," + getPGDData_port()[11];
        }else{
            the_file_char += "Rx1" + "," + getPGDData()[0] + ",";
            the_file_char += "Ry1" + "," + getPGDData()[1] + ",";
            the_file_char += "Gx1" + "," + getPGDData()[2] + ",";
            the_file_char += "Gy1" + "," + getPGDData()[3] + ",";
            the_file_char += "Bx1" + "," + getPGDData()[4] + ",";
            the_file_char += "By1" + "," + getPGDData()[5] + ",";
            the_file_char += "Rx2" + "," + getPGDData()[6] + ",";
            the_file_char += "Ry2" + "," + getPGDData()[7] + ",";
            the_file_char += "Gx2" + "," + getPGDData()[8] + ",";
            the_file_char += "Gy2" + "," + getPGDData()[9] + ",";
            the_file_char += "Bx2" + "," + getPGDData()[10] + ",";
            the_file_char += "By2" + "," + getPGDData()[11];
        }
        the_file_char += "\n";
        // Produces, for example, "D1,0.1,D2,0.2,distX,33.0,65.5". The reference L/R length is
        // appended without a label, and applyD1D2 finds it as the element two places after
        // "distX".
        the_file_char += "D1D2" + "\n";
        if(isport) {
            the_file_char += "D1" + "," + getDistCoefD_port()[0] + ",";
            the_file_char += "D2" + "," + getDistCoefD_port()[1] + ",";
            the_file_char += "distX" + "," + getMirrorCalibDist_port() + ",";
            the_file_char += getRefLRDistLength_port();
        }else{
            the_file_char += "D1" + "," + getDistCoefD()[0] + ",";
            the_file_char += "D2" + "," + getDistCoefD()[1] + ",";
            the_file_char += "distX" + "," + getMirrorCalibDist() + ",";
            the_file_char += getRefLRDistLength();

        }
        the_file_char += "\n";
        the_file_char += "WebCamReqSize" + "\n";
        // Written as "width,height", the same shape that applyCameraSize splits.
        the_file_char += get_camera_size(isport)[0] + "," + get_camera_size(isport)[1];
        the_file_char += "\n";
        the_file_char += "IsOled" + "\n";
        if(isport) {
            // Written as "1" or "0"; on import, applyOledState treats any nonzero integer as true.
            the_file_char += getOledstate_port() ? "1" : "0";
        }else{
            the_file_char += getOledstate() ? "1" : "0";
        }
        the_file_char += "\n";
        the_file_char += "WanaPara" + "\n";
        if(isport) {
            the_file_char += getEnhanced3DParamsStr_port();
        }else{
            the_file_char += getEnhanced3DParamsStr();
        }
        the_file_char += "\n";

        the_file_char += "Gain" + "\n";
        if(isport) {
            the_file_char += getGainR_port() + "," + getGainG_port() + "," + getGainB_port();
        }else{
            the_file_char += getGainR() + "," + getGainG() + "," + getGainB();
        }
        the_file_char += "\n";

        // No HIMAX section is written, so passing this output back through set_file_for_q stores
        // HIMAX as false for that orientation.
        the_file_char += "Ori" + "\n";
        the_file_char += getOrientation_state(isport);
        the_file_char += "\n";

        return the_file_char;
    }

    /**
     * Reads "width,height" from a string pref, defaulting to "960,720". A stored value without a
     * comma or with non-integer parts throws from split indexing or Integer.parseInt.
     */
    public int[] get_camera_size(boolean isport) {
        String key;
        if(isport) {
             key = "camera_sizeport";
        }else{
             key = "camera_size";
        }
        String inputString = prefs.getString(key, "960,720");

        String[] splits = inputString.split(",");
        int[] size = new int[2];
        size[0] = Integer.parseInt(splits[0]);
        size[1] = Integer.parseInt(splits[1]);
        return size;
    }

    /**
     * Stored as a string "x,y" under a literal key, which setDisplayFile_port also writes directly
     * as "camera_sizeport".
     */
    public void set_camera_size(int x,int y,boolean isport) {

        if (isport) {
            prefs.edit().putString("camera_sizeport", x + "," + y).apply();
        }else{
            prefs.edit().putString("camera_size", x + "," + y).apply();
        }
    }

    /**
     * Walks the text line by line; when a line equals a known header, the next line is passed to
     * that section's parser. Unknown lines are skipped, so sections may come in any order. A
     * header on the final line throws ArrayIndexOutOfBoundsException, and sections handled before
     * it stay written. Without a HIMAX section the flag is forced to false.
     */
    public void set_file_for_q(String file, boolean isport) {
        String[] arg = file.split("\n");
        boolean is_himax = false;
        for (int i = 0; i < arg.length; i++) {
            if (arg[i].equals("DHV")) {
                setDHVOList(arg[i + 1],isport);
            } else if (arg[i].equals("ABW")) {
                applyABW(arg[i + 1],isport);
            }  else if (arg[i].equals("PGD")) {
                applyPgdString(arg[i + 1],isport);
            }else if (arg[i].equals("D1D2")) {
                applyD1D2(arg[i + 1],isport);
            } else if (arg[i].equals("WanaPara")) {
                setEnhanced3DParamsStr(arg[i + 1],isport);
            } else if (arg[i].equals("Gain")) {
                applyGains(arg[i + 1],isport);
            } else if (arg[i].equals("IsOled")) {
                applyOledState(arg[i + 1],isport);
            } else if (arg[i].equals("Ori")) {
                // The orientation payload must be a plain integer, or NumberFormatException
                // propagates to the caller.
                setOrientation_state(Integer.parseInt(arg[i + 1]),isport);
            } else if (arg[i].equals("WebCamReqSize")) {
                applyCameraSize(arg[i + 1],isport);
            } else if (arg[i].equals("HIMAX")) {
                applyHimax(arg[i + 1],isport);
                is_himax = true;
            }
        }
        if (!is_himax) {
            applyHimax("0",isport);
        }
    }

    /**
     * Uses the "qCalibration" folder at the root of external storage.
     */
    public static void showImportFromFileDialog(Context context, ISettingsLoader listener)
    {

        showImportFromFileDialog(context, "qCalibration", listener);
    }

    /**
     * Lists the calibration files in the folder as a single-choice dialog. On Ok it imports the
     * checked file with includeError true: into portrait keys when the screen is neither landscape
     * nor reverse landscape, otherwise into landscape keys. The listener is then notified.
     */
    public static void showImportFromFileDialog(final Context context, final String filefolder, final ISettingsLoader listener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose .qasc file to import:");

        // The same path string is captured by the Ok handler to rebuild the selected file's full
        // path.
        final String path = Environment.getExternalStorageDirectory().toString()+"/"+filefolder;
        File file = new File(path);

        // if directory doesn't exist, create it
        if (!file.exists()) {
            // mkdir creates only the last path element, so the folder's parent must already exist.
            file.mkdir();
        }

        File[] CalibrationFiles = file.listFiles();

        // listFiles returns null when the path is not a readable directory; that case shows a
        // toast instead of a dialog.
        if(CalibrationFiles != null) {

            ArrayList<CharSequence> fileList = new ArrayList<>();
            for (File qascFile : CalibrationFiles) {
                Log.d("Files", "FileName:" + qascFile.getName());
                if (qascFile.isFile() && qascFile.getName().endsWith(".qasc") || qascFile.getName().endsWith(".qasn")) {
                    fileList.add(qascFile.getName());
                }
            }
            // Item 0 starts checked. The click handler is empty because the Ok handler reads the
            // choice back from the dialog's ListView.
            builder.setSingleChoiceItems(fileList.toArray(new CharSequence[fileList.size()]), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }

            });

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AlertDialog dlg = (AlertDialog) dialog;
                    ListView listView = dlg.getListView();
                    int checkedPos = listView.getCheckedItemPosition();
                    // Guards against an empty list or no selection, in which case Ok closes the
                    // dialog without loading and without calling the listener.
                    if (checkedPos < 0 || checkedPos >= listView.getAdapter().getCount()) {
                        return;
                    }
                    Object selectedFile = listView.getAdapter().getItem(checkedPos);
                    File selectedCalFile = new File(path + "/" + selectedFile.toString());
                    Log.i(LOG_TAG, "Loading settings from filename: "+selectedCalFile.getName()+"putanja"+path);
                    // A fresh instance is enough, since it opens the same preference file as any
                    // other instance on this context.
                    ASSettings settings = new ASSettings(context);

                    // Any orientation other than the two landscape variants counts as portrait, so
                    // the "port" keys receive the data.
                    if(!ScreenOrientationHelper.isLandscape(context) && !ScreenOrientationHelper.isReverseLandscape(context)) {
                        settings.setDisplayFile_port(selectedCalFile, true);
                    }
                    else{
                        settings.setDisplayFile(selectedCalFile,true);
                    }

                    if(listener != null) {
                        listener.onLoadFinished();
                    }
                }
            });


            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(context,"No qasc files FOUND!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The filter is used only to visit names: it records those whose text after the last '.' is
     * "qasc" in any case, such as "Cal.QASC", and returns false so File.list keeps nothing itself.
     * A name with no dot is compared whole. A missing directory yields an empty list.
     */
    public static ArrayList<String> getQascFileList(String directoryPath){

        final ArrayList<String> fileList = new ArrayList<>();
        new File(directoryPath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String extension = name.toLowerCase().substring(name.lastIndexOf('.')+1);
                if(extension.equals("qasc")){
                    fileList.add(name);
                }
                return false;
            }
        });

        return fileList;
    }

    /**
     * Expects "r,g,b". Fewer than three fields or a bad number throws to the caller before
     * anything is stored.
     */
    private void applyGains(String input, boolean isport) {
        String[] splits = input.split(",");
        setGains(Float.parseFloat(splits[0]), Float.parseFloat(splits[1]), Float.parseFloat(splits[2]),isport);
    }

    /**
     * Expects "width,height" with integer parts.
     */
    private void applyCameraSize(String input, boolean isport) {
        String[] splits = input.split(",");
        set_camera_size(Integer.parseInt(splits[0]), Integer.parseInt(splits[1]),isport);
    }

    /**
     * Any nonzero integer turns on the OLED flag, for example "2" gives true; non-numeric text
     * throws.
     */
    private void applyOledState(String input, boolean isport) {
        boolean import_state = Integer.parseInt(input) == 0 ? false : true;
        setOledstate(import_state,isport);
    }

    /**
     * Each value is found as the element right after its label, so the pairs may appear in any
     * order, for example "B,2,A,1.5,…". If a label is missing, indexOf gives -1 and the parse
     * reads splits[0]. Once a parse fails the catch stops filling, later slots stay 0, and all
     * five values are still written.
     */
    private void applyABW(String input, boolean isport) {
        String[] splits = input.split(",");
        List<String> list = Arrays.asList(splits);
        float[] out = new float[5];
        int A = list.indexOf("A");
        int B = list.indexOf("B");
        int w1 = list.indexOf("w1");
        int w2 = list.indexOf("w2");
        int w3 = list.indexOf("w3");

        try {
            out[0] = Float.parseFloat(splits[A + 1]); // A
            out[1] = Float.parseFloat(splits[B + 1]);  // B
            out[2] = Float.parseFloat(splits[w1 + 1]);  // w1
            out[3] = Float.parseFloat(splits[w2 + 1]);  // w2
            out[4] = Float.parseFloat(splits[w3 + 1]);  // w3

        } catch (Exception e) {
        }

        setDHVOCoefs(out,isport);
    }

    /**
     * Same label-then-value lookup for the twelve PGD entries. A failed parse leaves that slot and
     * every later slot at 0, and all twelve values are written anyway.
     */
    private void applyPgdString(String input, boolean isport) {
        String[] splits = input.split(",");
        List<String> list = Arrays.asList(splits);
        float[] out = new float[12];
        int Rx1 = list.indexOf("Rx1");
        int Ry1 = list.indexOf("Ry1");
        int Gx1 = list.indexOf("Gx1");
        int Gy1 = list.indexOf("Gy1");
        int Bx1 = list.indexOf("Bx1");
        int By1 = list.indexOf("By1");
        int Rx2 = list.indexOf("Rx2");
        int Ry2 = list.indexOf("Ry2");
        int Gx2 = list.indexOf("Gx2");
        int Gy2 = list.indexOf("Gy2");
        int Bx2 = list.indexOf("Bx2");
        int By2 = list.indexOf("By2");

        try {
            out[0] = Float.parseFloat(splits[Rx1 + 1]); // Rx1
            out[1] = Float.parseFloat(splits[Ry1 + 1]);  // Ry1
            out[2] = Float.parseFloat(splits[Gx1 + 1]);  // Gx1
            out[3] = Float.parseFloat(splits[Gy1 + 1]);  // Gy1

            out[4] = Float.parseFloat(splits[Bx1 + 1]); // Bx1
            out[5] = Float.parseFloat(splits[By1 + 1]);  // By1
            out[6] = Float.parseFloat(splits[Rx2 + 1]);  // Rx2
            out[7] = Float.parseFloat(splits[Ry2 + 1]);  // Ry2
            out[8] = Float.parseFloat(splits[Gx2 + 1]); // Gx2
            out[9] = Float.parseFloat(splits[Gy2 + 1]);  // Gy2
            out[10] = Float.parseFloat(splits[Bx2 + 1]);  // Bx2
            out[11] = Float.parseFloat(splits[By2 + 1]);  // By2
        } catch (Exception e) {
        }

        setPGDData(out,isport);
    }

    /**
     * Twelve values in the order Rx1, Ry1, Gx1, Gy1, Bx1, By1, Rx2, Ry2, Gx2, Gy2, Bx2, By2,
     * matching the export labels and the pgd table in setDisplayFile.
     */
    public float[] getPGDData() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_pgdRx1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRy1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGx1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGy1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBx1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBy1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRx2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRy2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGx2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGy2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBx2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBy2), 0.0f)};
    }

    /**
     * Needs at least twelve entries. The first eleven are applied one by one, and By2 goes through
     * the shared write at the end, so a short array leaves a partial update.
     */
    public void setPGDData(float[] coeffs,boolean isport) {

        SharedPreferences.Editor editor;
        String key;
        float value;
        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdRx1) + "port";
            editor.putFloat(key, coeffs[0]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdRy1) + "port";
            editor.putFloat(key, coeffs[1]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdGx1) + "port";
            editor.putFloat(key, coeffs[2]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdGy1) + "port";
            editor.putFloat(key, coeffs[3]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdBx1) + "port";
            editor.putFloat(key, coeffs[4]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdBy1) + "port";
            editor.putFloat(key, coeffs[5]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdRx2) + "port";
            editor.putFloat(key, coeffs[6]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdRy2) + "port";
            editor.putFloat(key, coeffs[7]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdGx2) + "port";
            editor.putFloat(key, coeffs[8]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdGy2) + "port";
            editor.putFloat(key, coeffs[9]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdBx2) + "port";
            editor.putFloat(key, coeffs[10]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdBy2) + "port";
            value = coeffs[11];
        }
        else{
            prefs.edit().putFloat(context.getString(R.string.pref_pgdRx1), coeffs[0]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdRy1), coeffs[1]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdGx1), coeffs[2]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdGy1), coeffs[3]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdBx1), coeffs[4]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdBy1), coeffs[5]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdRx2), coeffs[6]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdRy2), coeffs[7]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdGx2), coeffs[8]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdGy2), coeffs[9]).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_pgdBx2), coeffs[10]).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_pgdBy2);
            value = coeffs[11];
        }

        editor.putFloat(key, value).apply();
    }


    /**
     * Accepts three layouts. With "distX", the mirror distance and the reference length follow it
     * and version 14 is stored. With "DistX_ForMirrow", the same two values follow and version 9
     * is stored. With "distX_At32", only the reference length follows, the mirror distance stays
     * 33 and version 9 is stored. For example, "D1,0.1,D2,0.2,distX_At32,64" stores D=64, d=33.
     */
    private void applyD1D2(String input, boolean isport) {
        String[] splits = input.split(",");
        List<String> list = Arrays.asList(splits);
        float D1 = 0;
        float D2 = 0;
        float D = 0;
        float d = 33;
        int mD1 = list.indexOf("D1");
        int mD2 = list.indexOf("D2");

        boolean new_format = true;
        int md = list.indexOf("distX");
        if (md == -1) {
            new_format = false;
            md = list.indexOf("DistX_ForMirrow");
        }

        // both mirror distance and L/R distance length follow the marker
        boolean has_mirror_dist = true;
        if (md == -1) {
            has_mirror_dist = false;
            md = list.indexOf("distX_At32");
        }
        // Values parsed before a failure are kept, and the rest keep their defaults: D1, D2 and D
        // at 0, d at 33. All five setters below still run.
        try {
            D1 = Float.parseFloat(splits[mD1 + 1]);
            D2 = Float.parseFloat(splits[mD2 + 1]);
            if (has_mirror_dist) {
                d = Float.parseFloat(splits[md + 1]);
                D = Float.parseFloat(splits[md + 2]);
            } else {
                D = Float.parseFloat(splits[md + 1]);
            }

        } catch (Exception e) {
        }

        setDistCoefD1(D1,isport);
        setDistCoefD2(D2,isport);
        setMirrorCalibDist(d,isport);
        setMeasuredVersion(new_format ? 14 : 9,isport);
        setRefLRDistLength(D,isport);

    }

    /**
     * Tries the encrypted text format first. If that fails, the file is read again as raw bytes
     * and decoded by the binary path into landscape keys with dhvOnly false.
     */
    public boolean setDisplayFile(File f) {
        if (applyQascFile(f, false,false)) {
            return true;
        } else {
            byte[] value = FileUtil.readFile(f);
            return setDisplayFile(value, false,false);
        }
    }

    /**
     * Same two-step fallback for a raw resource, landscape keys, errors left as imported.
     */
    public boolean setDisplayFile(int resId) {
        if (applyQascResource(resId, false,false)) {
            return true;
        } else {
            byte[] value = FileUtil.readRawResource(context, resId);
            return setDisplayFile(value, false,false);
        }
    }


    /**
     * includeError means different things on the two paths. In the text path it zeroes the three
     * landscape errors afterwards. In the binary path it acts as dhvOnly, which zeroes hcoef2,
     * vcoef2 and shift_coef3. Either way getH3Error, getV3Error and getShiftError then return 0.
     */
    public boolean setDisplayFile(File f, boolean includeError) {
        if (applyQascFile(f, includeError,false)) {
            return true;
        } else {
            byte[] value = FileUtil.readFile(f);
            return setDisplayFile(value, includeError,false);
        }
    }

    public boolean setDisplayFile(int resId, boolean includeError) {
        if (applyQascResource(resId, includeError,false)) {
            return true;
        } else {
            byte[] value = FileUtil.readRawResource(context, resId);
            return setDisplayFile(value, includeError,false);
        }
    }

    /**
     * The text path writes "port" keys. The binary fallback also writes only "port" keys, but its
     * isport argument is false, so the four portrait coefficients hcoef2, vcoef2, shift_coef1 and
     * shift_coef3 keep their previous values.
     */
    public boolean setDisplayFile_port(File f) {

        if (applyQascFile(f, false,true)) {
            return true;
        } else {
            byte[] value = FileUtil.readFile(f);

            return setDisplayFile_port(value, false,false);
        }
    }


    /**
     * Resource variant of the portrait import, with the same fallback arguments as the file
     * variant.
     */
    public boolean setDisplayFile_port(int resId) {
        if (applyQascResource(resId, false,true)) {
            return true;
        } else {
            byte[] value = FileUtil.readRawResource(context, resId);
            return setDisplayFile_port(value, false,false);
        }
    }


    /**
     * Portrait import where includeError zeroes the portrait errors on the text path or acts as
     * dhvOnly on the binary path.
     */
    public boolean setDisplayFile_port(File f, boolean includeError) {
        if (applyQascFile(f, includeError,true)) {
            return true;
        } else {
            byte[] value = FileUtil.readFile(f);
            return setDisplayFile_port(value, includeError,false);
        }
    }



    /**
     * Resource form of the same portrait import.
     */
    public boolean setDisplayFile_port(int resId, boolean includeError) {
        if (applyQascResource(resId, includeError,true)) {
            return true;
        } else {
            byte[] value = FileUtil.readRawResource(context, resId);
            return setDisplayFile_port(value, includeError,false);
        }
    }

    /**
     * Presence test only; a stored 0 still counts as present.
     */
    private boolean hasPref(int strKey) {
        return prefs.contains(context.getString(strKey));
    }

    private boolean applyQascFile(File f, boolean includeError , boolean isport) {
        String content = ResourceUtils.getFileString(f);
        return applyQascText(content, includeError,isport);
    }

    private boolean applyQascResource(int res, boolean includeError , boolean isport) {
        String content = ResourceUtils.getRawStringFromResource(context, res);
        return applyQascText(content, includeError,isport);
    }

    /**
     * Decryption failures and any exception thrown while set_file_for_q applies sections end in
     * false, which sends callers to the binary format. Sections applied before the exception stay
     * written. Success requires the decrypted first line to pass String_tool.isFirstLineQasn.
     */
    private boolean applyQascText(String encryptedBody, boolean includeError, boolean isport) {

        boolean ret=false;
        try {
            String fileChars = AesCipher.decrypt(encryptedBody);
            if (String_tool.isFirstLineQasn(fileChars)) {
                set_file_for_q(fileChars,isport);
                // Runs only after every section has been applied, so the zeroed errors override
                // any values the imported distance or shift data put in those slots.
                if (includeError) {
                    if(isport) {
                        setV3Error_port(0.0f);
                        setH3Error_port(0.0f);
                        setShiftError_port(0.0f);
                    }
                    else{
                        setV3Error(0.0f);
                        setH3Error(0.0f);
                        setShiftError(0.0f);
                    }
                }
                ret=true;
            }
        } catch (Exception e) {
            // not a readable qasn text; callers fall back to the binary format
        }
        return ret;
    }


    /**
     * Decodes the bytes with Qasc_tool and stages almost every value in one editor, applied once
     * at the end. Truncated input, reported as IllegalStateException, writes nothing and returns
     * false; any other exception from the decoder propagates.
     */
    public boolean setDisplayFile(byte[] fileContent, boolean dhvOnly , boolean isport) {
        Qasc_tool.QascParameters params;
        try {
            params = Qasc_tool.readParameters(context, fileContent);
        } catch (IllegalStateException e) {
            // Truncated data: nothing is written.
            params = null;
        }

        if (params != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(R.string.pref_ori), params.rotation);
            editor.putFloat(context.getString(R.string.pref_gain_r), params.tiltX);
            editor.putFloat(context.getString(R.string.pref_gain_g), params.rangeX);
            editor.putFloat(context.getString(R.string.pref_gain_b), params.rangeY);
            editor.putBoolean(context.getString(R.string.pref_oled), params.mirrored);

            // Camera size is applied through its own editor right away, before the batch below, so
            // it is stored even if a later step in this method throws.
            set_camera_size(params.width, params.height,false);

            editor.putFloat(context.getString(R.string.pref_hor_pitch), params.originX);
            editor.putFloat(context.getString(R.string.pref_ver_pitch), params.originY);
            editor.putFloat(context.getString(R.string.pref_angle_error), params.offsetZ);
            // A binary import resets view offset, distance coefficient and view coefficient to 0
            // instead of taking them from the file.
            editor.putFloat(context.getString(R.string.pref_view_offset), 0.0f);
            editor.putFloat(context.getString(R.string.pref_dist_coef), 0.0f);
            editor.putFloat(context.getString(R.string.pref_view_coef), 0.0f);
            editor.putInt(context.getString(R.string.pref_pixel_geom), params.geometry.getId());
            editor.putInt(context.getString(R.string.pref_film_type), Math.abs(params.sampleRate));

            // These go to the separate h3, v3 and shift error keys, not to the coefficient slots
            // that getH3Error, getV3Error and getShiftError read.
            if (dhvOnly) {
                editor.putFloat(context.getString(R.string.pref_h3_error), params.centerX);
                editor.putFloat(context.getString(R.string.pref_v3_error), params.shiftX);
                editor.putFloat(context.getString(R.string.pref_shift_error), params.gain);
            }

            editor.putString(context.getString(R.string.pref_dhvoList), params.mirrorSettings);
            editor.putString(context.getString(R.string.pref_enhanced3DParamsStr), params.label);
            editor.putFloat(context.getString(R.string.pref_refLRDistLength), params.focalLength);
            editor.putFloat(context.getString(R.string.pref_mirrorCalibDist), params.distortionK);

            // Maps params.clipRange: row 0 to D1 and D2, row 1 to the N and K keys, so clipRange
            // must be at least 2×2.
            final int[][] ids = {
                    { R.string.pref_cam_coef_d1, R.string.pref_cam_coef_d2 },
                    {R.string.pref_cam_coef_n_p, R.string.pref_cam_coef_k_p }
            };

            // Maps params.rightCoeffs, which must have two rows of at least four values: row 0 to
            // the plain shift-distance keys and row 1 to the "_p" keys.
            final int[][] shiftIds = {
                    { R.string.pref_shift_dist_35, R.string.pref_shift_dist_z1,
                            R.string.pref_shift_dist_z2, R.string.pref_shift_dist_z3 },
                    { R.string.pref_shift_dist_35_p, R.string.pref_shift_dist_z1_p,
                            R.string.pref_shift_dist_z2_p, R.string.pref_shift_dist_z3_p }
            };
            final int[] acoeffs = { R.string.pref_acoef, R.string.pref_bcoef,
                    R.string.pref_wcoef1, R.string.pref_wcoef2, R.string.pref_wcoef3
            };
            final int[] pgd = { R.string.pref_pgdRx1, R.string.pref_pgdRy1,
                    R.string.pref_pgdGx1, R.string.pref_pgdGy1, R.string.pref_pgdBx1,
                    R.string.pref_pgdBy1, R.string.pref_pgdRx2, R.string.pref_pgdRy2,
                    R.string.pref_pgdGx2, R.string.pref_pgdGy2, R.string.pref_pgdBx2,
                    R.string.pref_pgdBy2 };
            final int[] refLensPosition = {R.string.pref_refLensPositionX, R.string.pref_refLensPositionY};

            // dhvOnly zeroes the slots read by getH3Error, getV3Error and getShiftError, plus
            // shift_coef1. With dhvOnly false and isport true they come from row 0 of the
            // matrices. The landscape callers pass isport false, so those four keys then keep
            // whatever they held before.
            if (dhvOnly) {
                editor.putFloat(context.getString(R.string.pref_hcoef2), 0);
                editor.putFloat(context.getString(R.string.pref_vcoef2), 0);
                editor.putFloat(context.getString(R.string.pref_shift_coef1), 0);
                editor.putFloat(context.getString(R.string.pref_shift_coef3), 0.0f);
            } else if (isport) {
                editor.putFloat(context.getString(R.string.pref_hcoef2), params.leftMatrix[0][1]);
                editor.putFloat(context.getString(R.string.pref_vcoef2), params.rightMatrix[0][1]);
                editor.putFloat(context.getString(R.string.pref_shift_coef1), params.leftCoeffs[0][0]);
                editor.putFloat(context.getString(R.string.pref_shift_coef3), params.leftCoeffs[0][2]);
            }

            // These five coefficients are always taken from row 0 of the decoded matrices,
            // whatever the flags.
            editor.putFloat(context.getString(R.string.pref_hcoef1), params.leftMatrix[0][0]);
            editor.putFloat(context.getString(R.string.pref_vcoef1), params.rightMatrix[0][0]);
            editor.putFloat(context.getString(R.string.pref_hcoef3), params.leftMatrix[0][2]);
            editor.putFloat(context.getString(R.string.pref_vcoef3), params.rightMatrix[0][2]);
            editor.putFloat(context.getString(R.string.pref_shift_coef2), params.leftCoeffs[0][1]);

            // Each values array must be at least as long as its id table, which holds five, twelve
            // and two entries.
            putFloatsByRes(editor, acoeffs, params.distortion);
            putFloatsByRes(editor, pgd, params.extrinsics);
            putFloatsByRes(editor, refLensPosition, params.offsets);

            editor.putInt(context.getString(R.string.pref_measuredVersion), params.version);

            putFloatMatrix(editor, shiftIds, params.rightCoeffs);
            putFloatMatrix(editor, ids, params.clipRange);

            // The custom geometry goes to a private file. An IOException is only printed, and the
            // preference batch below is still applied.
            if(params.geometry.isCustom()){
                try {
                    ByteArrayOutputStream ny = new ByteArrayOutputStream();
                    ny.write(FileUtil.intToBytes(params.geometry.getId()));
                    params.geometry.writeTo(ny);
                    FileUtil.saveFile(context, CUSTOM_PG_FILE,ny.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // apply() makes every staged value visible in memory at once and writes to disk
            // asynchronously.
            editor.apply();

        } else {
            return false;
        }

        return true;
    }

    /**
     * Mirrors setDisplayFile, but every key gets the "port" suffix and the camera size is staged
     * in the same batch instead of applied separately. isport only decides whether the four row-0
     * coefficients are copied when dhvOnly is false.
     */
    public boolean setDisplayFile_port(byte[] fileContent, boolean dhvOnly , boolean isport) {
        Qasc_tool.QascParameters params;
        try {
            params = Qasc_tool.readParameters(context, fileContent);
        } catch (IllegalStateException e) {
            // Truncated data: nothing is written.
            params = null;
        }

        if (params != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(R.string.pref_ori) + "port", params.rotation);
            editor.putFloat(context.getString(R.string.pref_gain_r) + "port", params.tiltX);
            editor.putFloat(context.getString(R.string.pref_gain_g) + "port", params.rangeX);
            editor.putFloat(context.getString(R.string.pref_gain_b) + "port", params.rangeY);
            editor.putBoolean(context.getString(R.string.pref_oled) + "port", params.mirrored);
            editor.putString("camera_sizeport", params.width + "," + params.height);

            editor.putFloat(context.getString(R.string.pref_hor_pitch) + "port", params.originX);
            editor.putFloat(context.getString(R.string.pref_ver_pitch) + "port", params.originY);
            editor.putFloat(context.getString(R.string.pref_angle_error) + "port", params.offsetZ);
            editor.putFloat(context.getString(R.string.pref_view_offset) + "port", 0.0f);
            editor.putFloat(context.getString(R.string.pref_dist_coef) + "port", 0.0f);
            editor.putFloat(context.getString(R.string.pref_view_coef) + "port", 0.0f);
            editor.putInt(context.getString(R.string.pref_pixel_geom) + "port", params.geometry.getId());
            editor.putInt(context.getString(R.string.pref_film_type) + "port", Math.abs(params.sampleRate));

            if (dhvOnly) {
                editor.putFloat(context.getString(R.string.pref_h3_error) + "port", params.centerX);
                editor.putFloat(context.getString(R.string.pref_v3_error) + "port", params.shiftX);
                editor.putFloat(context.getString(R.string.pref_shift_error) + "port", params.gain);
            }

            editor.putString(context.getString(R.string.pref_dhvoList) + "port", params.mirrorSettings);
            editor.putString(context.getString(R.string.pref_enhanced3DParamsStr) + "port", params.label);
            editor.putFloat(context.getString(R.string.pref_refLRDistLength) + "port", params.focalLength);
            editor.putFloat(context.getString(R.string.pref_mirrorCalibDist) + "port", params.distortionK);

            final int[][] ids = {
                    { R.string.pref_cam_coef_d1, R.string.pref_cam_coef_d2 },
                    {R.string.pref_cam_coef_n_p, R.string.pref_cam_coef_k_p }
            };

            final int[][] shiftIds = {
                    { R.string.pref_shift_dist_35, R.string.pref_shift_dist_z1,
                            R.string.pref_shift_dist_z2, R.string.pref_shift_dist_z3 },
                    { R.string.pref_shift_dist_35_p, R.string.pref_shift_dist_z1_p,
                            R.string.pref_shift_dist_z2_p, R.string.pref_shift_dist_z3_p }
            };
            final int[] acoeffs = { R.string.pref_acoef, R.string.pref_bcoef,
                    R.string.pref_wcoef1, R.string.pref_wcoef2, R.string.pref_wcoef3
            };
            final int[] pgd = { R.string.pref_pgdRx1, R.string.pref_pgdRy1,
                    R.string.pref_pgdGx1, R.string.pref_pgdGy1, R.string.pref_pgdBx1,
                    R.string.pref_pgdBy1, R.string.pref_pgdRx2, R.string.pref_pgdRy2,
                    R.string.pref_pgdGx2, R.string.pref_pgdGy2, R.string.pref_pgdBx2,
                    R.string.pref_pgdBy2 };
            final int[] refLensPosition = {R.string.pref_refLensPositionX, R.string.pref_refLensPositionY};

            if (dhvOnly) {
                editor.putFloat(context.getString(R.string.pref_hcoef2) + "port", 0);
                editor.putFloat(context.getString(R.string.pref_vcoef2) + "port", 0);
                editor.putFloat(context.getString(R.string.pref_shift_coef1) + "port", 0);
                editor.putFloat(context.getString(R.string.pref_shift_coef3) + "port", 0.0f);
            } else if (isport) {
                editor.putFloat(context.getString(R.string.pref_hcoef2) + "port", params.leftMatrix[0][1]);
                editor.putFloat(context.getString(R.string.pref_vcoef2) + "port", params.rightMatrix[0][1]);
                editor.putFloat(context.getString(R.string.pref_shift_coef1) + "port", params.leftCoeffs[0][0]);
                editor.putFloat(context.getString(R.string.pref_shift_coef3) + "port", params.leftCoeffs[0][2]);
            }

            editor.putFloat(context.getString(R.string.pref_hcoef1) + "port", params.leftMatrix[0][0]);
            editor.putFloat(context.getString(R.string.pref_vcoef1) + "port", params.rightMatrix[0][0]);
            editor.putFloat(context.getString(R.string.pref_hcoef3) + "port", params.leftMatrix[0][2]);
            editor.putFloat(context.getString(R.string.pref_vcoef3) + "port", params.rightMatrix[0][2]);
            editor.putFloat(context.getString(R.string.pref_shift_coef2) + "port", params.leftCoeffs[0][1]);

            putFloatsPort(editor, acoeffs, params.distortion);
            putFloatsPort(editor, pgd, params.extrinsics);
            putFloatsPort(editor, refLensPosition, params.offsets);

            editor.putInt(context.getString(R.string.pref_measuredVersion) + "port", params.version);

            putFloatMatrixPort(editor, shiftIds, params.rightCoeffs);
            putFloatMatrixPort(editor, ids, params.clipRange);

            if(params.geometry.isCustom()){
                try {
                    ByteArrayOutputStream ny = new ByteArrayOutputStream();
                    ny.write(FileUtil.intToBytes(params.geometry.getId()));
                    params.geometry.writeTo(ny);
                    FileUtil.saveFile(context, CUSTOM_PG_FILE,ny.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            editor.apply();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Writes values[i] under the key for ids[i]; values shorter than ids throws before the
     * caller's apply.
     */
    private void putFloatsByRes(SharedPreferences.Editor editor, final int[] ids, float[] values) {
        for (int i = 0; i < ids.length; i++)
            editor.putFloat(context.getString(ids[i]), values[i]);
    }

    /**
     * Same as putFloatsByRes, with "port" appended to every key.
     */
    private void putFloatsPort(SharedPreferences.Editor editor, final int[] ids, float[] values) {
        for (int i = 0; i < ids.length; i++)
            editor.putFloat(context.getString(ids[i]) + "port", values[i]);
    }

    /**
     * Iterates by the shape of ids, so each row of values must be at least as long as the matching
     * id row.
     */
    private void putFloatMatrix(SharedPreferences.Editor editor, final int[][] ids, float[][] values) {
        for (int i = 0; i < ids.length; i++)
            for (int j = 0; j < ids[i].length; j++)
                editor.putFloat(context.getString(ids[i][j]), values[i][j]);
    }

    /**
     * Portrait form of putFloatMatrix.
     */
    private void putFloatMatrixPort(SharedPreferences.Editor editor, final int[][] ids, float[][] values) {
        for (int i = 0; i < ids.length; i++)
            for (int j = 0; j < ids[i].length; j++)
                editor.putFloat(context.getString(ids[i][j]) + "port", values[i][j]);
    }


    /**
     * First tries the HVO_Auto.txt document. Any result other than -1, including 3 for nothing
     * applied, sets the adjust-change flag, triggers a post and is returned. Otherwise it applies
     * "h3,v3,shift" delta files from the app's external files directory and returns 0 when both
     * exist, 1 for landscape only, 2 for portrait only, or 3 for neither.
     */
    public int check_mirror_file(boolean debug) {
        int is_hvo_auto_file = loadHvoAutoFile();
            if (is_hvo_auto_file != -1) {

                setAdjustChange(true);
                Log.e("Post_tool", "check_mirror_file2 ");
                hvo_post_to_server();
                return is_hvo_auto_file;
            }else{
                int state = 3;
                File externalFilesDir = context.getExternalFilesDir(null);
                File landscapeDeltaFile = new File(externalFilesDir, "DeltaValueFromLeoSuperMirrowCalibrationAlgorithm_LS.txt");
                File portraitDeltaFile = new File(externalFilesDir, "DeltaValueFromLeoSuperMirrowCalibrationAlgorithm_PT.txt");

                // Determine state based on file existence
                if (landscapeDeltaFile.exists() && portraitDeltaFile.exists()) {
                    state = 0; // both exist
                    setAdjustChange(true);
                } else if (landscapeDeltaFile.exists()) {
                    state = 1; // only LS exists
                    setAdjustChange(true);
                } else if (portraitDeltaFile.exists()) {
                    state = 2; // only PT exists
                    setAdjustChange(true);
                } else {
                    state = 3; // neither exists
                }
                // A delta file with fewer than three fields or a non-numeric field throws out of
                // this method, since nothing here catches the parse.
                if (landscapeDeltaFile.exists()) {
                    String _file = ResourceUtils.getFileString(landscapeDeltaFile);
                    String[] _ds = _file.split(",");
                    float h3 = Float.parseFloat(_ds[0]);
                    float v3 = Float.parseFloat(_ds[1]);
                    float s = Float.parseFloat(_ds[2]);
                    // Each pass rewrites the three errors, clears the fixed flag and sleeps 100
                    // ms, until the stored values read back within 1e-10. For floats of ordinary
                    // size that amounts to exact equality.
                    do {
                        setV3Error(v3);
                        setH3Error(h3);
                        setShiftError(s);
                        set_fixed_flag(false, false);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    } while (!((Math.abs(getV3Error() - v3) <= 0.0000000001f)
                            && (Math.abs(getH3Error() - h3) <= 0.0000000001f)
                            && (Math.abs(getShiftError() - s) <= 0.0000000001f)));
                    Log.e("TTT", "SET LS " + getH3Error() + " " + getV3Error() + " " + getShiftError());
                    // The confirmed values are also handed to CalibParamWriter; the final true
                    // selects landscape, and the portrait call below passes false.
                    CalibParamWriter.saveCalibParams(context, getH3Error(), getV3Error(), getShiftError(), true, true);
                    // Deleting only in debug mode means that otherwise the same file is applied
                    // again on every call.
                    if (debug) {
                        landscapeDeltaFile.delete();
                    }
                }
                if (portraitDeltaFile.exists()) {
                    String _file = ResourceUtils.getFileString(portraitDeltaFile);

                    String[] _ds = _file.split(",");
                    float h3 = Float.parseFloat(_ds[0]);
                    float v3 = Float.parseFloat(_ds[1]);
                    float s = Float.parseFloat(_ds[2]);
                    do {
                        setV3Error_port(v3);
                        setH3Error_port(h3);
                        setShiftError_port(s);
                        set_fixed_flag(false, true);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    } while (!((Math.abs(getV3Error_port() - v3) <= 0.0000000001f)
                            && (Math.abs(getH3Error_port() - h3) <= 0.0000000001f)
                            && (Math.abs(getShiftError_port() - s) <= 0.0000000001f)));
                    Log.e("TTT", "SET PT " + getH3Error_port() + " " + getV3Error_port() + " " + getShiftError_port());
                    CalibParamWriter.saveCalibParams(context, getH3Error_port(), getV3Error_port(), getShiftError_port(), true, false);
                    if (debug) {
                        portraitDeltaFile.delete();
                    }
                }

                // If neither file existed, state remains 3
                if (state != 3) {
                    Log.e("Post_tool", "check_mirror_file state  2");
                    hvo_post_to_server();

                }

                return state;
            }

    }


    /**
     * Only the integer 1 turns HIMAX on; any other integer stores false, and non-numeric text
     * throws NumberFormatException.
     */
    private void applyHimax(String himaxflag, boolean isport){
        boolean himax = Integer.parseInt(himaxflag) == 1;
        prefs.edit().putBoolean(isport ? "HIMAXport" : "HIMAX", himax).apply();
    }

    /**
     * Reads a document named after the package, for example "com.ixlavio.qas_HVO.txt", and applies
     * it like HVO_Auto.txt, returning the same codes. It returns -1 when the document cannot be
     * read.
     */
    public int reload_hvo_frmo_document() {
        String filename = context.getPackageName() + "_HVO.txt";


        return applyHvoAutoText(MediaStoreFiles.readDocument(context,filename));
    }


    private int loadHvoAutoFile(){
        String content = MediaStoreFiles.readDocument(context,"HVO_Auto.txt");

        return applyHvoAutoText(content);
    }


    /**
     * Expects two lines: landscape "h,v,s" first, portrait second. Returns 0 for both applied, 1
     * for landscape only, 2 for portrait only, 3 for neither or fewer than two lines, and -1 for
     * null content or a parse or index error. For example, "0.1,0.2,0\n0,0,0" applies landscape
     * only and returns 1.
     */
    private int applyHvoAutoText(String content){


        if(content != null) {


            int mirrorResult, portResult;



            try {


                // Split the file into lines
                String[] lines = content.split("\\r?\\n");

                if (lines.length < 2) {
                    Log.e("TTT", "HVO_Auto.txt format error: less than 2 lines");
                    return 3;
                }

                // First line: landscape H3, V3 and shift errors
                String[] hValues = lines[0].split(",");

                // A line with fewer than three fields is skipped rather than treated as an error.
                if (hValues.length < 3) {
                    mirrorResult = 0;
                } else {
                    float h = Float.parseFloat(hValues[0]);
                    float v = Float.parseFloat(hValues[1]);
                    float s = Float.parseFloat(hValues[2]);

                    // Only process if at least one value is non-zero
                    boolean hasError = (h != 0) || (v != 0) || (s != 0);
                    // An all-zero line counts as nothing to apply, so stored errors are never
                    // overwritten with zeros from this source.
                    if (!hasError) {
                        mirrorResult = 0;
                    } else {
                        setV3Error(v);
                        setH3Error(h);
                        setShiftError(s);
                        set_fixed_flag(false, false);
                        // wait until the stored values read back as written
                        while (true) {
                            // An interrupt during the wait restores the thread's interrupt flag
                            // and stops waiting; the values are still logged and saved.
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            if ((Math.abs(getV3Error() - v) <= 0.0000000001f)
                                    && (Math.abs(getH3Error() - h) <= 0.0000000001f)
                                    && (Math.abs(getShiftError() - s) <= 0.0000000001f)) {
                                break;
                            }
                        }

                        Log.e("TTT", "SET LS " + getH3Error() + " " + getV3Error() + " " + getShiftError());
                        CalibParamWriter.saveCalibParams(context, getH3Error(), getV3Error(), getShiftError(), true, true);
                        mirrorResult = 1;
                    }
                }

                // Second line: portrait H3, V3 and shift errors
                String[] pValues = lines[1].split(",");

                if (pValues.length < 3) {

                    portResult = 0;
                } else {
                    float h = Float.parseFloat(pValues[0]);
                    // v and s are boxed here; the != 0 tests and the differences below unbox them.
                    Float v = Float.parseFloat(pValues[1]);
                    Float s = Float.parseFloat(pValues[2]);

                    // Only process if at least one value is non-zero
                    boolean hasError = (h != 0) || (v != 0) || (s != 0);
                    if (!hasError) {
                        portResult = 0;
                    } else {
                        setV3Error_port(v);
                        setH3Error_port(h);
                        setShiftError_port(s);
                        set_fixed_flag(false, true);
                        // wait until the stored values read back as written
                        while (true) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            if ((Math.abs(getV3Error_port() - v) <= 0.0000000001f)
                                    && (Math.abs(getH3Error_port() - h) <= 0.0000000001f)
                                    && (Math.abs(getShiftError_port() - s) <= 0.0000000001f)) {
                                break;
                            }
                        }


                        Log.e("TTT", "SET PT " + getH3Error_port() + " " + getV3Error_port() + " " + getShiftError_port());
                        CalibParamWriter.saveCalibParams(context, getH3Error_port(), getV3Error_port(), getShiftError_port(), true, false);
                        portResult = 1;
                    }
                }

                // Return appropriate result code
                if (mirrorResult != 0 && portResult != 0) {
                    return 0; // both landscape and portrait applied
                } else if (mirrorResult != 0) {
                    return 1; // only landscape applied
                } else if (portResult != 0) {
                    return 2; // only portrait applied
                } else {
                    return 3; // nothing applied
                }
            } catch (NumberFormatException e) {
                Log.e("TTT", "Parse error in HVO_Auto.txt: " + e.getMessage());
                return -1;
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("TTT", "Array index error in HVO_Auto.txt: " + e.getMessage());
                return -1;
            }




        }


        return -1;

    }

    /**
     * Skips calls less than one second after the previous attempt, across all instances. The
     * timestamp is updated before the network check, so an offline attempt also starts a new
     * window. The send flag is cleared first and stays false until a later post reports success.
     */
    public void hvo_post_to_server() {


        // Debounce: skip if less than 1 second has passed since the last post
        long currentTime = System.currentTimeMillis();
        if (lastPostTime != 0 && (currentTime - lastPostTime) < 1000) {

            Log.e("Post_tool", "hvo_post_to_server 間隔小於1秒，跳過執行 (間隔: " + (currentTime - lastPostTime) + "ms)");
            return;
        }
        lastPostTime = currentTime;

        set_send_hvo_flag(false);


        NetworkChecker networkChecker = new NetworkChecker(context);

        if(!networkChecker.isOnline()){
            return ;
        }

        // Delay execution by 1 second (1000ms)
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The payload has the same two-line "h,v,s" layout that applyHvoAutoText parses,
                // so the text fetched back by reload_hvo_from_server can be applied directly.
                String set = getH3Error() + "," + getV3Error() + "," + getShiftError() + "\n";
                set += getH3Error_port() + "," + getV3Error_port() + "," + getShiftError_port();

                Post_tool.set_parameter(context, DeviceInfoHelper.device_id, set, new Post_tool.Result_listener() {
                    @Override
                    public void error(String e) {
                        Log.e("Post_tool", e);
                    }

                    @Override
                    public void get_result(boolean flag) {
                        set_send_hvo_flag(flag);
                        Log.e("Post_tool", "hvo_post_to_server " + flag);
                    }
                });
            }
        }, 1000);
    }


    /**
     * Holds the callback of the latest reload request; each call replaces it, so a late reply to
     * an earlier request reports to the newest callback.
     */
    private HVO_ReloadCallback reloadCallback =null;
    public interface HVO_ReloadCallback {

        void onSuccess(boolean ok);

        void onFailure(String message);
    }

    /**
     * Offline returns at once without invoking the callback. When the server answers with flag
     * true, the returned text is applied through applyHvoAutoText. onSuccess receives the server
     * flag, not the apply result, which is only logged.
     */
    public void reload_hvo_from_server( HVO_ReloadCallback callback) {

        this.reloadCallback = callback;
        NetworkChecker networkChecker = new NetworkChecker(context);
        if(!networkChecker.isOnline()) {
            return;
        }
        Post_tool.get_parameter(context, DeviceInfoHelper.device_id, new Post_tool.GetParameter_listener() {
            @Override
            public void error(String e) {
                if (e == null) {
                    e = "error";
                }
                if (reloadCallback != null) {
                    reloadCallback.onFailure(e);
                }
                Log.e("Post_tool", e);
            }

            @Override
            public void get_parameter(boolean flag, String set) {
                int ret = -1;
                if (flag) {
                    ret = applyHvoAutoText(set);
                }

                if (set == null) {
                    set = "error";
                }
                if (reloadCallback != null) {
                    reloadCallback.onSuccess(flag);
                }
                Log.e("Post_tool", flag + " " + set + " " + ret);
            }
        });
    }

    public List<File> scanDirectory(String filter, File dir) {
        return FileUtil.scanDirectory(filter, dir);
    }

    /**
     * Returns an empty list when READ_EXTERNAL_STORAGE is not granted; otherwise it collects every
     * file that FileUtil.scanRecursive reports for the filter.
     */
    public List<File> scanRecursive(String filter, File dir) {
        final List<File> found = new ArrayList<>();
        if (FileUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            FileUtil.scanRecursive(filter, dir, new FileUtil.FileCallback() {
                @Override
                public boolean onFile(File file) {
                    found.add(file);
                    return false;
                }
            });
        }
        return found;
    }

    /**
     * Per-orientation HIMAX flag, false when never set; set_file_for_q forces it false when the
     * imported text has no HIMAX section.
     */
    public boolean is_himax(boolean isport){
        if (isport){
            return prefs.getBoolean("HIMAXport", false);
        }else{
            return prefs.getBoolean("HIMAX", false);
        }
    }

    public void set2to3License(String license_2to3)
    {
        prefs.edit().putString("2to3", license_2to3).apply();
    }

    /**
     * Returns "NOK" when no value has been stored.
     */
    public String get2to3License()
    {
        return prefs.getString("2to3", "NOK");
    }

    /**
     * Needs five entries: four resource-keyed coefficients and a fifth under mCoeffKey, all
     * applied together in one batch.
     */
    public void setShiftCoefs(float[] coeffs,boolean isport) {

        SharedPreferences.Editor editor = prefs.edit();
        if(isport){
            editor.putFloat(context.getString(R.string.pref_shift_coef1) + "port", coeffs[0]);
            editor.putFloat(context.getString(R.string.pref_shift_coef2) + "port", coeffs[1]);
            editor.putFloat(context.getString(R.string.pref_shift_coef3) + "port", coeffs[2]);
            editor.putFloat(context.getString(R.string.pref_shift_coef4) + "port", coeffs[3]);
            editor.putFloat(mCoeffKey+"port", coeffs[4]);
        }else{
            editor.putFloat(context.getString(R.string.pref_shift_coef1), coeffs[0]);
            editor.putFloat(context.getString(R.string.pref_shift_coef2), coeffs[1]);
            editor.putFloat(context.getString(R.string.pref_shift_coef3), coeffs[2]);
            editor.putFloat(context.getString(R.string.pref_shift_coef4), coeffs[3]);
            editor.putFloat(mCoeffKey, coeffs[4]);
        }

        editor.apply();
    }

    /**
     * Index 2, shift_coef3, doubles as the landscape shift error used by getShiftError and
     * setShiftError.
     */
    public float[] getShiftCoefs() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_shift_coef1), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_coef2), 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_coef3), 0.0f), prefs.getFloat(context.getString(R.string.pref_shift_coef4), 0.0f),prefs.getFloat(mCoeffKey, 1.0f)};
    }

    /**
     * Portrait form; index 2 is the portrait shift error.
     */
    public float[] getShiftCoefs_port(){
        return new float[] {prefs.getFloat(context.getString(R.string.pref_shift_coef1)+"port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_coef2)+"port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_shift_coef3)+"port", 0.0f), prefs.getFloat(context.getString(R.string.pref_shift_coef4)+"port", 0.0f),prefs.getFloat(mCoeffKey+"port", 1.0f)};
    }

    /**
     * The H3 error has no key of its own here; it is slot 1 of the landscape distance coefficients
     * (hcoef2).
     */
    public float getH3Error() {
        return getDistanceCoefs()[1];
    }

    /**
     * Read-modify-write over all six distance coefficients; the other five are written back
     * unchanged.
     */
    public void setH3Error(float val) {
        float[] _f = getDistanceCoefs();
        _f[1] = val;
        setDistanceCoefs(_f);
    }

    /**
     * Portrait H3 error, the hcoef2 "port" slot.
     */
    public float getH3Error_port() {
        return getDistanceCoefs_port()[1];
    }

    public void setH3Error_port(float val) {
        float[] _f = getDistanceCoefs_port();
        _f[1] = val;
        setDistanceCoefsPort(_f);
    }

    /**
     * The V3 error is slot 4 of the distance coefficients (vcoef2).
     */
    public float getV3Error() {
        return getDistanceCoefs()[4];
    }

    /**
     * Rewrites all six landscape coefficients with only slot 4 changed.
     */
    public void setV3Error(float val) {
        float[] _f = getDistanceCoefs();
        _f[4] = val;
        setDistanceCoefs(_f);
    }

    public float getV3Error_port() {
        return getDistanceCoefs_port()[4];
    }

    /**
     * Portrait form, rewriting all six portrait coefficients.
     */
    public void setV3Error_port(float val) {
        float[] _f = getDistanceCoefs_port();
        _f[4] = val;
        setDistanceCoefsPort(_f);
    }

    public float getShiftError() {
        return getShiftCoefs()[2];
    }

    public float getShiftError_port() {
        return getShiftCoefs_port()[2];
    }

    /**
     * Rewrites all five portrait shift coefficients with only slot 2 changed; an absent fifth
     * value is stored as its default 1.0.
     */
    public void setShiftError_port(float val) {
        float[] _f = getShiftCoefs_port();
        _f[2] = val;
        setShiftCoefs(_f,true);
    }

    /**
     * Same for landscape, so calling this once also stores 1.0 under mCoeffKey if that key was
     * absent.
     */
    public void setShiftError(float val) {
        float[] _f = getShiftCoefs();
        _f[2] = val;
        setShiftCoefs(_f,false);
    }


    public boolean get_fixed_flag(boolean isport){
        if (isport) {
            return prefs.getBoolean("set_fixedport", false);
        }else{
            return prefs.getBoolean("set_fixed", false);
        }
    }

    /**
     * check_mirror_file and applyHvoAutoText clear this flag for an orientation whenever they
     * write new errors to it.
     */
    public void set_fixed_flag(boolean flag,boolean isport){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean((isport ? "set_fixedport" : "set_fixed"), flag);
        editor.apply();
    }

    public boolean get_Calibrate_flag()
    {
        return prefs.getBoolean(context.getString(R.string.calibrate_flag), false);
    }

    public void set_Calibrate_flag(boolean flag)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.calibrate_flag), flag);
        editor.apply();
    }

    /**
     * Holds the result of the last completed post; hvo_post_to_server clears it at the start of
     * every attempt.
     */
    public boolean get_send_hvo_flag(){
        return prefs.getBoolean("hvo_flag", false);
    }

    public void set_send_hvo_flag(boolean flag){
        prefs.edit().putBoolean("hvo_flag", flag).apply();
    }

    /**
     * Portrait version of getDistanceCoefs; slots 1 and 4 are the portrait H3 and V3 errors.
     */
    public float[] getDistanceCoefs_port() {
        return new float[] { prefs.getFloat(context.getString(R.string.pref_hcoef1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_hcoef2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_hcoef3) + "port", 0.0f),

                prefs.getFloat(context.getString(R.string.pref_vcoef1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_vcoef2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_vcoef3) + "port", 0.0f)};
    }

    public float[] getDHVOCoefs_port() {
        return new float[] { prefs.getFloat(context.getString(R.string.pref_acoef) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_bcoef) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_wcoef3) + "port", 0.0f)};
    }

    /**
     * Returns the portrait [D1, D2], as written by setDistCoefD(…, true) or the portrait binary
     * import.
     */
    public float[] getDistCoefD_port(){
        return new float[] {prefs.getFloat(context.getString(R.string.pref_cam_coef_d1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_cam_coef_d2) + "port", 0.0f)
        };
    }

    public float getMirrorCalibDist(){
        return prefs.getFloat(context.getString(R.string.pref_mirrorCalibDist), 0.0f);
    }

    public float getMirrorCalibDist_port(){
        return prefs.getFloat(context.getString(R.string.pref_mirrorCalibDist) + "port", 0.0f);
    }

    /**
     * Stored and returned as an opaque comma-separated string, defaulting to "0,0,0,0,0,5"; no
     * code here parses it.
     */
    public String getDHVOList()
    {
        return prefs.getString(context.getString(R.string.pref_dhvoList), "0,0,0,0,0,5");
    }

    public String getDHVOList_port(){
        return prefs.getString(context.getString(R.string.pref_dhvoList) + "port", "0,0,0,0,0,5");
    }

    /**
     * Stores the DHV export line verbatim for the chosen orientation.
     */
    public void setDHVOList(String list, boolean isport) {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_dhvoList) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_dhvoList);
        }

        editor.putString(key, list).apply();
    }

    /**
     * Portrait PGD values, in the same twelve-slot order as getPGDData.
     */
    public float[] getPGDData_port() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_pgdRx1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRy1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGx1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGy1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBx1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBy1) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRx2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdRy2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGx2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdGy2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBx2) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_pgdBy2) + "port", 0.0f)};
    }

    public float getRefLRDistLength_port() {
        return prefs.getFloat(context.getString(R.string.pref_refLRDistLength) + "port", 0.0f);
    }

    public float[] getRefLensPosition_port() {
        return new float[] {prefs.getFloat(context.getString(R.string.pref_refLensPositionX) + "port", 0.0f),
                prefs.getFloat(context.getString(R.string.pref_refLensPositionY) + "port", 0.0f)};
    }

    /**
     * Stores the WanaPara line verbatim; it reads back as "" when absent.
     */
    public void setEnhanced3DParamsStr(String val,boolean isport) {

        SharedPreferences.Editor editor;
        String key;


        if(isport){
            editor = prefs.edit();
            key = context.getString(R.string.pref_enhanced3DParamsStr) + "port";
        }else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_enhanced3DParamsStr);
        }

        editor.putString(key,val).apply();
    }
    public String getEnhanced3DParamsStr_port() {
        return prefs.getString(context.getString(R.string.pref_enhanced3DParamsStr) + "port", "");
    }


    /**
     * Defaults to 10 when unset. applyD1D2 stores 14 or 9, and binary imports store
     * params.version.
     */
    public int getMeasuredVersion() {
        return prefs.getInt(context.getString(R.string.pref_measuredVersion), 10);
    }

    public int getMeasuredVersion_port() {
        return prefs.getInt(context.getString(R.string.pref_measuredVersion) + "port", 10);
    }

    /**
     * All three landscape gains default to 1.0 when unset.
     */
    public float getGainR() {
        return prefs.getFloat(context.getString(R.string.pref_gain_r), 1.0f);
    }

    public float getGainG() {
        return prefs.getFloat(context.getString(R.string.pref_gain_g), 1.0f);
    }

    public float getGainB() {
        return prefs.getFloat(context.getString(R.string.pref_gain_b), 1.0f);
    }

    public float getGainR_port() {
        return prefs.getFloat(context.getString(R.string.pref_gain_r) + "port", 1.0f);
    }

    public float getGainG_port() {
        return prefs.getFloat(context.getString(R.string.pref_gain_g) + "port", 1.0f);
    }

    public float getGainB_port() {
        return prefs.getFloat(context.getString(R.string.pref_gain_b) + "port", 1.0f);
    }

    /**
     * R and G are applied one by one, and B goes through the shared write at the end.
     */
    public void setGains(float gR,float gG,float gB,boolean isport)
    {
        SharedPreferences.Editor editor;
        String key;


        if(isport){
            editor = prefs.edit();
            key = context.getString(R.string.pref_gain_r) + "port";
            editor.putFloat(key, gR).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_gain_g) + "port";
            editor.putFloat(key, gG).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_gain_b) + "port";
        }else {
            prefs.edit().putFloat(context.getString(R.string.pref_gain_r), gR).apply();
            prefs.edit().putFloat(context.getString(R.string.pref_gain_g), gG).apply();
            editor = prefs.edit();
            key = context.getString(R.string.pref_gain_b);
        }

        editor.putFloat(key,gB).apply();
    }

    /**
     * Stores the measured-format version for the chosen orientation.
     */
    public void setMeasuredVersion(int ver,boolean isport){
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_measuredVersion) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_measuredVersion);
        }

        editor.putInt(key, ver).apply();
    }

    /**
     * Stores the mirror calibration distance for the chosen orientation.
     */
    public void setMirrorCalibDist(float distance,boolean isport){
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_mirrorCalibDist) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_mirrorCalibDist);
        }

        editor.putFloat(key, distance).apply();
    }

    /**
     * Stores the OLED flag for the chosen orientation; it reads back as false when absent.
     */
    public void setOledstate(boolean OledState,boolean isport) {
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_oled) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_oled);
        }

        editor.putBoolean(key, OledState).apply();
    }



    public boolean getOledstate_port(){
        return prefs.getBoolean(context.getString(R.string.pref_oled) + "port", false);
    }

    public boolean getOledstate() {
        return prefs.getBoolean(context.getString(R.string.pref_oled), false);
    }

    /**
     * Returns 0 when unset. The value is exported as the Ori section and parsed back as an
     * integer.
     */
    public int getOrientation_state(boolean isport){
        String key;

        if (isport) {
            key = context.getString(R.string.pref_ori) + "port";
        } else {
            key = context.getString(R.string.pref_ori);
        }
        return prefs.getInt(key, 0);
    }

    public void setOrientation_state(int flag,boolean isport){
        SharedPreferences.Editor editor;
        String key;

        if (isport) {
            editor = prefs.edit();
            key = context.getString(R.string.pref_ori) + "port";
        } else {
            editor = prefs.edit();
            key = context.getString(R.string.pref_ori);
        }

        editor.putInt(key, flag).apply();
    }

    /**
     * Returns an empty string when never set.
     */
    public String getServerAddress() {
        return prefs.getString(context.getString(R.string.pref_server_ip_address), "");
    }

    public void setServerAddress(String IP)
    {
        prefs.edit().putString(context.getString(R.string.pref_server_ip_address), IP).apply();
    }

    /**
     * Set true by check_mirror_file whenever it finds something to apply; nothing here clears it.
     */
    public boolean getAdjustChange()
    {
        return prefs.getBoolean("adjust_change", false);
    }

    public void setAdjustChange(boolean Change)
    {
        prefs.edit().putBoolean("adjust_change", Change).apply();
    }


    /**
     * True when the landscape horizontal pitch is absent or stored as 0. A binary import stores
     * params.originX there, so this turns false once that value is nonzero.
     */
    public boolean have_qasc() {
        return prefs.getFloat(context.getString(R.string.pref_hor_pitch), 0) == 0;
    }

    public String getEnhanced3DParamsStr() {
        return prefs.getString(context.getString(R.string.pref_enhanced3DParamsStr), "");
    }

    public void setCameraQuality(int mCameraQuality) {
        prefs.edit().putInt(context.getString(R.string.pref_cam_quality), mCameraQuality).apply();
    }

    public void setFilmType(int filmType) {
        prefs.edit().putInt(context.getString(R.string.pref_film_type), filmType).apply();
    }

    public void setPixelGeometry(int pg) {
        prefs.edit().putInt(context.getString(R.string.pref_pixel_geom), pg).apply();
    }

    /**
     * Stores the rainbow box slot; reads default to 0.
     */
    public void setSelectedRainbowBox(int num) {
        prefs.edit().putInt(context.getString(R.string.pref_rainbow_box_position), num).apply();
    }

}
