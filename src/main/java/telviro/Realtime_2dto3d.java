/*
 * Manages one process-wide depth-estimation engine held in static fields: either a classifier
 * object chosen from TYPE and the enable_joy flag, or a native handle created through Rknn_tool.
 * init_2d_to_3d stores the context, cache directory and type, checks the license, and builds the
 * classifier. It keeps the classifier only if it reports isOK. recreate rebuilds one from those
 * stored settings, and release closes the engine and clears is_init. find_best_type runs init, one
 * uint8 inference and release for each backend in turn, timing each, so it must not run while an
 * engine is active. The SoC checks read Build fields and /proc/cpuinfo.
 */
package telviro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.ixlavio.org.tensorflow.lite.classification.tflite.Classifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.EdgeNpuClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.GpuDepthClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.JoyDepthClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.NnapiClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.NnapiDepthClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.NpuClassifier;
import com.ixlavio.org.tensorflow.lite.classification.tflite.QnnDepthClassifier;
import com.ixlavio.qas.Qas3DEngineManage;
import com.ixlavio.qas.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Realtime_2dto3d {



    /**
     * Backend selector; which classifier class each value builds depends on enable_joy, and with
     * enable_joy set GPU builds nothing.
     */
    public enum TYPE {GPU,CPU,NNAPI,QNN}

    /**
     * Shared engine instance; null after a failed init, after release, or when GPU is requested
     * with enable_joy set.
     */
    public static Classifier classifier=null;

    private static TYPE current_type;
    private static Context p_context=null;

    public static int update_frame_time=1;
    /**
     * Read by is_float_mode; find_best_type switches it to the quantized model and leaves it that
     * way.
     */
    public static Classifier.Model model_type = Classifier.Model.FLOAT_EFFICIENTNET;//量化模式

    public static boolean nnapi_basic=false;//nnapi基础模型
    private static String catch_dir="";

    public static String AcceleratorName="unisoc-npu";
    public static String model_token = "mytestmodel";
    /**
     * True only after a classifier or native handle was created successfully; release and every
     * init attempt clear it first.
     */
    private static boolean is_init=false;



    /**
     * Uses the app cache directory as catch_dir, which get_catch_dir later returns.
     */
    public static boolean init_2d_to_3d(Context p_context,int update_frame_time, TYPE current_type){
        return init_2d_to_3d(p_context,update_frame_time,current_type,p_context.getCacheDir().getAbsolutePath());
    }

    /**
     * Native handle from Rknn_tool.create_rknn; 0 means no handle, which is what is_rknn tests.
     */
    private static long rknn=0;

    /**
     * Computed once when the class loads; selects the second set of classifier classes in
     * init_2d_to_3d and recreate.
     */
    public static boolean enable_joy=Realtime_2dto3d.isSnapdragon();
    /**
     * Native inference that writes into the caller's result buffer; it needs a nonzero rknn from
     * init_2d_to_3d_rknn first.
     */
    public static void recognizeImage_npu_rknn(Buffer normal_unit8_buffer,Buffer result) {
        Rknn_tool.recognizeImage_npu_direct(rknn, normal_unit8_buffer,result);
    }


    /**
     * Settings are stored before anything can fail, so recreate can reuse them later. Any previous
     * classifier is closed before the license check, so a refused license leaves no engine. If a
     * constructor throws, the message is logged and classifier stays null, because it was cleared
     * above.
     */
    public static boolean init_2d_to_3d(Context p_context,int update_frame_time, TYPE which,String catch_dir){
        Realtime_2dto3d.p_context = p_context;
        Realtime_2dto3d.catch_dir =catch_dir;
        Realtime_2dto3d.current_type =which;
        Realtime_2dto3d.update_frame_time=update_frame_time;
        is_init=false;
        if(null!=classifier){
            classifier.close();
            classifier=null;
        }
        if(!Qas3DEngineManage.get2to3_LicenseState()){
            if(Qas3DEngineManage.logger_type>=1) Log.e("TTT","NO 2TO3 License");
            return false;
        }
        try{
            if(Qas3DEngineManage.logger_type>=1) Log.e("TTT","init "+current_type.toString());

            if(!enable_joy){
                if(current_type==TYPE.GPU){
                    classifier =  new GpuDepthClassifier(p_context);
                }else if(current_type==TYPE.CPU){
                    classifier =  new JoyDepthClassifier(p_context);
                }else if(current_type==TYPE.NNAPI){
                    classifier =  new NnapiClassifier(p_context);
                }else if(current_type==TYPE.QNN){
                    classifier = new NpuClassifier(p_context);
                }
            }else{
                if(current_type==TYPE.GPU){
                    // Under enable_joy GPU has no classifier, so this call returns false.
                    classifier = null;
                }else if(current_type==TYPE.CPU){
                    classifier = new EdgeNpuClassifier(p_context);
                }else if(current_type==TYPE.NNAPI){
                    classifier =  new NnapiDepthClassifier(p_context);
                }else if(current_type==TYPE.QNN){
                    classifier = new QnnDepthClassifier(p_context);
                }

            }


        }catch (Exception e){
            String error=e.getMessage();
            if(null!=error){
                Log.e("TTT",error);
            }
        }
        // A constructor can finish yet report isOK false; such an instance is closed and dropped
        // so callers only ever see a usable classifier or null.
        if(null!= Realtime_2dto3d.classifier &&!Realtime_2dto3d.classifier.isOK){
            Realtime_2dto3d.classifier.close();
            Realtime_2dto3d.classifier=null;
        }
        is_init= null!= Realtime_2dto3d.classifier;
        return null!= Realtime_2dto3d.classifier;
    }

    /**
     * Allocated (65536 floats) only by init_2d_to_3d_rknn_array; every call to the method below
     * overwrites and returns this same array.
     */
    private static float result[];
    public static float [] recognizeImage_npu_rknn(Buffer normal_unit8_buffer) {
        Rknn_tool.recognizeImage_npu(rknn, normal_unit8_buffer,result);
        return result;
    }

    /**
     * Returns "" when model_opt is missing or an exception occurs, "error" when an engine is
     * already initialized, otherwise "NPU" (the NNAPI run), "GPU", "QNN" or "not found". Example:
     * NNAPI 40 ms, then GPU 25 ms: min_time goes 1000000 to 40 to 25, so the result is "GPU".
     */
    public static String find_best_type(Context context){
        try{
            if(!ResourceUtils.checkIf_raw_Exists(context,"model_opt")) {
                Log.e("TTT","opt not EXIST");
                return "";
            }
            Bitmap inputBitmap = Android_Image_tool.get_bitmap(context, R.drawable.test);

            ByteBuffer normal_unit8_buffer = Image_tool.convertBitmapToByteBuffer(inputBitmap);
            inputBitmap.recycle();
            ElapsedTimer timer=new ElapsedTimer();
            String min_type="not found";
            long min_time=1000_000;

            // Each trial replaces and releases the shared classifier, so probing while an engine
            // is in use would tear it down.
            if(is_init) return "error";
            // These settings stay in effect after the method returns.
            nnapi_basic=false;
            AcceleratorName=null;
            model_type = Classifier.Model.QUANTIZED_EFFICIENTNET;
            if(init_2d_to_3d(context,1,TYPE.NNAPI)){
                timer.restart();
                classifier.recognizeImage_uint8(normal_unit8_buffer);
                release();
                // The lap is read after release, so each timing covers one inference plus closing
                // the classifier.
                long NPU=timer.lap();
                if(Qas3DEngineManage.logger_type>=1) Log.e("TTT","NPU "+NPU+"ms");
                if(NPU<min_time){
                    min_type="NPU";
                    min_time=NPU;
                }
            }
            if(init_2d_to_3d(context,1,TYPE.GPU)){
                timer.restart();
                classifier.recognizeImage_uint8(normal_unit8_buffer);
                release();
                long GPU=timer.lap();
                if(Qas3DEngineManage.logger_type>=1) Log.e("TTT","GPU "+GPU+"ms");
                if(GPU<min_time){
                    min_type="GPU";
                    min_time=GPU;
                }
            }

            // The QNN trial runs only when isSnapdragon reports true.
            if(isSnapdragon()){
                model_type = Classifier.Model.QUANTIZED_EFFICIENTNET;
                if(init_2d_to_3d(context,1,TYPE.QNN)){
                    timer.restart();
                    classifier.recognizeImage_uint8(normal_unit8_buffer);
                    release();
                    long QNN=timer.lap();
                    if(Qas3DEngineManage.logger_type>=1) Log.e("TTT","QNN "+QNN+"ms");
                    if(QNN<min_time){
                        min_type="QNN";
                    }
                }
            }
            return min_type;
        }catch (Exception e){
            Log.e("TTT",String.valueOf(e.getMessage()));
            return "";
        }

    }

    /**
     * Returns the whole file with a newline after each line, or null if reading fails.
     */
    private static String getCpuInfo(){
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            StringBuilder cpuInfo = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
            return cpuInfo.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    public static TYPE getCurrent_type() {
        return current_type;
    }
    public static String get_catch_dir() {
        return catch_dir;
    }

    /**
     * Loads the native library (once per process), reads the raw model into memory and creates a
     * handle; succeeds only when the handle is nonzero.
     */
    public static boolean init_2d_to_3d_rknn(Context context) {
        is_init=false;
        Rknn_tool.loadLibrary();
        byte[] model=ResourceUtils.getBytesFromResource(context, R.raw.zxc3);

        rknn=Rknn_tool.create_rknn(model,model.length);
        if(0!=rknn){
            is_init=true;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Same as init_2d_to_3d_rknn, and also allocates the shared result array used by the
     * array-returning inference method.
     */
    public static boolean init_2d_to_3d_rknn_array(Context context) {
        is_init=false;
        Rknn_tool.loadLibrary();
        byte[] model=ResourceUtils.getBytesFromResource(context, R.raw.zxc3);

        rknn=Rknn_tool.create_rknn(model,model.length);
        result=new float[65536];

        if(0!=rknn){
            is_init=true;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Hardware or board names are checked first. After that, a model starting with "SM-" counts
     * only when it ends in B or N once "/DS" is removed; e.g. "SM-X123N/DS" becomes "SM-X123N" and
     * returns true.
     */
    public static boolean isExynos() {

        String model = Build.MODEL != null ? Build.MODEL : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase(Locale.ROOT) : "";
        String board = Build.BOARD != null ? Build.BOARD.toLowerCase(Locale.ROOT) : "";


        if (hardware.contains("exynos") || board.contains("s5e")) {
            return true;
        }


        if (model.startsWith("SM-")) {
            String mf = model.toUpperCase(Locale.ROOT).replace("/DS", "").trim();
            return mf.endsWith("B") || mf.endsWith("N");
        }

        return false;
    }
    /**
     * Checks three sources in order and stops at the first conclusive one. On API 31+, SOC_MODEL
     * can confirm or rule out the chip directly. Then /proc/cpuinfo keywords can confirm it. Last,
     * hardware or board names containing "qcom" count, unless the manufacturer check excludes the
     * device.
     */
    public static boolean isSnapdragon() {
        final int SDK_SOC = 31;

        if (Build.VERSION.SDK_INT >= SDK_SOC) {

            String socModel = Build.SOC_MODEL;
            if (socModel != null && !socModel.isEmpty()) {
                String soc = socModel.toLowerCase();
                if (soc.startsWith("sm") || soc.startsWith("sdm") || soc.contains("snapdragon")) {
                    return true;
                }

                // matches needs the whole string to be "mt" plus digits, e.g. "mt6789"; a listed
                // vendor returns false without consulting cpuinfo.
                if (soc.contains("exynos")
                    || soc.contains("mediatek")
                    || (soc.contains("mt") && soc.matches("mt\\d+"))
                    || soc.contains("tensor")
                    || soc.contains("kirin")
                    || soc.contains("unisoc"))
                {
                    return false;
                }
            }
        }

        // 读取 /proc/cpuinfo
        String cpuinfo = getCpuInfo();
        if (cpuinfo != null) {
            cpuinfo = cpuinfo.toLowerCase();
            if (cpuinfo.contains("qualcomm")
                || cpuinfo.contains("snapdragon")
                || (cpuinfo.contains("hardware") && cpuinfo.contains("qcom"))) {
                return true;
            }
        }

        // 最后兜底：系统属性 hardware/board
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        String board = Build.BOARD != null ? Build.BOARD.toLowerCase() : "";
        boolean qcomFlag = hardware.contains("qcom") || board.contains("qcom");

        // 必须是 qcom 且非 Google 设备
        return qcomFlag && !Build.MANUFACTURER.toLowerCase().contains("google");
    }
    public static boolean is_float_mode(){
        return model_type == Classifier.Model.FLOAT_EFFICIENTNET;
    }

    public static boolean is_init() {
        return is_init;
    }

    /**
     * Reflects the last requested type, even if that init failed.
     */
    public static boolean is_qnn() {
        return current_type==TYPE.QNN;
    }
    public static boolean is_rknn() {
        return rknn!=0;
    }

    /**
     * Reuses p_context and current_type from the last init_2d_to_3d call, so that call must have
     * happened first; the license check is not repeated. An exception is logged and leaves is_init
     * false.
     */
    public static void recreate(){
        try{
            is_init=false;
            if(null!=classifier){
                classifier.close();
                classifier=null;
            }
            if(!enable_joy){
                if(current_type==TYPE.GPU){
                    classifier = new GpuDepthClassifier(p_context);
                }else if(current_type==TYPE.CPU){
                    classifier = new JoyDepthClassifier(p_context);
                }else if(current_type==TYPE.NNAPI){
                    classifier = new NnapiClassifier(p_context);
                }else if(current_type==TYPE.QNN){
                    classifier = new NpuClassifier(p_context);
                }
            }else{
                if(current_type==TYPE.GPU){
                    classifier = null;
                }else if(current_type==TYPE.CPU){
                    classifier = new EdgeNpuClassifier(p_context);
                }else if(current_type==TYPE.NNAPI){
                    classifier = new NnapiDepthClassifier(p_context);
                }else if(current_type==TYPE.QNN){
                    classifier = new QnnDepthClassifier(p_context);
                }

            }

            if(null!=classifier && !classifier.isOK){
                classifier.close();
                classifier=null;
            }
            is_init=null!=classifier;
        }catch (Exception e){
            String error=e.getMessage();
            if(null!=error){
                Log.e("TTT",error);
            }
        }
    }
    /**
     * The classifier is closed only when is_init is set. rknn is reset to 0, so is_rknn reports
     * false afterwards.
     */
    public static void release() {
        if(is_init && null!= Realtime_2dto3d.classifier){
            Realtime_2dto3d.classifier.close();
            Realtime_2dto3d.classifier=null;
        }
        is_init=false;
        rknn=0;
    }

}
