/*
 * Displays either a Bitmap or SurfaceTexture frames through a two-step GL pipeline. An input pass
 * is chosen from the 3D flag and the Format, and a fullscreen mixer pass then samples a view
 * texture built by ComputeViewRenderer. The outer view holds mode settings (3D flag, format, grid
 * size, disparity, listeners) and forwards calibration and eye data to the inner MyGLRenderer,
 * which owns all GL state. Most setters only raise dirty flags, and onDrawFrame on the GL thread
 * consumes them, rebuilding programs or re-running the input pass only when flagged. PlayParameter
 * loads a landscape or portrait calibration set from ASSettings and pushes it into the renderer,
 * where setEyeDistance turns it into pitch, offset and view shift.
 */
package com.solberix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ixlavio.qas.ASSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import telviro.ScreenOrientationHelper;

public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Selects the input pass in create_program when 3D mode is on: NONE uses a single-view
     * PairRenderer, CUSTOM a current_col by current_row GridRenderer, and _2TO3 a
     * Depth2DTo3DRenderer with 10 views.
     */
    public enum Format {
        NONE,
        CUSTOM,
        _2TO3
    }

    /**
     * Called from onFrameAvailable each time the SurfaceTexture signals a new frame, before the
     * render request is posted.
     */
    public interface OnFrameUpdate {
        void update();
    }

    /**
     * Receives the SurfaceTexture created in onSurfaceCreated, so that a frame producer can attach
     * to it. It runs again with a new instance whenever the GL context is recreated.
     */
    public interface SurfaceTextureListener {
        void onCreated(SurfaceTexture surfaceTexture);
    }

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65; // Value from the GL_OES_EGL_image_external extension.

    private static final String TAG = "MyGLSurfaceView";

    private MyGLRenderer renderer;
    private Context m_context;

    /**
     * Read by create_program; with false, the 2D single-view path is used whatever current_format
     * says.
     */
    private boolean is_3d = true;
    /**
     * Passed to Depth2DTo3DRenderer.setRange when the _2TO3 pass is built, and forwarded live by
     * set_disparity.
     */
    private float disparity = 0.05f;

    private Format current_format = Format.NONE;
    /**
     * Grid size for Format.CUSTOM. totalView becomes col * row, so the defaults of 1 give one
     * view.
     */
    private int current_col = 1;
    private int current_row = 1;

    private SurfaceTextureListener listener = null;

    private OnFrameUpdate frame_update_listener = null;

    /**
     * When true, refresh_aspect leaves the viewport as it is instead of resetting it to the full
     * surface.
     */
    private boolean enable_aspect = false;

    /**
     * Snapshot of one orientation's calibration set. Fill it with load_landsacpe or load_port,
     * then call set_parameter to copy it into the renderer.
     */
    public class PlayParameter {
        float[] DHVOCoefs;
        String DHVOList;
        List<String> enhanced3DParamsStr_list = new ArrayList<>();
        float [] pgd_data;
        float [] DistanceCoefs;

        float[] DistCoefD;
        float [] ShiftCoefs;
        int MeasuredVersion;

        boolean is_oled=false;

        float gain_r,gain_g,gain_b;

        boolean fixed=false;

        private PlayParameter() {}

        /**
         * Index 1 is the second horizontal distance coefficient, the same slot the renderer reads
         * through getDistanceCoefs()[1].
         */
        public float getH3Error() {
            return DistanceCoefs[1];
        }

        public float getShiftError() {
            return ShiftCoefs[2];
        }

        /**
         * Index 4 is the second vertical coefficient, because distance coefficients hold three
         * horizontal values followed by three vertical ones.
         */
        public float getV3Error() {
            return DistanceCoefs[4];
        }

        public void load_landsacpe(){
            ASSettings file = new ASSettings(MyGLSurfaceView.this.getContext());
            this.DHVOCoefs = file.getDHVOCoefs();
            this.DHVOList = file.getDHVOList();

            String temp = file.getEnhanced3DParamsStr();
            this.enhanced3DParamsStr_list.clear();
            // String.split drops trailing empty pieces but keeps inner ones, so "a~~b" gives three
            // entries and an empty string gives one empty entry.
            String [] temp_list = temp.split("~");
            for(int i=0;i<temp_list.length;i++)
                this.enhanced3DParamsStr_list.add(temp_list[i]);

            this.pgd_data = file.getPGDData();
            this.DistanceCoefs = file.getDistanceCoefs();
            this.ShiftCoefs = file.getShiftCoefs();
            this.DistCoefD = file.getDistCoefD();
            this.MeasuredVersion = file.getMeasuredVersion();
            this.is_oled = file.getOledstate();

            this.gain_r = file.getGainR();
            this.gain_g = file.getGainG();
            this.gain_b = file.getGainB();

            this.fixed = file.get_fixed_flag(false);
        }

        /**
         * Mirror of load_landsacpe that reads the portrait keys; the fixed flag is read with true
         * instead of false.
         */
        public void load_port(){
            ASSettings file = new ASSettings(MyGLSurfaceView.this.getContext());
            this.DHVOCoefs = file.getDHVOCoefs_port();
            this.DHVOList = file.getDHVOList_port();

            String temp = file.getEnhanced3DParamsStr_port();
            this.enhanced3DParamsStr_list.clear();
            String [] temp_list = temp.split("~");
            for(int i=0;i<temp_list.length;i++)
                this.enhanced3DParamsStr_list.add(temp_list[i]);

            this.pgd_data = file.getPGDData_port();
            this.DistanceCoefs = file.getDistanceCoefs_port();
            this.ShiftCoefs = file.getShiftCoefs_port();
            this.DistCoefD = file.getDistCoefD_port();
            this.MeasuredVersion = file.getMeasuredVersion_port();
            this.is_oled = file.getOledstate_port();

            this.gain_r = file.getGainR_port();
            this.gain_g = file.getGainG_port();
            this.gain_b = file.getGainB_port();

            this.fixed = file.get_fixed_flag(true);
        }

        /**
         * setDHVOCoefs, setDHVOList and setDistanceCoefs each re-run setEyeDistance, so after the
         * third call pitch and shift reflect the whole set. setShiftCoefs runs last and does not
         * recompute, so new shift coefficients only enter viewShift on the next setEyeDistance.
         */
        public void set_parameter(){
            MyGLSurfaceView.this.renderer.set_oled_mode(this.is_oled);
            MyGLSurfaceView.this.renderer.set_gain_value(this.gain_r,this.gain_g,this.gain_b);
            MyGLSurfaceView.this.renderer.setDHVOCoefs(this.DHVOCoefs);
            MyGLSurfaceView.this.renderer.setDHVOList(this.DHVOList);
            MyGLSurfaceView.this.renderer.setEnhanced3DParamsStr(this.enhanced3DParamsStr_list);
            MyGLSurfaceView.this.renderer.setPGDData(this.pgd_data);
            MyGLSurfaceView.this.renderer.setDistanceCoefs(this.DistanceCoefs);
            MyGLSurfaceView.this.renderer.setShiftCoefs(this.ShiftCoefs);
            Log.e("TTT","fixed:"+fixed);
        }
    }

    /**
     * init runs before m_context is assigned. That order holds because init does not touch
     * m_context and the renderer reads it only from later GL callbacks.
     */
    public MyGLSurfaceView(Context context) {
        super(context);
        init();
        m_context = context;
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        m_context = context;
    }

    /**
     * GLSurfaceView needs the client version set before setRenderer, and setRenderMode only after
     * a renderer exists. The three calls must keep this order.
     */
    private void init() {
        // Use OpenGL ES 3.0 context
        setEGLContextClientVersion(3);

        // Set our renderer
        renderer = new MyGLRenderer();
        setRenderer(renderer);

        // Render the view only when there is a change
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    /**
     * Upload is deferred to the GL thread, and the renderer recycles the bitmap after uploading
     * it, so the caller must not reuse it.
     */
    public void loadBitmap(Bitmap bitmap){
        this.renderer.set_bitmap(bitmap);
    }

    /**
     * Landscape and reverse landscape share the landscape calibration set. Every other
     * orientation, including an unrecognised one, uses the portrait set.
     */
    public void load_parameter() {
        PlayParameter pp = null;
        if (ScreenOrientationHelper.isLandscape(m_context) || ScreenOrientationHelper.isReverseLandscape(m_context)) {
            pp = new PlayParameter();
            pp.load_landsacpe();
        }
        else {
            pp = new PlayParameter();
            pp.load_port();
        }

        pp.set_parameter();
    }

    public void refresh_aspect(){
        this.renderer.refresh_aspect();
    }

    public void release() {
        this.renderer.release();
    }

    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
    }

    /**
     * update_program only sets a flag; the new program is built on the next onDrawFrame, which in
     * dirty-only mode needs a new frame or a render request.
     */
    public void set_3d_mode(boolean flag) {
        this.is_3d = flag;
        this.update_program();
    }

    public void set_atuo_adjust_aspect(boolean flag) {
        this.enable_aspect = flag;
    }

    /**
     * Stored for the next _2TO3 rebuild and also applied at once to whichever input pass currently
     * exists.
     */
    public void set_disparity(float disparity){
        this.disparity = disparity;
        this.renderer.set_disparity(disparity);
    }

    /**
     * Does not mark the program dirty; the grid takes effect the next time create_program runs.
     */
    public void set_extract_col_row(int col,int row){
        this.current_col = col;
        this.current_row = row;
    }

    /**
     * Position is stored before the distance is set because setEyeDistance ends in update_shift,
     * which reads the stored eye position.
     */
    public void set_eye_position(float x,float y,float distance){
        this.renderer.setCurrentEyePos(x,y);
        this.renderer.setEyeDistance(distance);
    }

    public void set_frame_update(OnFrameUpdate listener) {
        this.frame_update_listener = listener;
    }

    public void set_input_format(Format format){
        this.current_format = format;
        this.update_program();
    }

    public void set_texture_size(int w, int h) {
        this.renderer.set_texture_size(w, h);
    }

    public void set_view_inv(boolean inv) {
        this.renderer.set_inv(inv);
    }

    public void update_program() {
        this.renderer.update_program();
    }

    /**
     * Codes 0 to 3 are checked in this order. If no orientation matches, the previous code is
     * kept. The value only affects the shift sign on the next setEyeDistance call.
     */
    public void update_rotation() {
        if (ScreenOrientationHelper.isLandscape(m_context)) {
            this.renderer.set_current_ori(0);
        } else if (ScreenOrientationHelper.isReverseLandscape(m_context)) {
            this.renderer.set_current_ori(1);
        } else if (ScreenOrientationHelper.isPortrait(m_context)) {
            this.renderer.set_current_ori(2);
        } else if (ScreenOrientationHelper.isReversePortrait(m_context)) {
            this.renderer.set_current_ori(3);
        }
    }

    /**
     * Does all GL work on the renderer thread. onFrameAvailable may run on another thread, and the
     * update_texture flag is read and written under this object's lock.
     */
    public class MyGLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private SurfaceTexture surface;
        private int textureId;

        private int vbo;

        /**
         * Texture name for the external OES target that backs the SurfaceTexture; textureId is the
         * 2D one used for bitmaps.
         */
        private int textureExternal;
        private GlTexture view_texture;
        private boolean textureCreated;

        private int view_x;
        private int view_y;

        private int view_w;
        private int view_h;

        /**
         * Set by onFrameAvailable or set_bitmap and cleared by onDrawFrame; it tells the draw step
         * that a new input frame is waiting.
         */
        private boolean update_texture;
        private boolean update_program;
        private boolean update_extract;

        private int surface_w;
        private int surface_h;
        /**
         * Last input texture target, 0 before any input. A change between OES and 2D forces a
         * program rebuild, because create_program picks is_video from it.
         */
        private int target;
        private Bitmap current_bmp;

        private boolean oled_flag;

        private float[] wCoef = new float[3];
        private float aCoef, bCoef;
        private float eyePositionX, eyePositionY;
        private float eyeDistance;
        /**
         * Per-distance tables filled by setDHVOList. The default arrays of four zeros make the
         * pattern branch of setEyeDistance interpolate to zero until real data arrives.
         */
        private double[] patternD = new double[4];
        private double[] patternH = new double[4];
        private double[] patternV = new double[4];
        private double[] patternO = new double[4];

        private Display device;

        private double offsetPattern;

        /**
         * Computed by update_shift but only copied to computeViews in create_program, so a new
         * value is used on the next rebuild.
         */
        private float viewShift;
        private double initialOffset;
        private double offsetAdd1;
        private float hpitch, vpitch;

        private float[] pgdData = new float[12];

        /**
         * Only row 0 of each calibration array is ever read or written here.
         */
        private float[][] prefHCoef = new float[2][3];
        private float[][] prefVCoef = new float[2][3];
        private float[][] prefSCoef = new float[2][4];
        private float[][] prefZCoef = new float[2][4];

        private int enhance_index = 0;

        private List<String> enhanced3DParamsStr_list = new ArrayList<String>();

        private ComputeViewRenderer computeViews;
        private ShaderPass mixer;
        private RenderBase extractFrameBase;

        private int current_ori = 0;

        private int input_width = 1;
        private int input_height = 1;

        /**
         * Real display size in pixels, set in onSurfaceCreated; it stays 1 until then.
         */
        private int W,H;
        private boolean inv;

        private float gain_r = 1.0f;
        private float gain_g = 1.0f;
        private float gain_b = 1.0f;

        /**
         * The -1 ids mark textures as absent for deleteTexture and updateTexture. Surface sizes of
         * 1 avoid a zero viewport before onSurfaceChanged.
         */
        public MyGLRenderer() {
            this.textureId = -1;
            this.textureExternal = -1;
            this.textureCreated = false;

            this.update_texture = false;
            this.update_program = false;
            this.update_extract = false;

            this.surface_w = 1;
            this.surface_h = 1;
            this.target = 0;

            this.oled_flag = false;

            this.W = 1;
            this.H = 1;
            this.inv = false;
        }

        /**
         * With auto aspect off, the viewport is reset to the whole surface; with it on, the
         * current viewport is kept.
         */
        public void refresh_aspect() {
            if(!enable_aspect){
                this.view_x = 0;
                this.view_y = 0;
                this.view_w = surface_w;
                this.view_h = surface_h;
            }
        }

        /**
         * Fits the texture inside the view at its own aspect ratio, centred. Example: a 1920x1080
         * texture (1.777) in a 1080x1920 view (0.5625) is wider, so w = 1080, h = 1080 / 1.777 =
         * 607 and y = (1920 - 607) / 2 = 656. Any zero or negative size leaves the viewport
         * unchanged.
         */
        private void calculateViewport(int tex_w, int tex_h) {
            if (tex_w <= 0 || tex_h <= 0) {
                return; // Invalid texture dimensions
            }

            // Get the SurfaceView's dimensions
            int viewWidth = MyGLSurfaceView.this.getWidth();
            int viewHeight = MyGLSurfaceView.this.getHeight();

            if (viewWidth <= 0 || viewHeight <= 0) {
                return; // Invalid view dimensions
            }

            // Calculate the aspect ratios
            float textureAspect = (float) tex_w / (float) tex_h;
            float screenAspect = (float) viewWidth / (float) viewHeight;

            int x, y, w, h;

            if (textureAspect > screenAspect) {
                // Texture is wider than the view -> fit to width (letterbox)
                w = viewWidth;
                h = (int) (viewWidth / textureAspect);
                x = 0;
                y = (viewHeight - h) / 2;
            } else {
                // Texture is taller than the view -> fit to height (pillarbox)
                h = viewHeight;
                w = (int) (viewHeight * textureAspect);
                x = (viewWidth - w) / 2;
                y = 0;
            }

            // Store the viewport
            this.view_x = x;
            this.view_y = y;
            this.view_w = w;
            this.view_h = h;
        }

        /**
         * Returns early when textures already exist. onSurfaceCreated clears textureCreated first
         * so that new names are made for a new context.
         */
        private void createTextureId() {
            if (textureCreated) {
                Log.d(TAG, "Texture ID already created: " + textureId);
                return;
            }

            int[] textureIds = new int[2];
            // Generate two textures at once for OES and standard 2D
            GLES20.glGenTextures(2, textureIds, 0);

            // Only the first name is checked; glGenTextures returns 0 for a name it could not
            // create.
            if (textureIds[0] == 0) {
                Log.e(TAG, "Failed to generate texture!");
                return;
            }

            // Assign the generated IDs
            textureId = textureIds[0]; // 2D texture
            textureExternal = textureIds[1]; // OES texture
            textureCreated = true;

            // Setup 2D texture (for bitmap uploads)
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

            // Setup OES texture (only needed for camera or video)
            GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureExternal);
            GLES30.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
        }


        /**
         * Runs on the GL thread whenever update_program is set. It needs computeViews from
         * onSurfaceCreated and view_texture from onSurfaceChanged. It rebuilds the input pass and
         * mixer, copies the current calibration into computeViews and dispatches it to fill
         * view_texture.
         */
        private void create_program() {
            boolean is_video = (GL_TEXTURE_EXTERNAL_OES == target);

            Log.e("VSI","IS VIDEO:"+is_video);

            boolean is_3d = MyGLSurfaceView.this.is_3d;

            // Prepare input frame base
            if (this.extractFrameBase != null) {
                this.extractFrameBase.release();
            }

            // rendering parameters
            computeViews.shift = viewShift;
            computeViews.realWidth = W;           // device pixel dimensions
            computeViews.realHeight = H;
            computeViews.invertFlag = this.inv;
            computeViews.smoothValue = -1;
            // Reverse orientations flip subpixel order, and both portrait orientations set the
            // orientation flag.
            computeViews.subpixelOrderFlag =
                    ScreenOrientationHelper.isReverseLandscape(m_context)
                            || ScreenOrientationHelper.isReversePortrait(m_context);
            computeViews.orientationFlag =
                    ScreenOrientationHelper.isPortrait(m_context)
                            || ScreenOrientationHelper.isReversePortrait(m_context);
            computeViews.pitch = Math.abs(this.hpitch);
            // Sign is kept in cot but dropped in pitch, so a negative hpitch changes only the
            // ratio.
            computeViews.cot = this.hpitch / this.vpitch;
            computeViews.pgdCoefficients = this.pgdData;

            if (!is_3d) {
                // 2D mode
                computeViews.totalView = 1.0f;
                // 2D mode always uses a single view, whatever Format is selected.
                this.extractFrameBase = new PairRenderer(m_context, this.input_width, this.input_height, is_video, false, 0.0f);
            } else {
                // 3D mode
                if (MyGLSurfaceView.this.current_format == Format.NONE) {
                    computeViews.totalView = 1.0f;
                    this.extractFrameBase = new PairRenderer(m_context, this.input_width, this.input_height, is_video, false, 0.0f);
                } else if (MyGLSurfaceView.this.current_format == Format.CUSTOM) {
                    computeViews.totalView = MyGLSurfaceView.this.current_col * MyGLSurfaceView.this.current_row * 1.0f;
                    computeViews.useDefaultLut = false;
                    this.extractFrameBase = new GridRenderer(m_context, this.input_width, this.input_height, is_video, false, 0.0f, MyGLSurfaceView.this.current_col, MyGLSurfaceView.this.current_row);
                } else if (MyGLSurfaceView.this.current_format == Format._2TO3) {
                    computeViews.totalView = 10.0f;
                    computeViews.useDefaultLut = true;
                    this.extractFrameBase = new Depth2DTo3DRenderer(m_context, this.input_width, this.input_height, is_video, false, 0.0f, 10);
                    ((Depth2DTo3DRenderer) this.extractFrameBase).setRange(disparity);
                }
            }

            // delete previous program
            if (this.mixer != null) {
                this.mixer.deleteProgram();
                this.mixer = null;
            }

            // the mixer runs in 3D only when a 3D input format is selected
            this.mixer = new ShaderPass(m_context, is_video, is_3d && MyGLSurfaceView.this.current_format != Format.NONE);

            computeViews.rebuild();
            computeViews.uploadUniforms();
            computeViews.dispatch(this.view_texture);

            // binding for mixer
            GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
            // The mixer samples the computed view texture from texture unit 2, so units 0 and 2
            // must not be reused for other inputs.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, view_texture.textureId);
        }

        /**
         * Packs row 0 of the horizontal coefficients into indices 0 to 2 and row 0 of the vertical
         * ones into 3 to 5, the same layout setDistanceCoefs reads.
         */
        private float[] getDistanceCoefs() {
            float[] DistanceCoefs = new float[6];
            System.arraycopy(prefHCoef[0], 0, DistanceCoefs, 0, prefHCoef[0].length);
            System.arraycopy(prefVCoef[0], 0, DistanceCoefs, 3, prefVCoef[0].length);
            return DistanceCoefs;
        }

        /**
         * Uploads the quad once per context. Each vertex is four floats (clip x, y and texture u,
         * v), and onDrawFrame points attribute 0 at them with size 4.
         */
        private void initVBO() {
            int[] vbos = new int[1];
            GLES30.glGenBuffers(1, vbos, 0);
            vbo = vbos[0];

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo);
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(VERTICES).position(0);

            int bufferSize = vertexBuffer.capacity() * 4;
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, bufferSize, vertexBuffer, GLES30.GL_STATIC_DRAW);

            GLES20.glEnableVertexAttribArray(0);
        }

        /**
         * Computed in double and narrowed to float; ratio 0 gives startValue and 1 gives endValue.
         */
        private float lerp(double startValue, double endValue, float ratio) {
            return (float) (startValue * (1.0f - ratio) + endValue * ratio);
        }

        private void updateTexture(Bitmap bitmap) {
            String msg = "Bitmap is null or recycled!";

            // An upload needs both textures created and a live bitmap. Otherwise only the message
            // is logged and the input size stays as it was.
            if (textureCreated && textureId != -1) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Bind the existing texture
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

                    // Update the texture with new data
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0); // Update existing texture

                    // Routing the size through set_texture_size also refreshes the viewport and
                    // gives the next create_program the new input size.
                    this.set_texture_size(bitmap.getWidth(), bitmap.getHeight());

                    msg = "Texture updated on ID: " + textureId + ", size: " + bitmap.getWidth() + "x" + bitmap.getHeight();
                }
            } else {
                msg = "Texture not created yet!";
            }

            Log.e(TAG, msg);
        }

        /**
         * viewShift = offsetPattern + (aCoef * eyex + bCoef * eyey) - (w0 * d^2 + w1 * d + w2) +
         * prefSCoef[0][1] + prefSCoef[0][2]. Example with offsetPattern 0.3, aCoef 0.1, eyex 2,
         * wCoef {0, 0, 0.5} and zero shift coefficients: 0.3 + 0.2 - 0.5 = 0.0. In reverse
         * landscape (ori 1) the distance term is negated, giving 1.0.
         */
        private void update_shift(float eyex, float eyey) {
            viewShift = 0.0f;

            double calculatedOffset_self = this.aCoef * eyex + this.bCoef * eyey;
            double calculatedOffset_other = (this.wCoef[0] * this.eyeDistance * this.eyeDistance + this.wCoef[1] * this.eyeDistance + this.wCoef[2]);

            this.offsetAdd1 = calculatedOffset_self;
            this.initialOffset = calculatedOffset_other;

            if (this.current_ori == 1) {
                this.initialOffset = -this.initialOffset;
            }

            calculatedOffset_self = this.offsetAdd1;
            viewShift = (float) (0.0f + this.offsetPattern) + (float) calculatedOffset_self - (float) this.initialOffset;
            viewShift += this.prefSCoef[0][1];
            viewShift += this.prefSCoef[0][2];
        }

        /**
         * Deletes both names together and restores the -1 sentinels so that createTextureId can
         * run again.
         */
        public void deleteTexture() {
            if (textureCreated && textureId != -1) {
                int[] textures = new int[]{textureId, textureExternal};
                GLES20.glDeleteTextures(2, textures, 0);
                textureId = -1;
                textureExternal = -1;
                textureCreated = false;
            }
        }

        public void deleteVBO() {
            if (vbo != 0) {
                int[] vbos = new int[]{vbo};
                GLES20.glDeleteBuffers(1, vbos, 0);
                vbo = 0;
            }
        }

        public float getH3Error() {
            return getDistanceCoefs()[1];
        }

        /**
         * Reads the display captured in onSurfaceCreated, so it must not be called before that
         * callback.
         */
        public Point getRealScreenSize(Context context) {
            Point point = new Point();
            device.getRealSize(point);
            return point;
        }

        public float[] getShiftCoefs() {
            // Returns a new array, so changing it does not alter the stored coefficients.
            return new float[]{this.prefSCoef[0][0], this.prefSCoef[0][1], this.prefSCoef[0][2], this.prefSCoef[0][3]};
        }

        public float getShiftError() {
            return getShiftCoefs()[2];
        }

        public float getV3Error() {
            return getDistanceCoefs()[4];
        }

        public int get_enhance_size() {
            return enhanced3DParamsStr_list.size();
        }

        public boolean is_oled_mode() {
            return this.oled_flag;
        }

        /**
         * Draws in two steps. First it latches the newest SurfaceTexture image and, if a new input
         * arrived, rebuilds the program and re-runs the input pass. Then it always draws the mixer
         * over a fullscreen quad. Between new inputs, only the second step runs and reuses earlier
         * results.
         */
        @Override
        public void onDrawFrame(GL10 gl10) {
            // Released and no new context yet: nothing to draw.
            if (this.surface == null) return;
            boolean has_update;
            // Reads and clears the flag in one locked step, so a frame signalled while this frame
            // is drawing stays pending for the next one.
            synchronized (this) {
                has_update = this.update_texture;
                this.update_texture = false;
            }
            // Latches the newest producer frame into the OES texture and refreshes texMatrix, the
            // array QuadRenderer.sharedTexMatrix points to.
            this.surface.updateTexImage();
            this.surface.getTransformMatrix(texMatrix);

            GLES30.glViewport(this.view_x, this.view_y, this.view_w, this.view_h);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            if (has_update) {
                // A null bitmap means the update came from the SurfaceTexture, because bitmap mode
                // keeps a bitmap here only until it is uploaded below.
                if (this.current_bmp == null) { // SurfaceTexture mode

                    GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                    GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureExternal);

                    if (GL_TEXTURE_EXTERNAL_OES != this.target) {
                        this.target = GL_TEXTURE_EXTERNAL_OES;
                        this.update_program = true;
                    }

                } else { // Bitmap mode

                    this.updateTexture(this.current_bmp);
                    if (this.current_bmp != null) {
                        // The bitmap is recycled after upload, so later updates with no new bitmap
                        // fall into SurfaceTexture mode.
                        this.current_bmp.recycle();
                        this.current_bmp = null;
                    }

                    if (GLES30.GL_TEXTURE_2D != this.target) {
                        this.target = GLES30.GL_TEXTURE_2D;
                        this.update_program = true;
                    }
                }

                this.update_extract = true;
            }

            if (this.update_program) {
                this.create_program();

                // Must run after create_program, once the passes for the new mode exist.
                RenderBase.uploadResolution();

                this.update_program = false;
            }

            // Set by a new input and by onSurfaceChanged. The input texture is rebound first
            // because create_program may have left other textures bound on unit 0.
            if (this.update_extract) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                if (GL_TEXTURE_EXTERNAL_OES != this.target) { // Bitmap mode
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
                } else { // SurfaceTexture mode
                    GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureExternal);
                }

                // first step -> render the input frame
                if (this.extractFrameBase != null) {
                    this.extractFrameBase.draw();
                }

                this.update_extract = false;
            }

            // second step -> draw to the window using the fullscreen quad
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo);
            GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 0, 0);

            GLES30.glViewport(this.view_x, this.view_y, this.view_w, this.view_h);

            mixer.useProgram();
            mixer.drawFullscreen();
        }

        /**
         * May run on a thread other than the GL thread. It shares the matrix array by reference,
         * then flags the update under the lock and asks for a render, which dirty-only mode needs
         * before it draws again.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            QuadRenderer.sharedTexMatrix = texMatrix;

            synchronized (this) {
                this.update_texture = true;
            }
            if (MyGLSurfaceView.this.frame_update_listener != null)
                MyGLSurfaceView.this.frame_update_listener.update();
            MyGLSurfaceView.this.requestRender();
        }

        /**
         * Recreates the view texture at the new surface size, resets the viewport to the full
         * surface and forces both a rebuild and a new input pass.
         */
        @Override
        public void onSurfaceChanged(GL10 gl10, int w, int h) {
            if (this.view_texture != null) {
                this.view_texture.delete();
            }

            this.view_texture = new GlTexture(w, h, PixelFormat.RGBA8UI);
            this.update_program = true;
            this.update_extract = true;

            this.surface_w = w;
            this.surface_h = h;

            this.view_x = 0;
            this.view_y = 0;
            this.view_w = w;
            this.view_h = h;
        }

        /**
         * Runs on each new EGL context. GL objects from a previous context are invalid, so the
         * VBO, textures, view computer and SurfaceTexture are all created again, and the listener
         * gets the new SurfaceTexture.
         */
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            WindowManager wm = (WindowManager) MyGLSurfaceView.this.m_context.getSystemService(Context.WINDOW_SERVICE);
            this.device = wm.getDefaultDisplay();
            Point p = this.getRealScreenSize(MyGLSurfaceView.this.getContext());
            W = p.x;
            H = p.y;

            computeViews = new ComputeViewRenderer(m_context);

            this.update_program = true;

            this.initVBO();
            // Texture ids from an earlier context are not valid in this one.
            this.textureCreated = false;
            this.createTextureId();

            if (this.surface != null) {
                this.surface.release();
            }

            // The SurfaceTexture streams into the external texture, so createTextureId must have
            // succeeded first.
            this.surface = new SurfaceTexture(this.textureExternal);
            this.surface.setOnFrameAvailableListener(this);

            if (MyGLSurfaceView.this.listener != null) {
                MyGLSurfaceView.this.listener.onCreated(this.surface);
            }
        }

        /**
         * Frees GL objects and the SurfaceTexture and clears their references. A null surface
         * makes onDrawFrame return early until onSurfaceCreated runs again.
         */
        public void release() {
            this.deleteTexture();
            this.deleteVBO();
            if (this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            if (this.mixer != null) {
                this.mixer.deleteProgram();
                this.mixer = null;
            }
            if (this.view_texture != null) {
                this.view_texture.delete();
                this.view_texture = null;
            }
            if (this.extractFrameBase != null) {
                this.extractFrameBase.release();
                this.extractFrameBase = null;
            }
        }

        public void setCurrentEyePos(float x,float y){
            this.eyePositionX = x;
            this.eyePositionY =y;
        }

        /**
         * Expects at least five values: [0] and [1] weight eye x and y, and [2] to [4] are the
         * quadratic distance terms. It recomputes pitch and shift straight away.
         */
        public void setDHVOCoefs(float[] coefs) {
            this.aCoef = coefs[0];
            this.bCoef = coefs[1];
            System.arraycopy(coefs, 2, this.wCoef, 0, 3);
            setEyeDistance(this.eyeDistance);
        }

        /**
         * Parses comma-separated groups of five: fields 0, 2, 3 and 4 fill patternD, H, V and O,
         * and field 1 is skipped. Leftover values after the last full group are ignored, so 12
         * values give two entries.
         */
        public void setDHVOList(String data) {
            String[] dataArray = data.split(",");
            int length = dataArray.length / 5;
            this.patternD = new double[length];
            this.patternH = new double[length];
            this.patternV = new double[length];
            this.patternO = new double[length];
            for (int i = 0; i < length * 5; i += 5) {
                this.patternD[i / 5] = Double.parseDouble(dataArray[i]);
                this.patternH[i / 5] = Double.parseDouble(dataArray[i + 2]);
                this.patternV[i / 5] = Double.parseDouble(dataArray[i + 3]);
                this.patternO[i / 5] = Double.parseDouble(dataArray[i + 4]);
            }
            setEyeDistance(this.eyeDistance);
        }

        /**
         * Expects at least six values: three horizontal followed by three vertical.
         */
        public void setDistanceCoefs(float[] coefs) {
            System.arraycopy(coefs, 0, this.prefHCoef[0], 0, 3);
            System.arraycopy(coefs, 3, this.prefVCoef[0], 0, 3);
            setEyeDistance(this.eyeDistance);
        }

        public void setEnhanced3DParamsStr(List<String> param) {
            this.enhanced3DParamsStr_list.clear();
            for (int i = 0; i < param.size(); i++) {
                this.enhanced3DParamsStr_list.add(param.get(i));
            }
        }

        /**
         * Interpolates pitch and offset from the table by eye distance, then adds the calibration
         * terms and recomputes the shift. The search relies on patternD being ascending. Example
         * with patternD {0.5, 1.0, 1.5} and distance 0.8: lid = 0, hid = 1, x = (0.8 - 0.5) / 0.5
         * = 0.6.
         */
        public void setEyeDistance(float distance) {
            double m;
            double n;
            float x;

            double n2 = 0.0d;
            this.eyeDistance = distance;

            // imputation for camera position, vertical/horizontal pitch, offset
            // redundance for parameter correction

            if (this.patternD == null || this.patternD.length == 0) {

                this.vpitch = 0.0f;
                this.hpitch = 0.0f;

            } else {

                // Finds the last entry at or below the distance and the first at or above it.
                // Below the table both end at 0, above it both end at the last entry, and on an
                // exact match both are that entry.
                int lid = -1;
                int hid = -1;

                for (int i = 0; i < this.patternD.length; i++) {
                    if (this.patternD[i] <= this.eyeDistance) {
                        lid = i;
                    }

                    if (this.patternD[i] >= this.eyeDistance) {
                        hid = i;
                        break;
                    }
                }

                if (lid == -1) {
                    lid = 0;
                }
                if (hid == -1) {
                    hid = this.patternD.length - 1;
                }

                // Equal bounds use x = 1, which makes lerp return the bound's own value.
                if (lid == hid) {
                    x = 1.0f;
                } else {
                    m = this.patternD[lid];
                    n = this.patternD[hid] - this.patternD[lid];
                    x = (n == 0.0d) ? (float) 0.0d : (float) ((this.eyeDistance - m) / n);
                }

                this.vpitch = lerp(this.patternV[lid], this.patternV[hid], x);
                this.hpitch = lerp(this.patternH[lid], this.patternH[hid], x);

                n2 = lerp(this.patternO[lid], this.patternO[hid], x);
            }

            this.offsetPattern = n2;

            // Pitch and offset are zero when no table is loaded, but the calibration terms are
            // still added.
            this.hpitch += this.prefHCoef[0][0] +  this.prefHCoef[0][1];
            this.vpitch += this.prefVCoef[0][0] +   this.prefVCoef[0][1];

            update_shift(eyePositionX,eyePositionY);
        }

        /**
         * Rebuilds all six distance values and replaces only index 1; setDistanceCoefs then
         * recomputes pitch and shift.
         */
        public void setH3Error(float value) {
            setDistanceCoefs(new float[]{getDistanceCoefs()[0], value, getDistanceCoefs()[2], getDistanceCoefs()[3], getDistanceCoefs()[4], getDistanceCoefs()[5]});
        }

        public void setPGDData(float[] PGDCoefs) {
            this.pgdData = PGDCoefs;
        }

        public void setShiftCoefs(float[] coefs) {
            System.arraycopy(coefs, 0, this.prefSCoef[0], 0, this.prefSCoef[0].length);
        }

        /**
         * Keeps index 1 and sets index 2, but resets indices 0 and 3 to zero.
         */
        public void setShiftError(float value) {
            setShiftCoefs(new float[]{0.0f, getShiftCoefs()[1], value, 0.0f});
        }

        public void setV3Error(float value) {
            setDistanceCoefs(new float[]{getDistanceCoefs()[0], getDistanceCoefs()[1], getDistanceCoefs()[2], getDistanceCoefs()[3], value, getDistanceCoefs()[5]});
        }

        /**
         * The flag is set without the lock and no render is requested, so the upload waits for the
         * next onDrawFrame.
         */
        public void set_bitmap(Bitmap bmp) {
            this.current_bmp = bmp;
            this.update_texture = true;
        }

        public void set_current_ori(int ori) {
            this.current_ori = ori;
        }

        /**
         * Has no effect before the first create_program, because no input pass exists yet.
         */
        public void set_disparity(float disparity) {
            if (this.extractFrameBase != null) {
                this.extractFrameBase.setRange(disparity);
            }
        }

        public void set_enhance_index(int index) {
            this.enhance_index = index;
        }

        public void set_gain_value(float r, float g, float b) {
            this.gain_r = r;
            this.gain_g = g;
            this.gain_b = b;
        }

        public void set_inv(boolean flag) {
            inv = flag;
        }

        public void set_oled_mode(boolean oled_mode) {
            this.oled_flag = oled_mode;
        }

        /**
         * The input size is read by the next create_program, which passes it to the new input
         * pass.
         */
        public void set_texture_size(int w, int h) {
            this.input_width = w;
            this.input_height = h;
            this.refresh_aspect();
        }

        public void update_program() {
            this.update_program = true;
        }

        /**
         * Fullscreen quad as a triangle fan from bottom-left, counter-clockwise. The v coordinate
         * is 1 at the bottom and 0 at the top, which flips the image vertically.
         */
        protected float[] VERTICES = {-1.0f, -1.0f, 0.0f, 1.0f,
                1.0f, -1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 0.0f,
                -1.0f, 1.0f, 0.0f, 0.0f
        };

        /**
         * Filled by getTransformMatrix on each frame and shared by reference with QuadRenderer.
         */
        private float[] texMatrix = new float[16];

    }
}
