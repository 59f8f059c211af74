/*
 * Wraps a PlaybackRenderer in a GL surface view that draws only when asked, so nearly every public
 * setter hands a value to the renderer and then calls requestRender. Calibration values are read
 * from ASSettings into two DisplayParams holders: one is filled by the landscape getters and one
 * by the _port getters. onResume and onConfigurationChanged load both holders but apply only the
 * one matching the current orientation, then update_rotation picks the play mode. An Eyetracking
 * instance is built lazily by create_detect and started or stopped by useFaceDetection and the
 * pause and resume hooks; it feeds eye midpoints back through this view's listener methods into
 * renderer offsets. Listeners set before the tracker exists are stored and attached when it is
 * built, and the renderer's surface callback hands a Surface to the IOnSurfaceReadyCallback.
 */
package com.ixlavio.qas;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.ixlavio.Shader.Extract.Extract_2DZ;
import com.ixlavio.qas.interface_pack.PlayStatusListener;
import com.ixlavio.qas.interface_pack.Process_Listener;
import com.ixlavio.qas.interface_pack.RenderFinishListener;

import java.util.ArrayList;
import java.util.List;

import telviro.Android_Image_tool;
import telviro.ElapsedTimer;
import telviro.Eyetracking;
import telviro.GlViewSetup;
import telviro.ScreenOrientationHelper;
import telviro.ThermalCallback;
import telviro.ThermalMonitor;

