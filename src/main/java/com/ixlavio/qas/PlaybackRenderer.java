/*
 * Renders playback frames to a GL surface, taking them either from a SurfaceTexture fed by a video
 * or camera producer or from bitmaps queued by the caller, and draws them through an extractor
 * stage and then a main program onto a quad. Producers call onFrameAvailable or the enqueue
 * methods, which set the frame flag and, for SurfaceTexture frames, coalesce render requests
 * through a Choreographer callback that asks the view to render. Settings changes mostly raise
 * flagParamsChanged, and the next onDrawFrame then runs a full rebuild: the program is recreated,
 * the fragment source is assembled from templates, and a new extractor matching the input format
 * is built. onDrawFrame then lets the extractor draw and calls drawFrame, which uploads per-frame
 * uniforms such as pitch and the depth offset. Separate layout state (display rectangle, viewport,
 * bounds, margins and zoom) is set by recomputeLayout, changed by the zoom and pan methods, and
 * can be saved and restored with pushState and popState.
 */
package com.ixlavio.qas;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import androidx.core.content.ContextCompat;

import com.ixlavio.Shader.Extract.Extract_2DZ;
import com.ixlavio.Shader.Extract.Extract_2DZ_old;
import com.ixlavio.Shader.Extract.Extract_SBS;
import com.ixlavio.Shader.Extract.Extract_Single;
import com.ixlavio.Shader.Extract.Extract_TB;
import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.obj.Basic_texture;
import com.ixlavio.qas.interface_pack.PlayStatusListener;
import com.ixlavio.qas.interface_pack.RenderFinishListener;
import com.nordanix.licensemanager.HttpPostClient;
import com.nordanix.licensemanager.JsonResponseListener;
import com.nordanix.licensemanager.LicenseManager;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import telviro.DebugLog;
import telviro.DeviceInfoHelper;
import telviro.Image_tool;
import telviro.LicenseManager2;
import telviro.NetworkChecker;
import telviro.Realtime_2dto3d;
import telviro.SDK_Settings;
import telviro.SprManager;

/**
 * GL work happens in the GLSurfaceView renderer callbacks, while setters can run on other threads;
 * the frame and parameter flags cross between them through dirtyFlags under its own lock, and
 * render requests are coalesced under frameLock.
 */
final class PlaybackRenderer extends RendererBase implements SurfaceTexture.OnFrameAvailableListener {
    private static final String pbrModuleName = "qas.pbr";

    /**
     * SurfaceTexture frames live on this target; comparing currentTextureTarget against it decides
     * whether shaders and extractors are built for an external sampler or a plain 2D one.
     */
    private static final int externalTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * Number of floats read from the coefficient array and uploaded to the "pgd" uniform array, so
     * any array handed to setCoefficientsPgd needs at least this many values.
     */
    private static final int coefficientCount = 12;
    /**
     * Indices into dirtyFlags. Flags are raised with setFlag and read-and-cleared with
     * consumeFlag, so a flag raised twice before the next frame is seen once.
     */
    private static final int flagFrameAvailable = 0;
    private static final int flagSurfaceChanged = 1;
    private static final int flagProgramRebuild = 2;
    private static final int flagParamsChanged = 3;
    private static final int flagTextureUpdated = 4;

    /**
     * Logo pulse timeline used by getPulseFactor: one cycle is 5000 + 3000 + 2000 + 3000 = 13000
     * ms, made of a hidden stretch, a fade in, a hold and a fade out.
     */
    private static final int rampStartMs = 5000;
    private static final int rampDurationMs = 3000;
    private static final int holdDurationMs = 2000;

    private static String glVendor;
    private static String glRenderer;
    private static String glVersion;
    private static String glShadingLanguageVersion;
    private static int surfaceWidth;
    private static int surfaceHeight;
    /**
     * Compared with width times height in enqueueScaledBitmap; 3840 × 2160 is exactly this count.
     */
    private static final int maxPixelCount = 8294400; //最大為4k
    /**
     * Eleven slots that onSurfaceCreated overwrites with values queried from the GL driver. The
     * starting numbers only remain if that query never runs.
     */
    private static final int[] glLimits = {64, 0, 8, 128, 8, 8, 0, 8, 16, 16, 1};


    /**
     * Static, so the fixed surface position is shared by every renderer; when enabled, it replaces
     * getSurfacePosition in the shader text and in the bottomLeftSurfacePos uniform at the next
     * rebuild.
     */
    private static float fixedSurfaceY = 0.0f;
    private static float fixedSurfaceX = 0.0f;
    private static boolean fixedSurfaceEnabled = false;


    /**
     * Texture units passed as the "u_image_list" sampler array, so the shader reads four images
     * from units 3 to 6.
     */
    private static int[] imageUnits = {3, 4, 5, 6};
    /**
     * boundsLeft, boundsRight, boundsBottom and boundsTop enclose the area the viewport may move
     * in. recomputeLayout and resetViewport set them to the display rectangle, and limitZoom and
     * applyZoomCrop move them.
     */
    private int boundsRight;
    /**
     * Current timeline position; setProgress stores it and uses it to interpolate keyframes, and
     * updatePosition feeds it into the quadratic polyTerm.
     */
    private float progress;
    private int viewportX;
    /**
     * Last offset given to setOffset, kept so later calls can read the current drag.
     */
    private float dragX;
    private int viewportY;
    private float dragY;
    private int viewportWidth;
    /**
     * Sum built in updatePosition from keyframe, drag, polynomial and adjustment terms; it becomes
     * depthOffset either directly or after smoothing.
     */
    private float displacement;
    private int viewportHeight;
    private int pgdLocation;
    private float reservedJ;
    private float reservedK;
    private float reservedL;
    private float reservedM;
    private Handler workerHandler;
    private Runnable pendingTask;
    private int halfPitchLocation;
    /**
     * gainX and gainY scale the drag offsets in updatePosition and are the first two values given
     * to setCoefficients.
     */
    private float gainX;
    boolean useV3Shader;
    private float gainY;
    private long lastFrameTime;
    boolean frameUpdated;
    /**
     * Intermediate terms of updatePosition, kept as fields: positionTerm = gainY·ty + gainX·tx and
     * polyTerm = c0·p² + c1·p + c2.
     */
    private double positionTerm;
    private double polyTerm;
    private float reservedG;
    private float reservedH;
    private float reservedI;
    private SurfaceTexture surfaceTexture;
    private SurfaceCreatedListener surfaceCreatedListener;
    private int vertexBuffer;
    private Bitmap logoBitmap;
    /**
     * Target the texture currently bound for sampling was last switched to. It starts at 0 after
     * surface creation so the first updateTexture sees a change and asks for a rebuild.
     */
    private int currentTextureTarget;
    private float reservedP;
    private int videoTexture;
    private float reservedQ;
    private int mainProgram;
    private float reservedR;
    private int logoProgram;
    private float reservedS;
    private Basic_texture bitmapTexture;
    /**
     * Time base for getPulseFactor, reset when the logo program is built.
     */
    private long startTimeNs;
    /**
     * keyframeX and keyframeY are the last totals computed by setProgress before they are handed
     * to applyOffset and applyScale.
     */
    private float keyframeX;
    private float keyframeY;
    private int boundsBottom;
    private int boundsTop;
    private int boundsLeft;
    /**
     * Five pending-work flags indexed by the flag constants; every read and write of them is
     * synchronized on the array itself.
     */
    private final boolean[] dirtyFlags = new boolean[5];
    /**
     * Width over height of the logo bitmap; onSurfaceChanged uses it to fit the logo viewport.
     */
    private float aspect = 1.0F;
    /**
     * Logo viewport as x, y, width, height, computed in onSurfaceChanged and used only by
     * drawLogo.
     */
    private final int[] viewport = new int[4];
    /**
     * Size and offset of the picture rectangle inside the surface after aspect fitting;
     * recomputeLayout writes them, and resetViewport and the zoom methods measure against them.
     */
    private int[] displaySize = new int[2];
    private int[] displayOffset = new int[2];
    /**
     * Parallel keyframe arrays, one entry per keyframe. setKeyframes replaces all four with arrays
     * of equal length; until then they hold four zero keyframes.
     */
    private double[] keyframeProgress = new double[4];
    private double[] keyframeXs = new double[4];
    private double[] keyframeYs = new double[4];
    private double[] keyframeZs = new double[4];

    /**
     * Z value interpolated from the keyframes by setProgress and added into displacement.
     */
    private double interpolatedOffset = 0;
    private float scaleFactor = 0.1f;
    private boolean reservedO = false;
    private boolean enhanceEnabled = false;

    private int viewUniformLocation = -1;
    private int pitchLocation = -1;
    private int tanThetaLocation = -1;
    /**
     * Coefficients of the progress polynomial: index 0 multiplies progress squared, index 1
     * multiplies progress, index 2 is constant.
     */
    private float[] polyCoefficients = new float[3];
    /**
     * Uploaded as the "pgd" uniform at program build. setCoefficientsPgd replaces the reference
     * without copying it.
     */
    private float[] pgdCoefficients = new float[coefficientCount];
    /**
     * Only row 0 of offsetTable and scaleTable is read here. setOffsetTable fills the two rows
     * with three values each, and getOffsetValues joins them into one six-value array.
     */
    private float[][] offsetTable = {new float[3], new float[3]};
    private float[][] scaleTable = {new float[3], new float[3]};
    /**
     * adjustments[0][1] and adjustments[0][2] are added into displacement by updatePosition.
     */
    private float[][] adjustments = {new float[4], new float[4]};
    private float[][] levelTable = {new float[4], new float[4]};

    /**
     * Colour gains uploaded as "gainRgb" only when mixEnabled is set during a rebuild, so changes
     * wait for the next rebuild.
     */
    private float gainR = 1.0f;
    private float gainG = 1.0f;
    private float gainB = 1.0f;