public final class ASPlaybackView extends RotatableSurfaceView
        implements FaceDetectorBase.ViewOffsetListener, FaceDetectorBase.EyePositionListener {
    private final Context context;
    /**
     * Package-private so TouchScaleListener and the zoom tasks can drive pan and zoom directly on
     * it; it is null when the view is built in the layout editor.
     */
    final PlaybackRenderer renderer;
    private ASDetectionListener detectionListener;
    private Eyetracking eyetracking;
    private FaceDetectorBase.EyetrackingListener eyetrackingListener;
    private FaceDetectorBase.EyeNotfound_bright eyeNotfound_bright;
    private Capture_frame_listener capture_frame_listener;
    private FaceDetectorBase.FPSListener fpsListener;
    private IOnSurfaceReadyCallback mOnSurfaceReadyListener;
    private final SharedPreferences prefs;
    /**
     * Only useFaceDetection changes this flag; onPause, onResume, release and the surface wait
     * loop read it to decide whether the tracker should run.
     */
    private boolean useDetection = false;
    /**
     * Built once in the constructor, then attached or detached as the touch listener by
     * set_enable_drag_scale.
     */
    private View.OnTouchListener move_scale;
    private static final String TAGin = "qas.pbv";
    /**
     * Read by TouchScaleListener and both zoom tasks, which skip each callback while it is null;
     * the zoom tasks call it from their own worker thread.
     */
    Move_Scale_event scale_event = null;
    /**
     * Static, so it is shared by every instance; the surface-created wait loop stops once its
     * summed lap values reach this limit.
     */
    private static long time_out;

    /**
     * Wraps the renderer's SurfaceTexture; it is replaced on each surface creation and released in
     * release().
     */
    private Surface surface;
    private ThermalMonitor temperatureMonitor;
    private static final String TAG = "ASPlaybackView";
    /**
     * Last eye midpoint, written by onEyePosition and onEyetracking.
     */
    private float lastMidpointX = 0;
    private float lastMidpointY = 0;
    /**
     * If this and offsetListener are null when create_detect runs, the view itself receives eye
     * positions and offsets instead.
     */
    private FaceDetectorBase.EyePositionListener eyePositionListener;
    private FaceDetectorBase.ViewOffsetListener offsetListener;

    /**
     * Inner class, so it reads getContext(), renderer and eyetracking from the enclosing view; it
     * holds one set of calibration values loaded from ASSettings and pushed to the renderer as a
     * block.
     */
    public class DisplayParams {
        float[] dhvoCoefs;
        String dhvoList;
        List<String> enhanced3DParams = new ArrayList<>();
        float[] pgdData;
        float[] distanceCoefs;
        float[] shiftCoefs;
        float[] distCoefD;

        int measuredVersion;

        boolean oledState = false;
        float gainR, gainG, gainB;
        boolean fixedFlag = false;

        private DisplayParams() {}

        // 封装常用参数获取方法
        public float h3Error() {
            // Valid only after a load method has filled distanceCoefs, which must have at least 2
            // entries here and 5 for v3Error; shiftError needs at least 3 shift entries.
            return distanceCoefs[1];
        }
        public float shiftError() {
            return shiftCoefs[2];
        }
        public float v3Error() {
            return distanceCoefs[4];
        }

        // 封装参数加载方法
        public void loadFromSettings() {
            // A fresh ASSettings is built on every load, so each call rereads the stored values.
            ASSettings settings = new ASSettings(getContext());
            dhvoCoefs = settings.getDHVOCoefs();
            dhvoList = settings.getDHVOList();

            // 处理字符串分割
            String enhanced3DParamsStr = settings.getEnhanced3DParamsStr();
            // Cleared first so that repeated loads replace the list instead of appending to it;
            // String.split drops trailing empty parts, so "a~b~" yields two entries.
            enhanced3DParams.clear();
            String[] parts = enhanced3DParamsStr.split("~");
            for (int i = 0; i < parts.length; i++) {
                enhanced3DParams.add(parts[i]);
            }

            pgdData = settings.getPGDData();
            distanceCoefs = settings.getDistanceCoefs();
            shiftCoefs = settings.getShiftCoefs();
            distCoefD = settings.getDistCoefD();

            measuredVersion = settings.getMeasuredVersion();
            oledState = settings.getOledstate();
            gainR = settings.getGainR();
            gainG = settings.getGainG();
            gainB = settings.getGainB();
            // The false argument selects the landscape fixed flag; loadPortFromSettings passes
            // true.
            fixedFlag = settings.get_fixed_flag(false);
        }

        // 竖屏版本
        public void loadPortFromSettings() {
            // Mirrors loadFromSettings field by field using the _port getters, so the landscape
            // and portrait holders can stay loaded side by side.
            ASSettings settings = new ASSettings(getContext());
            dhvoCoefs = settings.getDHVOCoefs_port();
            dhvoList = settings.getDHVOList_port();

            String enhanced3DParamsStr = settings.getEnhanced3DParamsStr_port();
            enhanced3DParams.clear();
            String[] parts = enhanced3DParamsStr.split("~");
            for (int i = 0; i < parts.length; i++) {
                enhanced3DParams.add(parts[i]);
            }

            pgdData = settings.getPGDData_port();
            distanceCoefs = settings.getDistanceCoefs_port();
            shiftCoefs = settings.getShiftCoefs_port();
            distCoefD = settings.getDistCoefD_port();

            measuredVersion = settings.getMeasuredVersion_port();
            oledState = settings.getOledstate_port();
            gainR = settings.getGainR_port();
            gainG = settings.getGainG_port();
            gainB = settings.getGainB_port();
            fixedFlag = settings.get_fixed_flag(true);
        }

        // 应用参数到渲染器
        public void applyToRenderer() {
            // Every field goes to the one shared renderer, so whichever holder was applied last
            // decides what is drawn.
            renderer.setMixEnabled(oledState);
            renderer.setGainRgb(gainR, gainG, gainB);
            renderer.setCoefficients(dhvoCoefs);
            renderer.setKeyframes(dhvoList);
            renderer.setParamLines(enhanced3DParams);
            renderer.setCoefficientsPgd(pgdData);
            renderer.setOffsetTable(distanceCoefs);
            renderer.setAdjustmentsA(shiftCoefs);
            Log.e("TTT","fixed:"+fixedFlag);
            // Passes 0 for both bottom and left, so any position set through set_fixed_bottom_left
            // is replaced each time parameters are applied.
            PlaybackRenderer.setFixedSurfacePos(fixedFlag, 0f, 0f);

            if (eyetracking != null) {
                eyetracking.update_rotation();
            }
        }
    }

    /**
     * Landscape calibration; port_display holds the portrait set. Both exist from construction but
     * stay empty until a load method runs.
     */
    private DisplayParams display = new DisplayParams();
    private DisplayParams port_display = new DisplayParams();

    public ASPlaybackView(final Context context) {
        this(context, null);
    }

    /**
     * Loads and applies the landscape set even when the screen is in portrait; the boolean
     * overload lets callers load without applying.
     */
    public void reloadParamsFromPref() {
        display.loadFromSettings();
        display.applyToRenderer();
        requestRender();
    }
    public void reloadParamsFromPref_port() {
        port_display.loadPortFromSettings();
        port_display.applyToRenderer();
        requestRender();
    }

    /**
     * useTallTex only affects how the bitmap is loaded; the bitmap is then queued through
     * setBitmap(Bitmap), which passes false to enqueueScaledBitmap.
     */
    public void setBitmap(int id, boolean useTallTex) {
        Bitmap bitmap = Android_Image_tool.get_bitmap(context, id, useTallTex);
        setBitmap(bitmap);
        requestRender();
    }

    public void set_enable_drag_scale(boolean enable) {
        setOnTouchListener(enable ? move_scale : null);
        requestRender();
    }

    public void set_video_width_height(int width, int height) {
        // simu is always false here; the three-argument overload lets callers choose it.
        renderer.setSourceSizeAndTexture(width, height, false);
        requestRender();
    }

    public ASPlaybackView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The preferences file is named by the appId string resource and is private to the app.
        final String appId = context.getString(R.string.appId);
        this.prefs = context.getSharedPreferences(appId, Context.MODE_PRIVATE);

        // The layout editor cannot create a GL context, so the preview skips all renderer setup.
        if (isInEditMode()) {
            this.renderer = null;
        } else {
            // The EGL client version and config chooser must be set before setRenderer, and
            // setRenderMode only after it, as GLSurfaceView requires; version 3 asks for an OpenGL
            // ES 3 context and false asks for no depth buffer.
            setEGLContextClientVersion(3);
            setEGLConfigChooser(false);
            if (GlViewSetup.enabled)
                GlViewSetup.configure(this);
            this.renderer = new PlaybackRenderer(this);
        this.renderer.setSurfaceCreatedListener(new PlaybackRenderer.SurfaceCreatedListener() {
                    @Override
                    public void onCreated(SurfaceTexture surfaceTexture) {
                        // The previous Surface is released before the new SurfaceTexture is
                        // wrapped, so the view holds at most one Surface.
                        if (surface != null) {
                            surface.release();
                        }
                        surface = new Surface(surfaceTexture);
                        // 超时安全阀，避免无限等待
                        ElapsedTimer et = new ElapsedTimer();
                        long total_t = 0;
                        // Busy-waits while detection is on and the tracker is missing or has not
                        // set capture_flag, holding back the ready callback until then or until
                        // the summed laps reach time_out; with detection off the loop is skipped.
                        while (useDetection && (eyetracking == null || !eyetracking.detect.capture_flag)) {
                            long cost = et.lap();
                            total_t = total_t + cost;
                            if (total_t >= time_out) {
                                // 强制继续执行，避免无限等待
                                break;
                            }
                        }
                        // Fires only if a callback is already registered; a callback registered
                        // later gets the surface from setASPlaybackListener instead.
                        if (mOnSurfaceReadyListener != null) {
                            mOnSurfaceReadyListener.onSurfaceReady(surface);
                        }
                    }
        });
            setRenderer(renderer);
        // Seeds the renderer with the current device rotation.
        renderer.setRenderMode(getDeviceRotation());
        // Frames are drawn only after requestRender, which is why the setters in this class end
        // with that call.
        setRenderMode(RENDERMODE_WHEN_DIRTY); // 被动模式 更节能
        move_scale = new TouchScaleListener(this);

        }
    }

    /**
     * With flush false the landscape values are only loaded into display, and
     * update_params_landsacpe applies them later; the render request is made either way.
     */
    public void reloadParamsFromPref(boolean flush) {
        display.loadFromSettings();
        if (flush) {
            display.applyToRenderer();
        }
        requestRender();
    }


    public void reloadParamsFromPref_port(boolean flush) {
        port_display.loadPortFromSettings();
        if (flush) {
            port_display.applyToRenderer();
        }
        requestRender();
    }



    /**
     * isResource is passed on as the useTallTex argument of setBitmap(Bitmap, boolean), while
     * useTallTex here only shapes how the bitmap is loaded.
     */
    public void setBitmap(final int id, boolean useTallTex, boolean isResource) {
        Bitmap bitmap = Android_Image_tool.get_bitmap(context, id, useTallTex);
        setBitmap(bitmap, isResource);
        requestRender();
    }

    /**
     * Stores the callback that TouchScaleListener reports to; it stays set even when drag and
     * scale are switched off.
     */
    public void set_enable_drag_scale(boolean flag, Move_Scale_event event) {
        scale_event = event;
        setOnTouchListener(flag?move_scale:null);
        requestRender();
    }

    public void set_video_width_height(int width, int height, boolean simu) {
        renderer.setSourceSizeAndTexture(width, height, simu);
        requestRender();
    }


    public void setBitmap(final Bitmap bitmap) {
        // Always queued with useTallTex false.
        renderer.enqueueScaledBitmap(bitmap, false);
        requestRender();
    }

    
    public void setBitmap(final Bitmap bitmap, final boolean useTallTex) {
        renderer.enqueueScaledBitmap(bitmap, useTallTex);
        requestRender();
    }

    public void setBitmap(final Uri uri, final boolean useTallTex) {
        Bitmap bitmap = Android_Image_tool.getBitmap(context, uri, useTallTex);
        setBitmap(bitmap);
        requestRender();
    }

    public void setBitmap(final Uri uri, final boolean useTallTex, boolean isResource) {
        Bitmap bitmap = Android_Image_tool.getBitmap(context, uri, useTallTex);
        setBitmap(bitmap, isResource);
        requestRender();
    }
    
    /**
     * 初始化温度监控
     */
    private void initTemperatureMonitor() {
        temperatureMonitor = new ThermalMonitor(context);
        temperatureMonitor.setIntervalMinutes(5);
        temperatureMonitor.setListener(new ThermalCallback() {
            @Override
            public void onThermalStatus(int status) {
                // 可以在这里添加温度状态变化的处理逻辑
            }

            @Override
            public void onFpsChanged(int fps) {
                // 可以在这里添加FPS变化的处理逻辑
            }

            @Override
            public void onTemperatures(float battery, float cpuTemp, float gpuTemp) {
                // 可以根据温度值添加相应的处理逻辑，例如降低渲染质量以减少热量产生
            }
        });
    }
    
    /**
     * 开始温度监控
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The monitor is created on the first attach and reused on later attaches;
        // onDetachedFromWindow stops it.
        if (temperatureMonitor == null)
            initTemperatureMonitor();
        temperatureMonitor.startMonitoring();
    }

    public static void set_fixed_bottom_left(boolean flag, float bottom, float left) {
        // Static call on PlaybackRenderer, not tied to this view's renderer instance; the next
        // applyToRenderer call sets bottom and left back to 0.
        PlaybackRenderer.setFixedSurfacePos(flag, bottom, left);
    }

    public static void set_wait_eyetracking_start(boolean flag){
        // Static, so it changes the surface-ready wait limit for every view: 1500 when true, 0
        // when false.
        if (flag)
            time_out = 1500;
        else
            time_out = 0;
    }

    public void create_detect() {
        // Builds the tracker only once; later calls just request a render. Each stored listener is
        // attached if set, so the listener setters may be called before or after this.
        if (eyetracking == null) {
            this.eyetracking = new Eyetracking(context);
            if (capture_frame_listener != null) {
                eyetracking.setCapture_frame_listener(capture_frame_listener);
            }
            if (eyetrackingListener != null) {
                eyetracking.setEyetrackingListener(eyetrackingListener);
            }
            if (fpsListener != null) {
                eyetracking.setFpsListener(fpsListener);
            }
            if (eyeNotfound_bright != null) {
                eyetracking.setEyeNotFound_bright_Listener(eyeNotfound_bright);
            }
            if (detectionListener != null) {
                eyetracking.setFaceDetectionListener(detectionListener);
            }
            // Without a caller-supplied listener, eye positions and view offsets come back to this
            // view's onEyePosition and onViewOffset.
            if (eyePositionListener != null) {
                eyetracking.setEyeListener(eyePositionListener);
            }else {
                eyetracking.setEyeListener(this);
            }
            if (offsetListener != null) {
                eyetracking.setOffsetListener(offsetListener);
            }else {
                eyetracking.setOffsetListener(this);
            }
        }
        requestRender();
    }

    public boolean get3DMode() {
        return renderer.is3dMode();
    }



    public int get_3d_enhance_size() {
        return renderer.getParamLineCount();
    }

    public float get_bottom() {
        // The location is refreshed first; index 1 of renderer.getLocation() is read as the
        // bottom, and get_left reads index 0 as the left.
        get_loacation_info();
        return renderer.getLocation()[1];
    }

    /**
     * Read from the landscape holder, while the _port variants read the portrait one; both need
     * their holder to have been loaded.
     */
    public float get_h3_error() {
        return display.h3Error();
    }

    public float get_h3_error_port() {
        return port_display.h3Error();
    }

    public String get_hvo_info() {
        return renderer.describeState();
    }

    public float get_left() {
        get_loacation_info();
        return renderer.getLocation()[0];
    }

    public float get_shift_error() {
        return display.shiftError();
    }

    public float get_shift_error_port() {
        return port_display.shiftError();
    }

    public float get_v3_error() {
        return display.v3Error();
    }

    public float get_v3_error_port() {
        return port_display.v3Error();
    }

    public boolean is_oled_mode() {
        return renderer.isMixEnabled();
    }

    public boolean is_table() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Qas3DEngineManage.logger_type >= 1)
            Log.e("TTT", "playview onConfigurationChanged");
        // Both sets are loaded without being applied, then only the one matching the current
        // orientation is pushed to the renderer, so portrait values never overwrite landscape ones
        // or the reverse; onResume runs the same sequence.
        reloadParamsFromPref(false);
        reloadParamsFromPref_port(false);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            update_params_landsacpe();
        } else {
            update_params_port();
        }
        // Runs after the parameters are applied, so the play mode and PGD flags match the new
        // orientation.
        update_rotation();
        requestRender();
    }

    /**
     * 停止温度监控
     */
    @Override
    public void onDetachedFromWindow() {
        // The monitor is stopped before the superclass detach and is kept for the next attach.
        if (temperatureMonitor != null) temperatureMonitor.stopMonitoring();
        super.onDetachedFromWindow();
    }

    @Override
    public void onEyePosition(final PointF left, final PointF right) {
        // Uses the midpoint of the two eyes; for example, left (100,200) and right (140,210) give
        // (120,205).
        final float midX = (left.x + right.x) / 2f, midY = (left.y + right.y) / 2f;
        lastMidpointX = midX;  // 记录最新位置
        lastMidpointY = midY;
        renderer.setOffset(midX, midY);
    }

    public void onEyetracking(final PointF left, final PointF right, final float progress) {
        final float midX = (left.x + right.x) / 2f, midY = (left.y + right.y) / 2f;
        lastMidpointX = midX;
        lastMidpointY = midY;
        // Unlike onEyePosition, this also forwards progress to the renderer before the offset.
        renderer.setProgress(progress);
        renderer.setOffset(midX, midY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tracker is stopped only while detection is enabled, and useDetection itself is kept
        // so that onResume restarts it.
        if (useDetection) {
            if (eyetracking != null) {
                eyetracking.stop();
            }
        }
        requestRender();
        // Writes WebView cookies held in memory to persistent storage.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the tracker if detection was enabled before the pause, then reloads parameters
        // the same way onConfigurationChanged does.
        if (useDetection) {
            if (eyetracking != null) {
                eyetracking.start();
            }
        }
        if (Qas3DEngineManage.logger_type >= 1)
            Log.e("TTT", "playview onresume");
        reloadParamsFromPref(false);
        reloadParamsFromPref_port(false);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            update_params_landsacpe();
        } else {
            update_params_port();
        }
        update_rotation();
        requestRender();
    }

    @Override
    public void onRotation(final int rotation) {
        super.onRotation(rotation);
        // The rotation update is posted to the main looper, so it runs on the main thread after
        // this call returns, whatever thread delivers onRotation.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                update_rotation();
                requestRender();
            }
        });
    }

    @Override
    public void onViewOffset(final float x, final float y) {
        // Only the y value is used, as renderer progress; x is ignored.
        renderer.setProgress(y);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        requestRender();
    }

    public void release() {
        // The renderer is released first; the tracker is stopped only if detection was on, then
        // released and cleared so that create_detect can build a new one.
        renderer.release();
        if (eyetracking != null) {
            if (useDetection) {
                eyetracking.stop();
            }
            eyetracking.release();
            eyetracking = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Clearing the callback keeps a later surface creation from reaching the old listener.
        mOnSurfaceReadyListener = null;
    }
    public void reset_scale_move() {
        // Drops any saved zoom states and restores the default viewport, the same steps that end a
        // zoom-out animation.
        renderer.clearStates();
        renderer.resetViewport();
        requestRender();
    }

    public void set3DMode(final boolean mode) {
        renderer.setPlay3d(mode);
        requestRender();
    }

    public void setASPlaybackListener(final IOnSurfaceReadyCallback mOnSurfaceReadyListener) {
        this.mOnSurfaceReadyListener = mOnSurfaceReadyListener;
        // A surface created before registration is delivered at once, so it does not matter
        // whether the callback is registered before or after the surface exists.
        if (surface != null && mOnSurfaceReadyListener != null) {
            mOnSurfaceReadyListener.onSurfaceReady(surface);
        }
        requestRender();
    }

    public void setBitmapStatus(BitmapStatus bitmapStatus) {
        renderer.setBitmapStatusListener(bitmapStatus);
        requestRender();
    }
    public void setCapture_frame_listener(Capture_frame_listener capture_frame_listener) {
        this.capture_frame_listener = capture_frame_listener;
        if (eyetracking != null) {
            eyetracking.setCapture_frame_listener(this.capture_frame_listener);
        }
        requestRender();
    }

    public void setEnhanced3DMode(final boolean high) {
        renderer.setEnhancementEnabled(high);
        requestRender();
    }

    public void setEyeListener(FaceDetectorBase.EyePositionListener eyePositionListener) {
        // Stored for create_detect and forwarded now if the tracker exists; passing null
        // afterwards forwards null rather than making this view the receiver again.
        this.eyePositionListener = eyePositionListener;
        if (eyetracking != null) {
            eyetracking.setEyeListener(this.eyePositionListener);
        }
        requestRender();
    }

    public void setEyeNotFound_bright_Listener(FaceDetectorBase.EyeNotfound_bright eyeNotfound_bright) {
        this.eyeNotfound_bright = eyeNotfound_bright;
        if (eyetracking != null) {
            eyetracking.setEyeNotFound_bright_Listener(this.eyeNotfound_bright);
        }
        requestRender();
    }

    public void setEyetrackingListener(FaceDetectorBase.EyetrackingListener eyetrackingListener) {
        this.eyetrackingListener = eyetrackingListener;
        if (eyetracking != null) {
            eyetracking.setEyetrackingListener(this.eyetrackingListener);
        }
        requestRender();
    }

    public void setFPFListener(FaceDetectorBase.FPSListener fpsListener) {
        this.fpsListener = fpsListener;
        if (eyetracking != null) {
            eyetracking.setFpsListener(this.fpsListener);
        }
        requestRender();
    }

    public void setFaceDetectionListener(ASDetectionListener detectionListener) {
        this.detectionListener = detectionListener;
        if (eyetracking != null) {
            eyetracking.setFaceDetectionListener(this.detectionListener);
        }
        requestRender();
    }

    /**
     * Sets the video frame input format.
     *
     * @param inputFormat one of {@link ASConstants.InputFormat}.
     */
    public void setInputFormat(final ASConstants.InputFormat inputFormat) {
        // After 2000 ms a redraw is requested on the main thread; a later format change does not
        // cancel an earlier pending redraw.
        renderer.setInputFormat(inputFormat);
        // refresh after a delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                renderer.requestRedraw();
                requestRender();
            }
        }, 2000);
    }

    public void setOffsetListener(FaceDetectorBase.ViewOffsetListener offsetListener) {
        this.offsetListener = offsetListener;
        if (eyetracking != null) {
            eyetracking.setOffsetListener(this.offsetListener);
        }
        requestRender();
    }

    public void setPlayStatusListener(PlayStatusListener listener) {
        renderer.setPlayStatusListener(listener);
        requestRender();
    }

    public void setRenderFinishListener(RenderFinishListener listener) {
        renderer.setRenderFinishListener(listener);
    }

    public void set_3d_enhance_index(int index) {
        // Selects one of the enhanced 3D parameter lines loaded from settings, whose count
        // get_3d_enhance_size returns; unlike most setters, it requests no render.
        renderer.setParamIndex(index);
    }

    public void set_base_camera_rotation(int rotation) {
        if (eyetracking != null) {
            eyetracking.set_base_rotation(rotation);
        }
        requestRender();
    }

    public void set_disparity(float disparity) {
        renderer.setDisparity(disparity);
        requestRender();
    }

    public void set_fill_count(int count) {
        renderer.setFillCount(count);
        requestRender();
    }

    public void set_frame_reverse(boolean reverse) {
        renderer.setReverseDepth(reverse);
        requestRender();
    }

    public void set_full_width(boolean isFullWidth) {
        renderer.setSideBySide(isFullWidth);
        requestRender();
    }

    /**
     * 设置普通视频图像
     *
     * @param bitmap    待显示的位图
     */
    public void set_general_image(Bitmap bitmap, boolean useTallTex) {
        renderer.enqueueBitmap(bitmap, useTallTex);
        requestRender();
    }

    public void set_oled_mode(boolean stateOled) {
        renderer.setMixEnabled(stateOled);
        requestRender();
    }

    public void set_process_2dz_listener(Process_Listener process_listener) {
        Extract_2DZ.set_process_listener(process_listener);
        requestRender();
    }

    public void set_render_fps_listener(FPS_Listener render_fps_listener) {
        renderer.setFpsListener(render_fps_listener);
        requestRender();
    }

    public void set_update_texture_ratio(boolean updateTextureRatio) {
        renderer.setKeepAspect(updateTextureRatio);
        requestRender();
    }

    public void set_video_rotation(int degree) {
        renderer.setStrength(degree);
        requestRender();
    }

    public void set_zero_plane(float zeroPlan) {
        renderer.setZeroPlane(zeroPlan);
        requestRender();
    }

    public void update_params_landsacpe() {
        display.applyToRenderer();
        requestRender();
    }


    public void update_params_port() {
        port_display.applyToRenderer();
        requestRender();
    }


    public void update_rotation() {
        if (eyetracking != null) {
            eyetracking.update_rotation();
        }
        // The negate flag is cleared on every call, so it stays on only for the one device model
        // checked below, and only in reverse landscape.
        renderer.setNegatePgd(false);
        // Play modes 0 to 3 follow landscape, reverse landscape, portrait and reverse portrait,
        // and the PGD flag is set only for the two reversed orientations; if none of them matches,
        // the previous mode is kept.
        if (ScreenOrientationHelper.isLandscape(context)) {
            renderer.setPlayMode(0);
            renderer.setPgdFlag(false);
        } else if (ScreenOrientationHelper.isReverseLandscape(context)) {
            renderer.setPlayMode(1);
            renderer.setPgdFlag(true);
            if (Build.MODEL.equals("SM-S9260")) {
                renderer.setNegatePgd(true);
            }
        } else if (ScreenOrientationHelper.isPortrait(context)) {
            renderer.setPlayMode(2);
            renderer.setPgdFlag(false);
        } else if (ScreenOrientationHelper.isReversePortrait(context)) {
            renderer.setPlayMode(3);
            renderer.setPgdFlag(true);
        }
        requestRender();
    }

    public void update_texture() {
        renderer.markDirty();
        requestRender();
    }

    public void useFaceDetection(boolean useDetection) {
        // Without camera permission the call returns before any state changes, so useDetection
        // keeps its old value.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Don't have permission
            return;
        }
        // Repeating the current setting does nothing once a tracker exists.
        if (this.useDetection == useDetection && eyetracking != null) {
            return;
        }
        this.useDetection = useDetection;
        if (useDetection) {
            // create_detect is called only when no tracker exists; turning detection off stops the
            // tracker but keeps it.
            if (eyetracking == null) create_detect();
            if (eyetracking != null) eyetracking.start();
        } else {
            if (eyetracking != null) eyetracking.stop();
        }
        requestRender();
    }

    public interface BitmapStatus {
        void OnBitmapStatus(boolean flag);
    }

    public interface Capture_frame_listener {
        void capture_frame(Bitmap bitmap);
    }

    public interface FPS_Listener {
        void get_fps(float fps);
    }


    /**
     * Receives the Surface made from the renderer's SurfaceTexture, either when the surface is
     * created or at once on registration if one already exists.
     */
    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    /**
     * Callbacks from TouchScaleListener and the zoom tasks. is_in_left_bound fires when a
     * rightward drag meets the renderer's right edge, and is_in_right_bound when a leftward drag
     * meets the left edge. scale_change and not_scale report whether the zoom is away from 1.0
     * after a pinch step or an animation.
     */
    public interface Move_Scale_event {
        void scale_change();

        void not_scale();

        void is_in_right_bound();

        void is_in_left_bound();

        void onTouchDown(View v, MotionEvent event);

        void onTouchUp(View v, MotionEvent event);

        void onTouchMove(View v, MotionEvent event);

        void onTouchPointerDown(View v, MotionEvent event);

        void onTouchPointerUp(View v, MotionEvent event);

        void onClick(View view, MotionEvent event);
    }
}