    /**
     * Width over height of the source, and the size extractors are built for. The 512 × 512
     * defaults apply until a source size is set.
     */
    private float sourceAspect = 1;
    private ASConstants.InputFormat inputFormat = ASConstants.InputFormat.None;
    private int sourceWidth = 512;
    private int sourceHeight = 512;
    private float targetAspect = 0; // 0: 不強制比例，跟隨 Surface
    private int logoAlphaLocation = -1;
    private boolean play3d = true;
    private int strength = 0;

    /**
     * Passed to the extractor on every rebuild and by setFillCount.
     */
    private int fillCount = 5;
    /**
     * zoomX and zoomY are viewport size over display size; 1 means unzoomed. The margins allow the
     * viewport to extend past the bounds when the zoomed bounds are larger than the surface.
     */
    private float zoomX = 1.0f;
    private float zoomY = 1.0f;
    private int marginX = 0;
    private int marginY = 0;
    /**
     * Viewport and bounds snapshots saved by pushState and restored by popState.
     */
    private Stack<ViewState> stateStack = new Stack<>();
    /**
     * A single array reused for each frame's transform. Because Image_copy.texMatrix is assigned
     * this same array, later frames update what it reads in place.
     */
    private float[] texMatrix = new float[16];
    /**
     * frameRequested and callbackPosted are guarded by frameLock: frameRequested means a render is
     * wanted, and callbackPosted means a Choreographer callback is already queued.
     */
    private final Object frameLock = new Object();
    private boolean frameRequested = false;
    private boolean callbackPosted = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads and clears both flags in one locked step and calls requestRender outside the lock. A
     * scheduleRender arriving after the clear therefore posts a fresh callback instead of being
     * lost.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            boolean shouldRender;
            synchronized (frameLock) {
                shouldRender = frameRequested;
                frameRequested = false;
                callbackPosted = false;
            }
            if (shouldRender) {
                playbackView.requestRender();
            }
        }
    };
    /**
     * Tells the first onSurfaceCreated apart from later ones, which first release the old objects
     * and also set up the logo.
     */
    private boolean glInitialized = false;
    /**
     * frameCount counts frames since lastFpsTime, and the count is reported once at least a second
     * has passed.
     */
    private int frameCount = 0;
    private ASPlaybackView.FPS_Listener fpsListener = null;
    private long lastFpsTime = 0;
    private boolean keepAspect = true;
    private RenderFinishListener renderFinishListener = null;

    /**
     * True only on the single device model matched in isTargetDevice; it switches updatePosition
     * to the smoothed and filtered path.
     */
    private boolean smoothingEnabled = isTargetDevice();

    private float depthOffset = 0;
    private float smoothedValue = 0;

    /**
     * Scratch array for the sign-flipped coefficients when negatePgd is set; its length matches
     * the upload count.
     */
    float[] negatedCoefficients = new float[coefficientCount];
    /**
     * ringSize equals the ring buffer's length of 13 and is the divisor in smoothValue; windowSize
     * caps the list used by pushAndAverage.
     */
    int ringSize = 13;
    int windowSize = 25;
    final float[] ringBuffer = new float[13];
    int ringIndex = 0;
    final List<Float> recentValues = new ArrayList<>();

    private final ASPlaybackView playbackView;
    private NetworkChecker licenseChecker;

    /**
     * Starts the FPS clock at construction, so the first report covers the time since then, not
     * since the first frame.
     */
    public PlaybackRenderer(ASPlaybackView playbackView) {
        super(playbackView);
        this.playbackView = playbackView;
        licenseChecker = new NetworkChecker(playbackView.getContext());
        lastFpsTime = System.currentTimeMillis();
    }

    /**
     * Compares Build.MODEL with one fixed model string; any other device gets false.
     */
    private boolean isTargetDevice() {
        String model = Build.MODEL;
        if (model.equals("24091RPADC")) {
            return true;
        }
        return false;
    }

    /**
     * An existing extractor gets the new value at once, with a redraw; extractors built later
     * receive reverseDepth in their constructors.
     */
    public void setReverseDepth(boolean z) {
        reverseDepth = z;
        if (extractor != null) {
            extractor.set_reverse(reverseDepth);
            needsRedraw = true;
        }
    }

    /**
     * No flag is raised, so the shader choice changes only at the next rebuild started by
     * something else.
     */
    public void setMixEnabled(boolean flag) {
        mixEnabled = flag;
    }
    /**
     * This setter and the ones below store the value and raise flagParamsChanged, so the next
     * frame rebuilds the program and the extractor with it.
     */
    public void setEnhancementEnabled(boolean flag) {
        enhanceEnabled = flag;
        setFlag(flagParamsChanged);
    }
    public void setNegatePgd(boolean flag) {
        negatePgd = flag;
        setFlag(flagParamsChanged);
    }

    public void setPlay3d(boolean flag) {
        play3d = flag;
        setFlag(flagParamsChanged);
    }

    /**
     * Scales the fitted display size and truncates it, e.g. a 1080 × 1920 display with 0.5 and
     * 0.25 gives 540 × 480.
     */
    public int[] scaledDisplaySize(float scaleX, float scaleY) {
        return new int[]{(int) (displaySize[0] * scaleX), (int) (displaySize[1] * scaleY)};
    }

    /**
     * Moving average over 13 slots that start at zero, so early results are pulled toward zero:
     * the first call with 6.5 returns 0.5. The write index wraps from 12 back to 0.
     */
    public float smoothValue(float newValue) {
        ringBuffer[ringIndex] = newValue;
        float sum = 0;
        for (float v : ringBuffer) sum += v;
        ringIndex = (ringIndex + 1) % ringSize;
        return sum / ringSize;
    }
    /**
     * Keeps the newest 25 values, dropping the oldest, and averages them. The list always holds at
     * least the value just added, so the average is present.
     */
    public float pushAndAverage(float value) {
        recentValues.add(value);
        if (recentValues.size() > windowSize) {
            recentValues.remove(0);
        }

        // average of List<Float>
        double avg = recentValues.stream().mapToDouble(Float::doubleValue).average().getAsDouble();
        return (float) avg;
    }
    /**
     * Writes the field and returns the value written, so a caller can use the assignment in an
     * expression; it does not take frameLock.
     */
    public static boolean setCallbackPosted(PlaybackRenderer renderer, boolean z) {
        renderer.callbackPosted = z;
        return z;
    }

    public static boolean setFrameRequested(PlaybackRenderer renderer, boolean z) {
        renderer.frameRequested = z;
        return z;
    }

    /**
     * Copies as many values as the input has into a four-slot row, so an input longer than four
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setLevelsB(float[] tableValues) {
        System.arraycopy(tableValues, 0, levelTable[1], 0, tableValues.length);
    }
    /**
     * Keeps the caller's array itself and raises no flag, so the values are uploaded at the next
     * rebuild and later edits to that array reach it too.
     */
    public void setCoefficientsPgd(float[] tableValues) {
        pgdCoefficients = tableValues;
    }

    /**
     * Copies exactly four values, the row's length, so the input needs at least four;
     * setAdjustmentsB instead copies the input's length and so accepts at most four.
     */
    public void setAdjustmentsA(float[] values) {
        float[] src = values;
        float[] dest = adjustments[0];
        System.arraycopy(src, 0, dest, 0, dest.length);
    }
    public void setAdjustmentsB(float[] values) {
        float[] src = values;
        float[] dest = adjustments[1];
        System.arraycopy(src, 0, dest, 0, values.length);
    }

    public void setLevelsA(float[] values) {
        float[] src = values;
        float[] dest = levelTable[0];
        System.arraycopy(src, 0, dest, 0, values.length);
    }

    /**
     * Static accessors that expose private state to code outside the instance, including the lock
     * object callers must hold to read frameRequested consistently.
     */
    public static Object getFrameLock(PlaybackRenderer renderer) {
        return renderer.frameLock;
    }


    public static boolean isFrameRequested(PlaybackRenderer renderer) {
        return renderer.frameRequested;
    }

    public static ASPlaybackView getPlaybackView(PlaybackRenderer renderer) {
        return renderer.playbackView;
    }


    /**
     * Read and clear happen under one lock, so a flag set between them on another thread cannot be
     * lost.
     */
    private boolean consumeFlag(int index) {
        synchronized (dirtyFlags) {
            boolean value = dirtyFlags[index];
            dirtyFlags[index] = false;
            return value;
        }
    }

    private void setFlag(int index) {
        synchronized (dirtyFlags) {
            dirtyFlags[index] = true;
        }
    }

    @Override
    public void setRenderMode(int mode) {
        super.setRenderMode(mode);
    }

    public void setPgdFlag(boolean z) {
        pgdFlag = z;
        setFlag(flagParamsChanged);
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
        setFlag(flagParamsChanged);
    }

    /**
     * Selects which entry of paramLines buildEnhancedParams reads at the next rebuild, so it must
     * stay within the list's range.
     */
    public void setParamIndex(int i) {
        paramIndex = i;
        setFlag(flagParamsChanged);
    }

    /**
     * Pushes straight to an existing extractor and asks for an extractor redraw without a full
     * rebuild; rebuilds pass fillCount to each new extractor.
     */
    public void setFillCount(int count) {
        fillCount = count;
        needsRedraw = true;
        if (extractor != null) extractor.set_fill_count(count);
    }

    public void setStrength(int value) {
        strength = value;
        setFlag(flagParamsChanged);
    }


    /**
     * Linear blend from a at h = 0 to b at h = 1, e.g. a = 2, b = 6, h = 0.25 gives 6·0.25 +
     * 2·0.75 = 3.
     */
    private float lerp(double a, double b, float h) {
        return (float) (b * h + a * (1.0F - h));
    }

    /**
     * Builds the main program for the current settings and creates the matching extractor. It must
     * run with the GL context current, after rebuildProgram has created the new program id.
     */
    private void setupMainShader(GL10 gl) {
        PolarVector polarVector = getPolarVector();

        playbackView.get_loacation_info();
        isPhone = !playbackView.getResources().getBoolean(R.bool.isTablet);

        //檢查license/權限/parameters
        boolean isAllow = playbackView.isLicActivated();

        // Reports a single status, checked in order: missing camera permission (1), then no
        // license (2), then all-zero polar parameters (3), otherwise 0 with the current 2D or 3D
        // mode.
        if (playStatusListener != null) {
            if (playbackView.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                playStatusListener.onPlayStatus(1, "NO Camera Permession.");
            } else if (!isAllow) {
                playStatusListener.onPlayStatus(2, "NO License.");
            } else if (!polarVector.isNonZero()) {
                playStatusListener.onPlayStatus(3, "NO parameter.");
            }else{
                if(play3d)
                    playStatusListener.onPlayStatus(0, "Play Mode 3d");
                else playStatusListener.onPlayStatus(0, "Play Mode 2d");
            }
        }

        String vertexShaderCode;
        String fragmentTemplate;

        // useV3Shader also decides which converter convertFragment uses and the value written into
        // $gles.
        if (useV3Shader) {
            vertexShaderCode = loadShaderSource("xyst_v_new_3");
            fragmentTemplate = loadShaderSource("grid_f3");
        } else {
            vertexShaderCode = loadShaderSource("xyst_v_new");
            fragmentTemplate = loadShaderSource("grid_f");
        }

        // The template carries the placeholders $AS_F, $AS_Ph, $InputFormat and $Enhanced3DParams.
        // The 3D branch runs only when play3d is set, the polar vector is nonzero and the license
        // check passed; otherwise the 2D branch below fills only $AS_F.
        String finalFragmentShader = fragmentTemplate;
        if (play3d && polarVector.isNonZero() && isAllow) {

            // In mix mode, None and depth inputs use their own fragment parts; any other format
            // uses the OLED part, in its enhanced form when enhancement is on.
            if (mixEnabled) {
                if (inputFormat == ASConstants.InputFormat.None) {
                    String asF = loadShaderSource("mix__0_v2");
                    finalFragmentShader = fragmentTemplate
                            .replace("$AS_F", asF)
                            .replace("$AS_Ph", "")
                            .replace("$InputFormat", "")
                            .replace("$Enhanced3DParams", "");
                } else if (inputFormat == ASConstants.InputFormat.depth) {
                    String asF = loadShaderSource("mix__0_d");

                    finalFragmentShader = fragmentTemplate
                            .replace("$AS_F", asF)
                            .replace("$AS_Ph", "")
                            .replace("$InputFormat", "")
                            .replace("$Enhanced3DParams", "");

                } else {
                    String enhanced_params = buildEnhancedParams();

                    // buildEnhancedParams always ends with the derived constant line, so its
                    // result is never empty and the choice here depends on enhanceEnabled alone.
                    if (enhanceEnabled && !enhanced_params.isEmpty()) {
                        String asF = loadShaderSource("mixsbs_oled_enhance");
                        finalFragmentShader = fragmentTemplate
                                .replace("$AS_F", asF)
                                .replace("$Enhanced3DParams", enhanced_params);
                    } else {
                        String asF = loadShaderSource("mixsbs_oled");
                        finalFragmentShader = fragmentTemplate
                                .replace("$AS_F", asF);
                    }
                }


            } else {
                // Without mix, enhancement uses either the SPR part with no $AS_Ph fragment, when
                // SprManager requires SPR, or the enhanced view and mix parts; with enhancement
                // off, the plain view and mix parts are used.
                String enhanced_params = buildEnhancedParams();
                String asPh=null;
                String inputFmt=null;
                if (enhanceEnabled && !enhanced_params.isEmpty()) {
                    if(SprManager.need_use_spr()){
                        asPh = null;
                        inputFmt = "spr_mix";
                    }
                    else {
                        asPh = "view_nn_enhanced";
                        inputFmt = "mix__3_enhanced";

                    }
                }else {
                    asPh = "view_nn";
                    inputFmt = "mix__3_v2";
                }

                if (inputFormat == ASConstants.InputFormat.depth) {
                    String asF = loadShaderSource("mix__0_d");
                    finalFragmentShader = fragmentTemplate
                            .replace("$AS_F", asF)
                            .replace("$AS_Ph", "")
                            .replace("$InputFormat", "")
                            .replace("$Enhanced3DParams", "");
                } else if (inputFormat == ASConstants.InputFormat.None) {
                    String asF = loadShaderSource("mix__0_v2");
                    finalFragmentShader = fragmentTemplate
                            .replace("$AS_F", asF)
                            .replace("$AS_Ph", "")
                            .replace("$InputFormat", "")
                            .replace("$Enhanced3DParams", "");
                } else {
                    String asF = loadShaderSource(inputFmt);
                    String tmp = fragmentTemplate
                            .replace("$AS_F", asF)
                            .replace("$AS_Ph", asPh!=null?loadShaderSource(asPh):"")
                            .replace("$InputFormat", "");

                        finalFragmentShader = tmp.replace("$Enhanced3DParams", enhanced_params);

                }

            }

            // The extractor class follows inputFormat. Depth and _2dz use Extract_2DZ when
            // Realtime_2dto3d is initialised and Extract_2DZ_old otherwise, and the boolean after
            // the size says whether the source is the external SurfaceTexture.
            if (inputFormat == ASConstants.InputFormat.depth) {
                if (Realtime_2dto3d.is_init()) {
                    if (currentTextureTarget == externalTextureTarget) {
                        extractor = new Extract_2DZ(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, disparity, zeroPlane, strength);
                    } else {
                        extractor = new Extract_2DZ(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, disparity, zeroPlane, strength);
                    }
                } else {
                    if (currentTextureTarget == externalTextureTarget) {
                        extractor = new Extract_2DZ_old(playbackView.getContext(), sourceWidth, sourceHeight, true, false, disparity, zeroPlane, strength);
                    } else {
                        extractor = new Extract_2DZ_old(playbackView.getContext(), sourceWidth, sourceHeight, false, false, disparity, zeroPlane, strength);
                    }
                }
            } else if (inputFormat == ASConstants.InputFormat.TB) {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_TB(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_TB(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            } else if (inputFormat == ASConstants.InputFormat.SBS) {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_SBS(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_SBS(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            } else if (inputFormat == ASConstants.InputFormat._2dz) {

                if (Realtime_2dto3d.is_init()) {

                    if (currentTextureTarget == externalTextureTarget) {
                        extractor = new Extract_2DZ(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, disparity, zeroPlane, strength);
                    } else {
                        extractor = new Extract_2DZ(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, disparity, zeroPlane, strength);
                    }
                } else {
                    if (currentTextureTarget == externalTextureTarget) {
                        extractor = new Extract_2DZ_old(playbackView.getContext(), sourceWidth, sourceHeight, true, false, disparity, zeroPlane, strength);
                    } else {
                        extractor = new Extract_2DZ_old(playbackView.getContext(), sourceWidth, sourceHeight, false, false, disparity, zeroPlane, strength);
                    }
                }


            } else if (inputFormat == ASConstants.InputFormat.None) {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_Single(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_Single(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            }

        } else {

            // In the 2D path, single-image formats (_2dz, None, depth) get Extract_Single, TB gets
            // Extract_TB, and every other format gets Extract_SBS.
            String asF = loadShaderSource("mix__0_v2");
            finalFragmentShader = fragmentTemplate
                    .replace("$AS_F", asF);

            if (inputFormat == ASConstants.InputFormat._2dz || inputFormat == ASConstants.InputFormat.None || inputFormat == ASConstants.InputFormat.depth) {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_Single(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_Single(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            } else if (inputFormat == ASConstants.InputFormat.TB) {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_TB(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_TB(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            } else {
                if (currentTextureTarget == externalTextureTarget) {
                    extractor = new Extract_SBS(playbackView.getContext(), sourceWidth, sourceHeight, true, reverseDepth, zeroPlane, strength);
                } else {
                    extractor = new Extract_SBS(playbackView.getContext(), sourceWidth, sourceHeight, false, reverseDepth, zeroPlane, strength);
                }
            }

        }

        // Drop the surface offset terms from the shader when they are zero
        if (fixedSurfaceEnabled == false) {
            // When fixedSurfaceEnabled is off, the zero test uses getSurfacePosition; when it is
            // on, it uses the fixed coordinates. This matches the source of the uniform uploaded
            // further down.
            if (getSurfacePosition()[0] == 0) {
                finalFragmentShader = finalFragmentShader.replace("+bottomLeftSurfacePos.x", "");
            }
            if (getSurfacePosition()[1] == 0) {
                finalFragmentShader = finalFragmentShader.replace("+bottomLeftSurfacePos.y", "");
            }
        } else {
            if (fixedSurfaceX == 0)
                finalFragmentShader = finalFragmentShader.replace("+bottomLeftSurfacePos.x", "");
            if (fixedSurfaceY == 0)
                finalFragmentShader = finalFragmentShader.replace("+bottomLeftSurfacePos.y", "");
        }

        // The substitution is inverted: pgdFlag false writes "1", true writes "0". $gles becomes
        // "0" for the v2 shaders and "1" for v3.
        finalFragmentShader = finalFragmentShader.replace("$pgd_flag", !pgdFlag?"1":"0");
        finalFragmentShader = finalFragmentShader.replace("$gles", !useV3Shader?"0":"1");

        if (extractor != null)
            extractor.set_fill_count(fillCount);

        // Uniform lookups and uploads happen only when the build succeeds. glUseProgram is needed
        // before the uploads because glUniform writes to the current program, and the program is
        // unbound again at the end.
        if (buildProgram(gl, mainProgram, vertexShaderCode, convertFragment(finalFragmentShader))) {

            viewUniformLocation = GLES30.glGetUniformLocation(mainProgram, "u_view");
            pitchLocation = GLES30.glGetUniformLocation(mainProgram, "pitch");
            tanThetaLocation = GLES30.glGetUniformLocation(mainProgram, "tan_theta");
            halfPitchLocation = GLES30.glGetUniformLocation(mainProgram, "half_pitch");

            GLES30.glUseProgram(mainProgram);

            // Depth input samples its source through unit 3; every other format uses unit 0.
            GLES30.glUniform1i(GLES30.glGetUniformLocation(mainProgram, "u_F"), inputFormat == ASConstants.InputFormat.depth ? 3 : 0);
            GLES30.glUniform1iv(GLES30.glGetUniformLocation(mainProgram, "u_image_list"), imageUnits.length, imageUnits, 0);

            GLES30.glUniform2f(GLES20.glGetUniformLocation(mainProgram, "realDimension"), getRealDimension()[0], getRealDimension()[1]);

            SprManager.all_update();
            marginLocation = GLES30.glGetUniformLocation(mainProgram, "uMargin");
            // bottomLeftSurfacePos is the fixed position when that is enabled, the reported
            // surface position in landscape, and zero in portrait.
            if (fixedSurfaceEnabled == true) {
                GLES30.glUniform2f(GLES20.glGetUniformLocation(mainProgram, "bottomLeftSurfacePos"), fixedSurfaceX, fixedSurfaceY);
                if (Qas3DEngineManage.logger_type != 0)
                    Log.e("TTT", "fix " + fixedSurfaceX + " " + fixedSurfaceY);
            } else if (playbackView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Qas3DEngineManage.logger_type != 0)
                    Log.e("TTT", "land NOT fix " + getSurfacePosition()[0] + " " + getSurfacePosition()[1]);
                GLES30.glUniform2f(GLES20.glGetUniformLocation(mainProgram, "bottomLeftSurfacePos"), getSurfacePosition()[0], getSurfacePosition()[1]);
            } else {
                if (Qas3DEngineManage.logger_type != 0) Log.e("TTT", "port NOT fix 0 0");
                GLES30.glUniform2f(GLES20.glGetUniformLocation(mainProgram, "bottomLeftSurfacePos"), 0.f, 0.f);
            }

            pgdLocation = GLES20.glGetUniformLocation(mainProgram, "pgd");

            // The negated copy is uploaded in place of the stored coefficients, so the stored
            // array stays unchanged.
            if(negatePgd){
                for(int i=0;i<pgdCoefficients.length;i++)
                    negatedCoefficients[i]=-pgdCoefficients[i];
                GLES30.glUniform1fv(pgdLocation, coefficientCount, FloatBuffer.wrap(negatedCoefficients));
            }else {
                GLES30.glUniform1fv(pgdLocation, coefficientCount, FloatBuffer.wrap(pgdCoefficients));
            }

            GLES30.glUniform1i(GLES20.glGetUniformLocation(mainProgram, "u_D"), 16);
            GLES30.glUniform2f(GLES20.glGetUniformLocation(mainProgram, "half_realDimension"), getRealDimension()[0] / 2.0F, getRealDimension()[1] / 2.0F);
            // Gains only reach the shader in mix mode, so a setGainRgb call takes effect at the
            // next rebuild with mix on.
            if(mixEnabled) {
                Log.e("TTT","gain:"+gainR + " " + gainG + " " + gainB);
                GLES30.glUniform3f(GLES20.glGetUniformLocation(mainProgram, "gainRgb"), gainR, gainG, gainB);
            }
            GLES30.glUseProgram(0);
        }
    }
    /**
     * Looked up at each rebuild; drawFrame writes the SPR margin into it only when the shared
     * change count moves.
     */
    int marginLocation = -1;
    /** How often the shared margin flag was seen raised, and the count this renderer last uploaded at. */
    private static int marginChanges;
    /**
     * Starts at -1 while marginChanges starts at 0, so the first drawFrame of every renderer
     * uploads the margin once.
     */
    private int uploadedMarginChanges = -1;

    /**
     * Skips drawing when no logo program was built. The alpha follows the pulse timeline, so the
     * logo is invisible for the first 5 s of each cycle.
     */
    private void drawLogo(GL10 gl) {
        if (logoProgram <= 0) return;

        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES20.glUseProgram(logoProgram);
        GLES20.glUniform1f(logoAlphaLocation, getPulseFactor());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Turns the assembled fragment source into the shader variant for the current texture target,
     * using the v3 converter when useV3Shader is set.
     */
    private String convertFragment(String shaderCode) {
        boolean external;
        if (externalTextureTarget == currentTextureTarget) {
            external = true;
        } else {
            external = false;
        }
        if (useV3Shader) {
            return Extract_base.toTargetFrag_v3(shaderCode, external);
        }
        return Extract_base.toTargetFrag(shaderCode, external);
    }

    /**
     * The order matters: the old program and extractor are freed first, then a new program id is
     * created for setupMainShader to compile into. The id is then published in Extract_base's
     * static main_program, which is shared by all extractors, before update_fbo runs.
     */
    private void rebuildProgram(GL10 gl) {
        if (mainProgram > 0) {
            GLES30.glDeleteProgram(mainProgram);
        }
        if (extractor != null) {
            extractor.release();
        }
        mainProgram = GLES30.glCreateProgram();
        setupMainShader(gl);
        setFlag(flagProgramRebuild);
        Extract_base.main_program = mainProgram;
        Extract_base.update_fbo();
    }

    /**
     * Only stored here; onDrawFrame pushes it to the extractor on the GL thread and rebuilds its
     * view.
     */
    public void setZeroPlane(float value) {
        zeroPlane = value;
        zeroPlaneDirty = true;
    }

    public void setKeepAspect(boolean keep) {
        keepAspect = keep;
        recomputeLayout();
    }

    /**
     * A side-by-side source shows half its width per eye, so the aspect is halved, e.g. 3840 ×
     * 1080 gives 3.56 and, with sbs, 1.78.
     */
    public void setSideBySide(boolean sbs) {
        targetAspect = sbs ? sourceAspect / 2.0F : sourceAspect;
        recomputeLayout();
    }

    /**
     * Fits targetAspect into the surface and resets the viewport, bounds, zoom and margins to that
     * rectangle, discarding any zoom or pan. For a 1920 × 1080 surface, aspect 2.0 gives 1920 ×
     * 960 with a 60 px vertical offset, and aspect 1.0 gives 1080 × 1080 with a 420 px horizontal
     * offset.
     */
    private void recomputeLayout() {
        int surfaceW = getSurfaceSize()[0];
        int surfaceH = getSurfaceSize()[1];
        if (keepAspect) {
            if (targetAspect == 0) {
                displaySize[0] = surfaceW;
                displaySize[1] = surfaceH;
                displayOffset[0] = 0;
                displayOffset[1] = 0;
            } else if (targetAspect >= (float) surfaceW / surfaceH) {
                displaySize[0] = surfaceW;
                displaySize[1] = (int) (displaySize[0] / targetAspect);
                displayOffset[0] = 0;
                displayOffset[1] = (int) (Math.abs(surfaceH - displaySize[1]) / 2f);
            } else {
                displaySize[0] = (int) (surfaceH * targetAspect);
                displaySize[1] = surfaceH;
                displayOffset[0] = (int) (Math.abs(surfaceW - displaySize[0]) / 2f);
                displayOffset[1] = 0;
            }
        } else {
            displaySize[0] = surfaceW;
            displaySize[1] = surfaceH;
            displayOffset[0] = 0;
            displayOffset[1] = 0;
        }
        viewportX = displayOffset[0];
        viewportY = displayOffset[1];
        viewportWidth = displaySize[0];
        viewportHeight = displaySize[1];
        zoomX = 1.0f;
        zoomY = 1.0f;
        boundsLeft = displayOffset[0];
        boundsRight = displayOffset[0] + displaySize[0];
        boundsBottom = displayOffset[1];
        boundsTop = displayOffset[1] + displaySize[1];
        marginX = 0;
        marginY = 0;
    }

    /**
     * Static and shared by every renderer. It raises no flag, so it is used at the next rebuild.
     */
    public static void setFixedSurfacePos(boolean b, float x, float y) {
        fixedSurfaceEnabled = b;
        fixedSurfaceX = x;
        fixedSurfaceY = y;
    }

    /**
     * Mode 1 flips the sign of the polynomial term in updatePosition.
     */
    private int playMode = 0;
    /**
     * This is the only path that recomputes depthOffset, so changes to progress, coefficients or
     * adjustments reach the shader only at the next setOffset.
     */
    public void setOffset(float x, float y) {
        dragX = x;
        dragY = y;
        updatePosition(dragX, dragY);
        scheduleRender();
    }

    /**
     * depthOffset = interpolatedOffset + positionTerm − polyTerm + adjustments[0][1] +
     * adjustments[0][2], optionally smoothed. drawFrame adds it to the "u_view" uniform.
     */
    private void updatePosition(float tx, float ty) {
        displacement = 0;

        positionTerm = gainY * ty + gainX * tx;
        polyTerm = polyCoefficients[1] * progress + polyCoefficients[0] * progress * progress + polyCoefficients[2];

        if(playMode==1) {
            polyTerm=-polyTerm;
        }

        displacement = (float) (0.0F + interpolatedOffset) + (float) positionTerm - (float) polyTerm;
        displacement = displacement + adjustments[0][1];
        displacement = displacement + adjustments[0][2];
        // Exponential smoothing with factor 0.15 before the shared predictor filter: from 0, a
        // steady displacement of 1 gives 0.15, then 0.2775 on the next call.
        if (smoothingEnabled) {
            smoothedValue = (displacement - smoothedValue) * 0.15F + smoothedValue;
            depthOffset = FaceDetectorFactory.offsetPredict.filter(smoothedValue);
        } else {
            depthOffset = displacement;
        }


    }

    /**
     * Only lowers the zoom, and applies one value to both axes. The viewport and bounds shrink
     * about their centre; e.g. a 1000 px display zoomed to 2000 px and capped at 1.5 loses 500 px,
     * 250 per side. The margins are then half the excess of the bounds over the surface, never
     * negative.
     */
    public void limitZoom(float zoom) {
        if (zoomX > zoom) {
            zoomX = zoom;
            zoomY = zoom;
            int width = viewportWidth;
            int shrinkX = (int) (width - displaySize[0] * zoom);
            int height = viewportHeight;
            int shrinkY = (int) (height - displaySize[1] * zoom);
            viewportWidth = width - shrinkX;
            viewportHeight = height - shrinkY;
            int halfX = shrinkX / 2;
            viewportX += halfX;
            int halfY = shrinkY / 2;
            viewportY += halfY;
            boundsLeft += halfX;
            boundsBottom += halfY;
            boundsRight -= halfX;
            boundsTop -= halfY;

            marginX = (boundsRight - boundsLeft - getSurfaceSize()[0]) / 2;
            if (marginX < 0) marginX = 0;
            marginY = (boundsTop - boundsBottom - getSurfaceSize()[1]) / 2;
            if (marginY < 0) marginY = 0;
        }
    }

    /**
     * For a positive scale each side moves by (scale − 1) · size / 2, e.g. 1000 px bounds at 1.2
     * gain 100 px per side, and a scale below 1 shrinks them. Margins are then recomputed as in
     * limitZoom. The viewport itself is not moved.
     */
    public void applyZoomCrop(float scaleX, float scaleY) {
        if (scaleX > 0f) {
            float deltaX = (scaleX - 1) * (boundsRight - boundsLeft) / 2;
            float deltaY = (scaleY - 1) * (boundsTop - boundsBottom) / 2;
            boundsLeft = (int) (boundsLeft - deltaX);
            boundsBottom = (int) (boundsBottom - deltaY);
            boundsRight = (int) (boundsRight + deltaX);
            boundsTop = (int) (boundsTop + deltaY);

            marginX = (boundsRight - boundsLeft - getSurfaceSize()[0]) / 2;
            if (marginX < 0) marginX = 0;
            marginY = (boundsTop - boundsBottom - getSurfaceSize()[1]) / 2;
            if (marginY < 0) marginY = 0;
        } else {
            float deltaX = (1 - scaleX) * (boundsRight - boundsLeft) / 2;
            float deltaY = (1 - scaleY) * (boundsTop - boundsBottom) / 2;
            boundsLeft = (int) (boundsLeft + deltaX);
            boundsBottom = (int) (boundsBottom + deltaY);
            boundsRight = (int) (boundsRight - deltaX);
            boundsTop = (int) (boundsTop - deltaY);

            marginX = (boundsRight - boundsLeft - getSurfaceSize()[0]) / 2;
            if (marginX < 0) marginX = 0;
            marginY = (boundsTop - boundsBottom - getSurfaceSize()[1]) / 2;
            if (marginY < 0) marginY = 0;
        }

    }

    /**
     * Scales the viewport about its centre, e.g. x = 0, width 1000 and scale 1.5 give x = −250 and
     * width 1500. Zoom is then recomputed against the fitted display size, and nothing is clamped
     * here.
     */
    public void zoomViewport(float scaleX, float scaleY) {
        int oldX = viewportX;
        int oldY = viewportY;
        int oldWidth = viewportWidth;
        int oldHeight = viewportHeight;
        if (scaleX > 0f) {
            float deltaX = (scaleX - 1) * oldWidth / 2;
            float deltaY = (scaleY - 1) * oldHeight / 2;
            float newX = oldX - deltaX;
            float newY = oldY - deltaY;
            viewportX = (int) newX;
            viewportY = (int) newY;
            viewportWidth = (int) (oldX + oldWidth + deltaX - newX);
            viewportHeight = (int) (oldY + oldHeight + deltaY - newY);
        } else {
            float deltaX = (1 - scaleX) * oldWidth / 2;
            float deltaY = (1 - scaleY) * oldHeight / 2;
            float newX = oldX + deltaX;
            float newY = oldY + deltaY;
            viewportX = (int) newX;
            viewportY = (int) newY;
            viewportWidth = (int) (oldX + oldWidth - deltaX - newX);
            viewportHeight = (int) (oldY + oldHeight - deltaY - newY);
        }
        zoomX = (float) viewportWidth / displaySize[0];
        zoomY = (float) viewportHeight / displaySize[1];
    }

    /**
     * dx is added and dy subtracted, since viewportY counts from the bottom as glViewport does.
     * Limits are applied only by clampViewport.
     */
    public void panView(int dx, int dy) {
        viewportX += dx;
        viewportY -= dy;

    }

    /**
     * Pins the viewport inside bounds ± margin. The right and top checks run after the left and
     * bottom ones, so a viewport wider than the allowed span ends up aligned to the right and top
     * limits. When both zooms are below 1, the view is reset instead.
     */
    public void clampViewport() {
        if (viewportX < boundsLeft - marginX) {
            viewportX = boundsLeft - marginX;
        }
        if (viewportX + viewportWidth > boundsRight + marginX) {
            viewportX = boundsRight + marginX - viewportWidth;
        }

        if (viewportY < boundsBottom - marginY) {
            viewportY = boundsBottom - marginY;
        }
        if (viewportY + viewportHeight > boundsTop + marginY) {
            viewportY = boundsTop + marginY - viewportHeight;
        }
        if (zoomX < 1.0f && zoomY < 1.0f){
            resetViewport();
        }
    }

    public void setFpsListener(ASPlaybackView.FPS_Listener listener) {
        fpsListener = listener;
    }

    public void setRenderFinishListener(RenderFinishListener listener) {
        renderFinishListener = listener;
    }


    public void setGainRgb(float r, float g, float b) {
        gainR = r;
        gainG = g;
        gainB = b;
    }

    public void setSurfaceCreatedListener(SurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
    }

    /**
     * Set whenever the extractor's output may be stale; onDrawFrame then calls extractor.draw once
     * and clears it.
     */
    private boolean needsRedraw = false;
    /**
     * reqGlEsVersion packs the major version into the upper 16 bits, so 0x30000 means OpenGL ES
     * 3.0.
     */
    private boolean supportsGles30(Context context) {
        ActivityManager am = ContextCompat.getSystemService(context, ActivityManager.class);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x30000;
    }

    private float disparity = 0.05f;
    /**
     * Set by setDisparity on any thread and applied to the extractor on the GL thread by
     * onDrawFrame.
     */
    private boolean disparityDirty = false;
    public void setDisparity(float disp) {
        disparity = disp;
        disparityDirty = true;
    }

    private float zeroPlane = 0.0f;
    private boolean zeroPlaneDirty = false;

    private PlayStatusListener playStatusListener = null;
    public void setPlayStatusListener(PlayStatusListener listener){
        playStatusListener = listener;
    }

    private boolean mixEnabled = false;

    /**
     * Does nothing when LicenseManager2 is disabled or the device is offline. The postParams map
     * is reused and overwritten on each call, and the result is only logged.
     */
    public void postLicenseInfo(){
        if (!LicenseManager2.enabled) {
            Log.e("TTT", "disable post");
            return;
        }

        if (!licenseChecker.isOnline()) return;

        PolarVector polar = getPolarVector();
        Context ctx = playbackView.getContext();
        String packageName = ctx.getPackageName();
        postParams.put("token", Qas3DEngineManage.get_token());
        postParams.put("firm", "");
        postParams.put("signature_id", packageName);
        postParams.put("device_id", DeviceInfoHelper.getDeviceId(ctx));
        postParams.put("device_name", DeviceInfoHelper.getDeviceName(ctx));
        postParams.put("device_model", DeviceInfoHelper.getDeviceModel());
        // "1" when the polar parameters are nonzero, otherwise "0".
        postParams.put("parameter", polar.isNonZero() ? "1" : "0");
        postParams.put("pf", inputFormat != null ? inputFormat.toString() : "");
        postParams.put("remark", "");

        new HttpPostClient().post2(licenseUrl, postPath, postParams, new JsonResponseListener() {
            @Override
            public void onSuccess(String response) {
                if (response != null) Log.e("TTT", "post:" + response);
            }

            @Override
            public void error(String message) {
                if (message != null) Log.e("TTT", "error:" + message);
            }
        });
    }
    /**
     * Saves bounds, zoom, margins and viewport but not the fitted display rectangle, so a pop
     * after recomputeLayout restores values measured against the old layout.
     */
    public void pushState(){
        ViewState state=new ViewState();
        state.left=boundsLeft;
        state.right=boundsRight;

        state.bottom=boundsBottom;
        state.top=boundsTop;
        state.zoomX=zoomX;
        state.zoomY=zoomY;
        state.marginX=marginX;
        state.marginY=marginY;
        state.viewportX=viewportX;
        state.viewportY=viewportY;
        state.viewportWidth=viewportWidth;
        state.viewportHeight=viewportHeight;
        stateStack.push(state);
    }
    /**
     * Does nothing on an empty stack.
     */
    public void popState(){
        if(stateStack.size()>0) {
            ViewState state= stateStack.pop();

            boundsLeft=state.left;
            boundsRight=state.right;
            boundsBottom=state.bottom;
            boundsTop=state.top;
            zoomX=state.zoomX;
            zoomY=state.zoomY;
            marginX=state.marginX;
            marginY=state.marginY;
            viewportX=state.viewportX;
            viewportY=state.viewportY;
            viewportWidth=state.viewportWidth;
            viewportHeight=state.viewportHeight;
        }
    }
    public void clearStates(){
        stateStack.clear();
    }
    /**
     * Deletes GL objects, so it must run on the GL thread with the context current. It clears the
     * status listener, drains the bitmap queue while recycling only requests marked for recycling,
     * and leaves mainProgram's id in place for onSurfaceCreated to reset.
     */
    public void release(){
        playStatusListener = null;

        if (logoProgram > 0) {
            GLES30.glDeleteProgram(logoProgram);
            logoProgram = 0;
        }

        if (mainProgram > 0) {
            GLES30.glDeleteProgram(mainProgram);
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (bitmapTexture != null) {
            bitmapTexture.delete();
            bitmapTexture = null;
        }

        int[] texArray = {videoTexture};
        GLES30.glDeleteTextures(1, texArray, 0);

        int[] bufArray = {vertexBuffer};
        GLES30.glDeleteBuffers(1, bufArray, 0);

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        synchronized (this) {
            while (pendingBitmaps.size() > 0) {
                BitmapRequest request = pendingBitmaps.poll();
                Bitmap bmp = request.bitmap;
                if (request.recycle && bmp != null && !bmp.isRecycled()) bmp.recycle();
            }
        }

        System.gc();
    }

    public boolean is3dMode() {
        return play3d;
    }
    private boolean negatePgd = false;
    private boolean pgdFlag = false;

    /**
     * External OES textures accept only linear or nearest filtering and clamp-to-edge wrapping,
     * which is what is set here. The texture is unbound at the end.
     */
    private void configureVideoTexture() {
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Raises the parameters flag, so this causes a full program and extractor rebuild, not just a
     * redraw.
     */
    public void requestRedraw() {
        setFlag(flagParamsChanged);
    }

    /**
     * Lighter than requestRedraw: the extractor redraws at the next frame without a rebuild.
     */
    public void markDirty() {
        needsRedraw = true;
    }
    /**
     * Only the first call after each callback posts a new one, so many frame arrivals give one
     * render per vertical sync. Choreographer.getInstance belongs to the calling thread's looper,
     * so calls from other threads post through mainHandler to reach the main choreographer.
     */
    private void scheduleRender() {
        synchronized (frameLock) {
            frameRequested = true;
            if (callbackPosted) return;
            callbackPosted = true;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else {
            mainHandler.post(() -> {
                Choreographer.getInstance().postFrameCallback(frameCallback);
            });
        }
    }

    /**
     * With no queued bitmap the SurfaceTexture's external texture is bound. Otherwise the queue is
     * drained and only the newest request is uploaded. A change of texture target raises the
     * parameters flag so the next frame rebuilds shaders for the new sampler type.
     */
    private void updateTexture() {
        if (surfaceTexture == null) return;

        if (pendingBitmaps.size() == 0) {
            GLES30.glBindTexture(externalTextureTarget, videoTexture);
            if (externalTextureTarget == currentTextureTarget) return;
            currentTextureTarget = externalTextureTarget;
        } else {
            BitmapRequest request = null;
            synchronized (this) {
                // Requests polled before the last one are discarded without being drawn.
                while (!pendingBitmaps.isEmpty()) {
                    request = pendingBitmaps.poll();
                }
            }

            // Resizing through setSourceSize raises no rebuild on its own, so extractors see the
            // new size when the target switch or another setting asks for one.
            if (request.bitmap != null) {
                setSourceSize(
                        request.bitmap.getWidth(),
                        request.bitmap.getHeight(),
                        request.sideBySide
                );

                if (bitmapTexture != null) {
                    bitmapTexture.load_bitmap(0, request.bitmap);
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, bitmapTexture.texture_id[0]);
                }
                if (request.recycle) {
                    request.bitmap.recycle();
                }
            }

            if (GLES30.GL_TEXTURE_2D == currentTextureTarget) return;
            currentTextureTarget = GLES30.GL_TEXTURE_2D;
        }

        setFlag(flagParamsChanged);
    }



    /**
     * Maps time within the 13000 ms cycle to an alpha: 0 before 5000 ms, a ramp up to 8000 ms, 1
     * until 10000 ms, then a ramp down. For example, 6500 ms gives 1500/3000 = 0.5, and 11500 ms
     * gives (13000 − 11500)/3000 = 0.5.
     */
    private float getPulseFactor() {
        long currentTime = System.nanoTime();
        int totalDuration = rampStartMs + rampDurationMs + holdDurationMs + rampDurationMs;
        int elapsedMs = (int) ((currentTime - startTimeNs) / 1000000L) % totalDuration;

        if (rampStartMs > elapsedMs) return 0.0f;

        int deltaMs;
        int rampUpEnd = rampStartMs + rampDurationMs;
        if (rampUpEnd > elapsedMs) {
            deltaMs = elapsedMs - rampStartMs;
        } else {
            int holdEnd = rampUpEnd + holdDurationMs;
            if (holdEnd > elapsedMs) return 1.0f;
            deltaMs = totalDuration - elapsedMs;
        }

        return (float) deltaMs / rampDurationMs;
    }

    /**
     * u_view is a quarter of |pitch| plus the current depth offset. Margin is uploaded only when
     * SprManager marks it changed; the mark is then cleared and counted, so each renderer uploads
     * it once.
     */
    private void drawFrame() {
        GLES30.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES30.glUseProgram(mainProgram);

        if(SprManager.update_margin) {
            marginChanges++;
            SprManager.update_margin=false;
        }
        if (uploadedMarginChanges != marginChanges) {
            GLES30.glUniform1f(marginLocation, SprManager.margin);
            uploadedMarginChanges = marginChanges;
        }
        // half_pitch and pitch use the absolute pitch, while tan_theta keeps its sign.
        GLES30.glUniform1f(halfPitchLocation, Math.abs(getPitch()) * 0.5f);
        GLES30.glUniform1f(pitchLocation, Math.abs(getPitch()));
        GLES30.glUniform1f(tanThetaLocation, getPitch() / getViewDistance());

        GLES30.glUniform1f(viewUniformLocation, Math.abs(getPitch()) * 0.25f + depthOffset);

        // Draws the four vertices that onDrawFrame bound to attribute 0 as a triangle fan covering
        // the viewport.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Returns the three offsets followed by the three scales, so getOffsetY reads index 1 and
     * getScaleY reads index 4.
     */
    private float[] getOffsetValues() {
        float[] combined = new float[6];
        float[] first = offsetTable[0];
        System.arraycopy(first, 0, combined, 0, first.length);
        float[] second = scaleTable[0];
        System.arraycopy(second, 0, combined, 3, second.length);
        return combined;
    }

    // Builds shader constants from the selected parameter line, falling back to defaults
    private String buildEnhancedParams() {
        // Each parameter line is comma-separated name,value pairs, e.g.
        // "blk_lv,0.1,white_lv,0.9,…". With an empty list an empty line is used; otherwise
        // paramIndex must be a valid index.
        String[] parts = (paramLines.size() > 0 ? paramLines.get(paramIndex) : "").split(",");
        List<String> tokens = Arrays.asList(parts);
        float[] values = new float[12];
        float[] defaults = {0.08F, 0.985F, 1.05F, 0.25F, 0.25F, 0.25F, 0.12F, 0.08F, 0.1F, 1.0F, 0.0F, 0.34F};
        String[] names = {"blk_lv", "white_lv", "gamma_comp", "r_comp_p", "g_comp_p", "b_comp_p", "r_comp_n", "g_comp_n",
                "b_comp_n", "nokoCoef", "nokoBias", "nokoPow"};
        int[] indices = new int[names.length];
        boolean found = true;
        for (int i = 0; i < names.length; i++) {
            indices[i] = tokens.indexOf(names[i]);
            if (indices[i] == -1) found = false;
        }
        // All twelve names must be present and their following tokens must parse. One missing
        // name, a bad number, or a name in last place (whose value index is out of range and is
        // caught) switches the whole set to the defaults, never a mix.
        if (found) {
            try {
                for (int i = 0; i < names.length; i++) {
                    values[i] = Float.parseFloat(parts[indices[i] + 1]);
                }
            } catch (Exception e) {
                values = defaults;
            }
        } else {
            values = defaults;
        }
        // Emits one GLSL const per name in the fixed order, formatted by Java's float printing
        // (e.g. 0.08), and finally the white-minus-black difference.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            builder.append("const  mediump float ").append(names[i]).append(" = ").append(values[i]).append(";\n");
        }
        return builder.append("const  mediump float white_lv_sub_blk_lv = white_lv - blk_lv;\n").toString();
    }


    /**
     * Needs at least six values: the first three are offsets, the next three scales. setProgress
     * then recomputes and applies the keyframe totals with them.
     */
    public void setOffsetTable(float[] table) {
        System.arraycopy(table, 0, offsetTable[0], 0, 3);
        System.arraycopy(table, 3, scaleTable[0], 0, 3);
        setProgress(progress);
    }

    /**
     * Needs at least five values: two drag gains, then the polynomial coefficients for progress
     * squared, progress and the constant.
     */
    public void setCoefficients(float[] coeffs) {
        gainX = coeffs[0];
        gainY = coeffs[1];
        System.arraycopy(coeffs, 2, polyCoefficients, 0, 3);
        scaleFactor = (gainX + gainY) / 612.0f;
        setProgress(progress);
    }

    private boolean isPhone = false;

    /**
     * Queued frame. recycle defaults to true, so the renderer recycles the bitmap after uploading
     * it or when the queue is drained on release.
     */
    public class BitmapRequest {
        public Bitmap bitmap;
        public boolean sideBySide;
        public boolean recycle = true;
    }
    /**
     * Snapshot of the movable layout used by pushState and popState.
     */
    public class ViewState {
        public int bottom;
        public int top;
        public int left;
        public int right;
        public float zoomX = 1;
        public float zoomY = 1;
        public int marginX = 0;// dismargin x
        public int marginY = 0;//dismargin y
        public int viewportX;
        public int viewportY;
        public int viewportWidth;
        public int viewportHeight;
    }

    /**
     * Called with each new SurfaceTexture made in onSurfaceCreated, so the producer must switch to
     * the new one every time the GL surface is recreated.
     */
    public interface SurfaceCreatedListener {
        void onCreated(SurfaceTexture surfaceTexture);
    }

    /**
     * Guarded by the renderer's own monitor; the enqueue methods, updateTexture and release lock
     * it before changing the queue.
     */
    private Queue<BitmapRequest> pendingBitmaps = new LinkedList<>();

    /**
     * Bitmaps over the pixel cap, other than exactly 3840 × 2160, are halved on both sides until
     * the area drops below the cap, e.g. 4096 × 4096 (16,777,216) becomes 2048 × 2048. The
     * original is then recycled, so the caller must not use it again, and the queued copy is
     * always marked for recycling.
     */
    public void enqueueScaledBitmap(Bitmap bitmap, boolean flag) {
        if (bitmap == null) return;

        synchronized (this) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            if ((bmpWidth != 3840 || bmpHeight != 2160) && bmpWidth * bmpHeight > maxPixelCount) {
                int new_w = bitmap.getWidth();
                int new_h = bitmap.getHeight();

                do {
                    new_w = (int) (new_w * 0.5f);
                    new_h = (int) (new_h * 0.5f);
                } while (new_w * new_h >= maxPixelCount);

                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, new_w, new_h, false);
                bitmap.recycle();
                bitmap = resizedBitmap;
            }

            if (bitmap != null) {

                if (bitmapStatusListener != null) {
                    bitmapStatusListener.OnBitmapStatus(Image_tool.isSBS(bitmap));
                }

                BitmapRequest request = new BitmapRequest();
                request.bitmap = bitmap;
                request.sideBySide = flag;
                pendingBitmaps.add(request);
                setFlag(flagFrameAvailable);
            }


        }
    }

    /**
     * Queues the bitmap unscaled as a non-side-by-side frame, and recycles it after upload only
     * when z is true.
     */
    public void enqueueBitmap(Bitmap bitmap, boolean z) {
        if (bitmap == null) return;

        synchronized (this) {
            BitmapRequest request = new BitmapRequest();
            request.bitmap = bitmap;
            request.sideBySide = false;
            request.recycle = z;
            pendingBitmaps.add(request);
            setFlag(flagFrameAvailable);
        }
    }

    /**
     * _2dz falls back to None when the 2D-to-3D license is not active, and the rebuild uses the
     * downgraded format.
     */
    public void setInputFormat(ASConstants.InputFormat format) {
        inputFormat = format;
        if (format == ASConstants.InputFormat._2dz && !Qas3DEngineManage.get2to3_LicenseState()) {
            inputFormat = ASConstants.InputFormat.None;
            Log.e("TTT", "no 2to3");
        }
        setFlag(flagParamsChanged);
    }

    private List<String> paramLines = new ArrayList<>();

    /**
     * Copies the entries, so later changes to the caller's list have no effect here.
     */
    public void setParamLines(List<String> lines) {
        paramLines.clear();
        for (int i = 0; i < lines.size(); i++) {
            paramLines.add(lines.get(i));
        }
    }

    private int paramIndex = 0;

    /**
     * A zero height counts as 1 for the aspect, e.g. 1920 × 0 gives 1920. Unlike setSourceSize,
     * this also resizes the SurfaceTexture buffer and asks for a rebuild so extractors get the new
     * size.
     */
    public void setSourceSizeAndTexture(int width, int height, boolean sbs) {
        sourceWidth = width;
        sourceHeight = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
        sourceAspect = targetAspect = (float) width / (height == 0 ? 1 : height);
        setSideBySide(sbs);
        setFlag(flagParamsChanged);
    }

    public void setSourceSize(int width, int height, boolean sbs) {
        sourceWidth = width;
        sourceHeight = height;
        sourceAspect = targetAspect = (float) width / (height == 0 ? 1 : height);
        setSideBySide(sbs);
    }

    private ASPlaybackView.BitmapStatus bitmapStatusListener = null;

    public void setBitmapStatusListener(ASPlaybackView.BitmapStatus listener) {
        bitmapStatusListener = listener;
    }

    /**
     * Per-frame order: latch the new frame, rebuild if settings changed, clear, bind the current
     * texture, push pending zero-plane and disparity values, let the extractor draw if needed,
     * then draw the quad. Until a program exists and nothing asks for a rebuild, the frame is
     * skipped without clearing.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        frameUpdated = consumeFlag(flagFrameAvailable);
        if (frameUpdated) {
            // Also runs when the flag came from a queued bitmap; updateTexImage latches the newest
            // SurfaceTexture frame on this GL thread.
            surfaceTexture.updateTexImage();
        }
        if (consumeFlag(flagParamsChanged)) {
            rebuildProgram(gl);
            needsRedraw = true;
        } else if (mainProgram == 0) {
            return;
        }
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        if (frameUpdated) {
            // Unit 0 is made active first so the binds inside updateTexture land on unit 0.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            updateTexture();
            needsRedraw = true;
            setFlag(flagTextureUpdated);
        }
        if (zeroPlaneDirty) {
            zeroPlaneDirty = false;
            if (extractor != null) {
                extractor.set_zero_plane(zeroPlane);
                extractor.rebuild_view();
            }
            needsRedraw = true;
        }
        if (disparityDirty) {
            disparityDirty = false;
            if (extractor != null) {
                extractor.set_disparity(disparity);
            }
            needsRedraw = true;
        }
        if (needsRedraw) {
            if (extractor != null) {
                extractor.draw();
            }
            needsRedraw = false;
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        // Attribute 0 reads four floats per vertex from the bound buffer, packed with no stride.
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 0, 0);
        drawFrame();
        // glFinish blocks until the GPU has finished, so the listener and log timestamp mark a
        // completed frame; that cost applies only when one of them is active.
        if (renderFinishListener != null || SDK_Settings.show_log) {
            GLES30.glFinish();
            if (SDK_Settings.show_log) {
                DebugLog.logWithTimestamp(SDK_Settings.TAG,
                        "3D\u56fe\u50cf\u6e32\u67d3\u663e\u793a\u5b8c\u6210\u7684\u7cfb\u7edf\u65f6\u95f4");
            }
            if (renderFinishListener != null) {
                renderFinishListener.onFinish();
            }
        }
        // Reports the number of frames counted once at least 1000 ms have passed, e.g. 58 frames
        // over 1020 ms reports 58, and the count then restarts.
        if (fpsListener != null) {
            frameCount++;
            lastFrameTime = System.currentTimeMillis();
            if (lastFrameTime - lastFpsTime >= 1000L) {
                fpsListener.get_fps(frameCount);
                frameCount = 0;
                lastFpsTime = lastFrameTime;
            }
        }
    }

    /**
     * SurfaceTexture can call this on any thread, so it only copies the transform, raises the
     * frame flag and schedules a render; the texture update itself waits for onDrawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        texture.getTransformMatrix(texMatrix);
        Image_copy.texMatrix = texMatrix;
        setFlag(flagFrameAvailable);
        scheduleRender();
    }

    /**
     * Refits the picture, rebuilds for the new size and places the logo in a centred box three
     * quarters of the surface, fitted to the logo's aspect. For 1920 × 1080 with aspect 2, the box
     * starts at 1440 × 810, becomes 1440 × 720 because 1080 · 2 ≥ 1920, and sits at (240, 180).
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSurfaceSize(width, height);
        recomputeLayout();
        setFlag(flagParamsChanged);
        surfaceWidth = width;
        surfaceHeight = height;
        viewport[2] = width * 3 / 4;
        viewport[3] = height * 3 / 4;
        if (height * aspect < width) {
            viewport[2] = Math.round(viewport[3] * aspect);
        } else {
            viewport[3] = Math.round(viewport[2] / aspect);
        }
        viewport[0] = (surfaceWidth - viewport[2]) / 2;
        viewport[1] = (surfaceHeight - viewport[3]) / 2;
        setFlag(flagSurfaceChanged);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The capability result is not kept, and useV3Shader ends false on every path, so the v2
        // shaders and converter are used.
        supportsGles30(playbackView.getContext());
        useV3Shader = false;
        if (SprManager.need_use_spr()) useV3Shader = false;

        if (!glInitialized) {
            GLES30.glEnable(GLES20.GL_BLEND);
            GLES30.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // A first creation builds the vertex buffer, textures and SurfaceTexture, hands the
            // SurfaceTexture to the listener, and forces a rebuild by zeroing the program and
            // target and raising the parameters flag.
            vertexBuffer = createVertexBuffer();

            bitmapTexture = new Basic_texture();
            videoTexture = createTexture();

            configureVideoTexture();

            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            surfaceTexture = new SurfaceTexture(videoTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            if (surfaceCreatedListener != null) {
                surfaceCreatedListener.onCreated(surfaceTexture);
            }
            currentTextureTarget = 0;
            mainProgram = 0;
            setFlag(flagParamsChanged);

            // Driver strings and limits are stored in statics shared by all renderers.
            glVendor = GLES30.glGetString(GLES30.GL_VENDOR);
            glRenderer = GLES30.glGetString(GLES30.GL_RENDERER);
            glVersion = GLES30.glGetString(GLES30.GL_VERSION);
            glShadingLanguageVersion = GLES30.glGetString(GLES30.GL_SHADING_LANGUAGE_VERSION);

            GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, glLimits, 0);
            GLES30.glGetIntegerv(GLES30.GL_MAX_VIEWPORT_DIMS, glLimits, 1);
            GLES30.glGetIntegerv(GLES30.GL_MAX_VERTEX_ATTRIBS, glLimits, 2);
            GLES30.glGetIntegerv(GLES30.GL_MAX_VERTEX_UNIFORM_VECTORS, glLimits, 3);
            GLES30.glGetIntegerv(GLES30.GL_MAX_VARYING_VECTORS, glLimits, 4);
            GLES30.glGetIntegerv(GLES30.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, glLimits, 5);
            GLES30.glGetIntegerv(GLES30.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, glLimits, 6);
            GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_IMAGE_UNITS, glLimits, 7);
            GLES30.glGetIntegerv(GLES30.GL_MAX_FRAGMENT_UNIFORM_VECTORS, glLimits, 8);
            GLES30.glGetIntegerv(GLES30.GL_MAX_CUBE_MAP_TEXTURE_SIZE, glLimits, 9);
            GLES30.glGetIntegerv(GLES30.GL_MAX_RENDERBUFFER_SIZE, glLimits, 10);

            GLES20.glClearColor(0, 0, 0, 1);
            glInitialized = true;
        } else {
            // A later creation first releases the earlier objects while keeping the status
            // listener that release would clear. It then repeats the set-up, also enabling
            // back-face culling, and builds the logo program if a logo bitmap is pending.
            PlayStatusListener savedStatusListener = playStatusListener;
            release();
            playStatusListener = savedStatusListener;

            GLES30.glEnable(GLES20.GL_BLEND);
            GLES30.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES30.glEnable(GLES30.GL_CULL_FACE);
            GLES30.glCullFace(GLES30.GL_BACK);

            vertexBuffer = createVertexBuffer();

            bitmapTexture = new Basic_texture();
            videoTexture = createTexture();

            configureVideoTexture();

            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            surfaceTexture = new SurfaceTexture(videoTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            if (surfaceCreatedListener != null) {
                surfaceCreatedListener.onCreated(surfaceTexture);
            }
            currentTextureTarget = 0;
            mainProgram = 0;
            setFlag(flagParamsChanged);
            if (logoBitmap != null) {

                // The logo is uploaded to unit 2, matching the "u_D" value set on the logo program
                // below. The bitmap reference is then dropped and the pulse clock restarted.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
                GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, createTexture());
                uploadBitmap(gl, logoBitmap);
                if (logoBitmap.getWidth() > 0 && logoBitmap.getHeight() > 0) {
                    aspect = (float) logoBitmap.getWidth() / logoBitmap.getHeight();
                } else {
                    aspect = 1.0f;
                }

                logoBitmap = null;
                startTimeNs = System.nanoTime();

                logoProgram = GLES30.glCreateProgram();
                String vertexShaderCode = loadShaderSource("logo_v");
                String pixelShaderCode = loadShaderSource("logo_f");
                if (buildProgram(gl, logoProgram, vertexShaderCode, convertFragment(pixelShaderCode))) {
                    logoAlphaLocation = GLES30.glGetUniformLocation(logoProgram, "u_A");
                    GLES30.glUseProgram(logoProgram);
                    GLES30.glUniform1i(GLES30.glGetUniformLocation(logoProgram, "u_D"), 2);
                } else {
                    // When the build fails the logo program is deleted and its id zeroed, so
                    // drawLogo returns early.
                    GLES30.glDeleteProgram(logoProgram);
                    logoProgram = 0;
                }
            }

            GLES20.glClearColor(0, 0, 0, 1);
        }
    }

    /**
     * Interpolates x, y and z between the keyframes around progress, e.g. keyframes [0, 10, 20] at
     * progress 15 give t = 0.5 between 10 and 20. An exact hit or a progress outside the range
     * uses a single keyframe with t = 1. With no keyframes all three terms are 0.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        float keyframeXValue = 0;
        float keyframeYValue = 0;
        double z_offset_addon = 0;
        if (this.keyframeProgress == null || this.keyframeProgress.length == 0) {
            keyframeXValue = 0.0f;
            keyframeYValue = 0.0F;
        } else {
            int previousIndex = -1;


            int nextIndex = -1;
            // Walks the keyframes assuming ascending progress: previousIndex is the last one not
            // above progress, nextIndex the first one not below it.
            for (int i = 0; i < this.keyframeProgress.length; i++) {
                if (this.keyframeProgress[i] <= this.progress) {
                    previousIndex = i;
                }
                if (this.keyframeProgress[i] >= this.progress) {
                    nextIndex = i;
                    break;
                }
            }
            if (previousIndex == -1) {
                previousIndex = 0;
            }
            if (nextIndex == -1) {
                nextIndex = this.keyframeProgress.length - 1;
            }

            float t;
            if (previousIndex == nextIndex) {
                t = 1.0f;
            } else {
                double prevVal = this.keyframeProgress[previousIndex];
                double nextVal = this.keyframeProgress[nextIndex];
                double range = nextVal - prevVal;
                t = (range == 0.0d) ? 0.0f : (float) ((progress - prevVal) / range);
            }
            keyframeYValue = lerp(this.keyframeYs[previousIndex], this.keyframeYs[nextIndex], t);
            keyframeXValue = lerp(this.keyframeXs[previousIndex], this.keyframeXs[nextIndex], t);
            z_offset_addon = lerp(this.keyframeZs[previousIndex], this.keyframeZs[nextIndex], t);
        }
        interpolatedOffset = z_offset_addon;
        // The totals add the first two offsets (or scales) to the interpolated value before being
        // applied.
        this.keyframeX = this.offsetTable[0][1] + this.offsetTable[0][0] + keyframeXValue;
        this.keyframeY = this.scaleTable[0][1] + this.scaleTable[0][0] + keyframeYValue;


        applyOffset(this.keyframeX);
        applyScale(this.keyframeY);

    }

    /**
     * Each keyframe is five fields: progress, an unused field, x, y and z. A trailing partial
     * group is ignored, so 12 fields give 2 keyframes and an empty string gives none. A
     * non-numeric field throws NumberFormatException after the arrays have been replaced.
     */
    public void setKeyframes(String str) {
        String[] fields = str.split(",");
        int count = fields.length / 5;
        this.keyframeProgress = new double[count];
        this.keyframeXs = new double[count];
        this.keyframeYs = new double[count];
        this.keyframeZs = new double[count];
        for (int i = 0; i < count * 5; i += 5) {
            this.keyframeProgress[i / 5] = Double.parseDouble(fields[i]);
            this.keyframeXs[i / 5] = Double.parseDouble(fields[i + 2]);
            this.keyframeYs[i / 5] = Double.parseDouble(fields[i + 3]);
            this.keyframeZs[i / 5] = Double.parseDouble(fields[i + 4]);
        }
        setProgress(progress);
    }

    private Map<String, String> postParams = new HashMap<String, String>();
    /**
     * Uses only the first entry of the comma-separated server list.
     */
    private String licenseUrl = LicenseManager.SERVER_URLS.split(",")[0];

    private String postPath = "log";
    public int[] getViewportSize() {
        return new int[]{viewportWidth, viewportHeight};
    }

    public boolean isMixEnabled() {
        return mixEnabled;
    }

    public float getOffsetY() {
        return getOffsetValues()[1];
    }

    /**
     * Returns a copy, so changing it does not affect the renderer.
     */
    public float[] getAdjustmentsA() {
        return new float[]{adjustments[0][0], adjustments[0][1], adjustments[0][2], adjustments[0][3]};
    }

    public float getAdjustmentZ() {
        return getAdjustmentsA()[2];
    }

    public int getParamLineCount() {
        return paramLines.size();
    }

    private boolean reverseDepth = false;
    private Extract_base extractor = null;
    public float getScaleY() {
        return getOffsetValues()[4];
    }
    /**
     * Rebuilds the six-value table with index 1 replaced and applies it through setOffsetTable,
     * which also reruns setProgress.
     */
    public void setOffsetY(float yOffset) {
        setOffsetTable(new float[]{getOffsetValues()[0], yOffset, getOffsetValues()[2], getOffsetValues()[3], getOffsetValues()[4], getOffsetValues()[5]});
    }
    /**
     * Writes four values, zeroing slots 0 and 3, keeping slot 1 and setting slot 2; the depth
     * offset changes only at the next setOffset.
     */
    public void setAdjustmentZ(float zOffset) {
        setAdjustmentsA(new float[]{0, getAdjustmentsA()[1], zOffset, 0});
    }
    public void setScaleY(float yScale) {
        setOffsetTable(new float[]{getOffsetValues()[0], getOffsetValues()[1], getOffsetValues()[2], getOffsetValues()[3], yScale, getOffsetValues()[5]});
    }

    //for debug
    public float getZoomX() {
        return zoomX;
    }
    public float getZoomY() {
        return zoomY;
    }
    /**
     * Returns the surface size, not the fitted displaySize.
     */
    public int[] getDisplaySize() {
        return getSurfaceSize();
    }
    /**
     * Space-separated absolute pitch, view distance and current depth offset.
     */
    public String describeState() {
        return (Math.abs(getPitch()) +" "+getViewDistance()+" "+depthOffset);
    }
    public Point getViewportOrigin() {
        return new Point(viewportX, viewportY);
    }
    /**
     * True only at the exact limit that clampViewport pins to, so an unclamped viewport past the
     * edge gives false.
     */
    public boolean isAtLeftEdge() {
        return viewportX == boundsLeft - marginX;
    }
    public boolean isAtRightEdge() {
        return viewportX + viewportWidth == boundsRight + marginX;
    }
    /**
     * Same reset as the end of recomputeLayout, but against the current fitted rectangle without
     * refitting it.
     */
    public void resetViewport() {
        viewportX = displayOffset[0];
        viewportY = displayOffset[1];
        viewportWidth = displaySize[0];
        viewportHeight = displaySize[1];

        zoomX = 1.0f;
        zoomY = 1.0f;
        boundsLeft = displayOffset[0];
        boundsBottom = displayOffset[1];
        boundsRight = displayOffset[0] + displaySize[0];
        boundsTop = displayOffset[1] + displaySize[1];
        marginX = 0;
        marginY = 0;
    }

}
