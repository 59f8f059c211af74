/*
 * Loads a binary glTF avatar into Filament and renders it onto a Surface supplied from outside,
 * with frames paced by Choreographer. It drives mouth and blink morph targets from either a timed
 * speech timeline or a live microphone level. Public calls post their work through runOnMain, so
 * fields are read and written on the main looper. Filament and the model are built lazily on the
 * first bindSurface. Each vsync, doFrame throttles to fps, renderFrame advances the idle
 * animation, applyVoice computes shape weights and applyMorphs writes them to every renderable
 * that has morph targets.
 */
package com.e3d.e3dplayer.im;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import com.google.android.filament.Box;
import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.LightManager;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.Skybox;
import com.google.android.filament.SwapChain;
import com.google.android.filament.TransformManager;
import com.google.android.filament.View;
import com.google.android.filament.Viewport;
import com.google.android.filament.gltfio.Animator;
import com.google.android.filament.gltfio.AssetLoader;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.android.filament.gltfio.FilamentInstance;
import com.google.android.filament.gltfio.ResourceLoader;
import com.google.android.filament.gltfio.UbershaderProvider;
import com.google.android.filament.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements Choreographer.FrameCallback so it can post itself for the next vsync from
 * scheduleFrame.
 */
final class E3DRealtimeAvatarRenderer implements E3DMobileAvatar, Choreographer.FrameCallback {

    private static final String TAG = "E3DRealtimeAvatar";
    private static final boolean ENABLE_SKELETAL_IDLE = true;

    private final File modelFile;
    private final StateListener stateListener;
    /**
     * Used by runOnMain to post work from other threads onto the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reset by setSpeech and sampled once per frame when microphone mode is off.
     */
    private final E3DVisemeTimeline timeline = new E3DVisemeTimeline();
    /**
     * Holds one entry per renderable with at least one morph target. It is filled once during
     * initialization and cleared on release.
     */
    private final List<MorphBinding> morphBindings = new ArrayList<MorphBinding>();

    private Engine engine;
    private Renderer renderer;
    private Scene scene;
    private View view;
    private Camera camera;
    private Skybox skybox;
    private AssetLoader assetLoader;
    private UbershaderProvider materialProvider;
    private ResourceLoader resourceLoader;
    private FilamentAsset asset;
    private Animator animator;
    private SwapChain swapChain;

    private int cameraEntity;
    private int keyLightEntity;
    private int fillLightEntity;
    private int width;
    private int height;
    /**
     * Clamped to at least 12 in bindSurface and doFrame, so the frame interval never exceeds 1/12
     * s.
     */
    private int fps = 24;
    /**
     * A value of -1 means the model has no animation, and renderFrame then skips applyAnimation.
     */
    private int animationIndex = -1;
    private float animationDuration = 1f;
    private String animationName = "none";

    /**
     * Zero means the next rendered frame becomes time zero. It is reset on every surface bind, so
     * animation and blink time restart.
     */
    private long firstFrameNanos;
    private long lastRenderedNanos;
    /**
     * Prevents posting the frame callback twice before it runs.
     */
    private boolean frameScheduled;
    /**
     * Ensures onReady fires only on the first successful bind, even if the surface is later
     * recreated.
     */
    private boolean readyNotified;
    /**
     * Set once by release. After that, bindSurface and scheduleFrame do nothing and the object
     * cannot be reinitialized.
     */
    private boolean released;

    private AudioClock audioClock;
    private MicrophoneLevel microphoneLevel;
    private VoiceListener voiceListener;
    private boolean microphoneMode;
    private boolean speaking;
    private boolean paused;
    /**
     * Kept in the range [-180, 180) by rotateCameraBy.
     */
    private float avatarYawDegrees;
    /**
     * Holds the root's transform as loaded. Yaw is composed onto this copy each time, so repeated
     * rotations replace each other instead of stacking.
     */
    private float[] avatarRootTransform;
    private long lastVoiceTraceMs;

    E3DRealtimeAvatarRenderer(File modelFile, StateListener stateListener) {
        this.modelFile = modelFile;
        this.stateListener = stateListener;
    }

    @Override
    public void setSpeech(String text, long startedAtMs, AudioClock clock) {
        runOnMain(() -> {
            // Notifies the outgoing listener that speech stopped before that listener is dropped.
            updateSpeaking(false);
            microphoneMode = false;
            microphoneLevel = null;
            voiceListener = null;
            audioClock = clock;
            timeline.reset(text, startedAtMs);
            updateSpeaking(false);
        });
    }

    @Override
    public void setMicrophone(MicrophoneLevel microphone, VoiceListener listener) {
        runOnMain(() -> {
            audioClock = null;
            microphoneLevel = microphone;
            voiceListener = listener;
            // The new listener is installed before updateSpeaking(false), so this listener, not
            // the previous one, hears the transition if speaking was true.
            microphoneMode = true;
            updateSpeaking(false);
        });
    }

    @Override
    public void clearVoice() {
        runOnMain(() -> {
            updateSpeaking(false);
            audioClock = null;
            microphoneLevel = null;
            microphoneMode = false;
            voiceListener = null;
            // Zeroes the morph weights immediately, without waiting for the next rendered frame.
            clearMorphs();
            updateSpeaking(false);
        });
    }

    @Override
    public void setPaused(boolean paused) {
        runOnMain(() -> {
            this.paused = paused;
            if (paused) {
                // Mouth and blink morphs go to zero. renderFrame also freezes the clip while
                // paused.
                clearMorphs();
                updateSpeaking(false);
            }
        });
    }

    @Override
    public void rotateCameraBy(float degrees) {
        runOnMain(() -> {
            avatarYawDegrees += degrees;
            // A single wrap is applied: for example, 170 + 30 = 200 becomes -160.
            if (avatarYawDegrees >= 180f) avatarYawDegrees -= 360f;
            if (avatarYawDegrees < -180f) avatarYawDegrees += 360f;
            // Before Filament is initialized this returns early, and the stored yaw is applied
            // once the model loads.
            applyAvatarYaw();
        });
    }

    @Override
    public void onSurfaceAvailable(Surface surface, int width, int height, int fps) {
        runOnMain(() -> bindSurface(surface, width, height, fps));
    }

    @Override
    public void onSurfaceDestroyed() {
        runOnMain(this::destroySwapChain);
    }

    private void bindSurface(Surface surface, int width, int height, int fps) {
        if (released) return;
        try {
            // Initialization happens on the first bind, so the model file is parsed only when a
            // surface first appears.
            if (engine == null) initializeFilament();
            if (engine == null || view == null) return;
            // The previous swap chain is destroyed first, which also cancels any pending frame
            // callback tied to it.
            destroySwapChain();
            this.width = width;
            this.height = height;
            this.fps = Math.max(12, fps);
            swapChain = engine.createSwapChain(surface);
            view.setViewport(new Viewport(0, 0, width, height));
            updateCamera();
            // Clearing both timestamps makes the next doFrame render immediately and restarts
            // animation time.
            firstFrameNanos = 0L;
            lastRenderedNanos = 0L;
            scheduleFrame();
            if (!readyNotified) {
                readyNotified = true;
                stateListener.onReady();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to bind render surface", t);
            release();
            stateListener.onError(t);
        }
    }

    private void initializeFilament() throws Exception {
        // Loads the Filament native libraries and must run before Engine.create.
        Utils.init();
        engine = Engine.create(Engine.Backend.OPENGL);
        renderer = engine.createRenderer();
        scene = engine.createScene();
        view = engine.createView();
        EntityManager entityManager = EntityManager.get();
        cameraEntity = entityManager.create();
        camera = engine.createCamera(cameraEntity);

        view.setScene(scene);
        view.setCamera(camera);
        view.setPostProcessingEnabled(true);
        view.setAntiAliasing(View.AntiAliasing.FXAA);
        view.setShadowingEnabled(false);
        view.setFrustumCullingEnabled(false);
        // Sets aperture f/11, shutter 0.01 s and ISO 100.
        camera.setExposure(11f, 0.01f, 100f);

        Renderer.ClearOptions clear = new Renderer.ClearOptions();
        clear.clear = true;
        // Uses the same color as the skybox.
        clear.clearColor = new double[] {0.025d, 0.035d, 0.055d, 1.0d};
        renderer.setClearOptions(clear);

        skybox = new Skybox.Builder().color(0.025f, 0.035f, 0.055f, 1.0f).build(engine);
        scene.setSkybox(skybox);

        keyLightEntity = entityManager.create();
        new LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .direction(-1f, -0.10f, -0.15f)
            .color(1f, 0.97f, 0.94f)
            .intensity(88_000f)
            .castShadows(false)
            .build(engine, keyLightEntity);
        scene.addEntity(keyLightEntity);

        fillLightEntity = entityManager.create();
        new LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .direction(-1f, 0.06f, 0.28f)
            .color(0.90f, 0.95f, 1.0f)
            .intensity(58_000f)
            .castShadows(false)
            .build(engine, fillLightEntity);
        scene.addEntity(fillLightEntity);

        materialProvider = new UbershaderProvider(engine);
        assetLoader = new AssetLoader(engine, materialProvider, entityManager);

        FilamentAsset loadedAsset;
        try (FileInputStream input = new FileInputStream(modelFile);
             FileChannel channel = input.getChannel()) {
            // Maps the whole file read-only. A Java mapping stays valid after its channel is
            // closed, and the asset is created before the try block ends.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            loadedAsset = assetLoader.createAsset(buffer);
        }
        if (loadedAsset == null) throw new IllegalArgumentException("GLB model cannot be parsed");
        resourceLoader = new ResourceLoader(engine, true);
        resourceLoader.loadResources(loadedAsset);
        // Source data is freed only after loadResources has uploaded the buffers and textures it
        // needs.
        loadedAsset.releaseSourceData();
        scene.addEntities(loadedAsset.getEntities());
        asset = loadedAsset;
        TransformManager tm = engine.getTransformManager();
        // A value of 0 means the root has no transform component, and in that case no yaw can be
        // applied.
        int rootEntity = tm.getInstance(asset.getRoot());
        if (rootEntity != 0) {
            avatarRootTransform = tm.getTransform(rootEntity, new float[16]);
            applyAvatarYaw();
        }
        // The animator must exist before selectIdleAnimation runs. On a first bind, updateCamera
        // returns early here because width and height are set only after initialization.
        FilamentInstance instance = asset.getInstance();
        animator = instance == null ? null : instance.getAnimator();
        selectIdleAnimation();
        collectMorphBindings();
        updateCamera();

        Box bounds = asset.getBoundingBox();
        float[] center = bounds.getCenter();
        float[] extent = bounds.getHalfExtent();
        Log.i(TAG, "Loaded " + modelFile.getName()
            + ", animation=" + animationName + " (" + animationDuration + "s)"
            + ", morph meshes=" + morphBindings.size()
            + ", entities=" + asset.getEntities().length
            + ", renderables=" + asset.getRenderableEntities().length
            + ", boundsCenter=" + Arrays.toString(center)
            + ", boundsExtent=" + Arrays.toString(extent));
    }

    /**
     * Takes the first clip as a fallback, then switches to the first clip whose name contains
     * "idle" (any case) and stops. For example, with clips [Walk, Idle_A, idle_B], i=0 picks Walk
     * and i=1 picks Idle_A and returns. Unnamed clips are labelled "#i".
     */
    private void selectIdleAnimation() {
        if (animator == null) return;
        for (int i = 0; i < animator.getAnimationCount(); i++) {
            String name = animator.getAnimationName(i);
            if (animationIndex < 0 || name != null && name.toLowerCase().contains("idle")) {
                animationIndex = i;
                // Floored at 0.1 s, so the modulo in renderFrame never divides by zero.
                animationDuration = Math.max(0.1f, animator.getAnimationDuration(i));
                animationName = name == null ? "#" + i : name;
            }
            if (name != null && name.toLowerCase().contains("idle")) return;
        }
    }

    private void collectMorphBindings() {
        if (asset == null || engine == null) return;
        RenderableManager rm = engine.getRenderableManager();
        for (int entity : asset.getRenderableEntities()) {
            int instance = rm.getInstance(entity);
            // Skips entities without a renderable component and those with no morph targets.
            if (instance == 0) continue;
            int count = rm.getMorphTargetCount(instance);
            if (count <= 0) continue;
            String[] names = asset.getMorphTargetNames(entity);
            // With no names, none of the entity's targets matches a shape or blink name, so
            // applyMorphs always writes zeros for it.
            if (names == null) names = new String[0];
            morphBindings.add(new MorphBinding(instance, names, count));
        }
    }

    /**
     * Frames the model from the +X side looking along -X at a point 31% of the model height above
     * the box center. For example, half extents (0.3, 0.9, 0.2), center y 0.9 and a 9:16 surface
     * give target y 1.458 and a distance of 0.9×1.55 = 1.395. The far plane is then max(20, 11.16)
     * = 20.
     */
    private void updateCamera() {
        if (asset == null || camera == null || width <= 0 || height <= 0) return;
        Box box = asset.getBoundingBox();
        float[] c = box.getCenter();
        float[] e = box.getHalfExtent();
        // The 0.2 floor keeps the look target sensible for nearly flat models.
        float modelHeight = Math.max(0.2f, e[1] * 2f);
        float target = c[1] + modelHeight * 0.31f;
        float span = Math.max(e[0], Math.max(e[1], e[2]));
        double aspect = (double) width / (double) height;
        // Portrait surfaces (aspect below 0.8) use a closer multiplier than wider ones, and the
        // distance never drops below 0.8.
        double distance = Math.max(0.8d, span * (aspect < 0.8d ? 1.55d : 2.05d));
        camera.setProjection(35d, aspect, 0.05d, Math.max(20d, distance * 8d), Camera.Fov.VERTICAL);
        camera.lookAt(c[0] + distance, target, c[2], c[0], target, c[2], 0d, 1d, 0d);
    }

    private void applyAvatarYaw() {
        if (engine == null || asset == null || avatarRootTransform == null) return;
        TransformManager transformManager = engine.getTransformManager();
        int rootEntity = transformManager.getInstance(asset.getRoot());
        if (rootEntity == 0) return;
        float radians = (float) Math.toRadians(avatarYawDegrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // A column-major rotation about +Y. It is right-multiplied, so it turns the model in its
        // own root space before the original root transform is applied.
        float[] rotation = new float[] {
            cos, 0f, -sin, 0f,
            0f, 1f, 0f, 0f,
            sin, 0f, cos, 0f,
            0f, 0f, 0f, 1f
        };
        transformManager.setTransform(rootEntity, multiply4x4(avatarRootTransform, rotation));
    }

    /**
     * Multiplies column-major 4×4 matrices (element row r, column c is at c*4+r) and returns left
     * × right in a new array.
     */
    private static float[] multiply4x4(float[] left, float[] right) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float value = 0f;
                for (int i = 0; i < 4; i++) {
                    value += left[i * 4 + row] * right[column * 4 + i];
                }
                result[column * 4 + row] = value;
            }
        }
        return result;
    }

    private void scheduleFrame() {
        // Does nothing without a swap chain, so frames stop between surface destroy and the next
        // bind.
        if (released || frameScheduled || swapChain == null) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The flag is cleared first so the scheduleFrame call at the end can post again.
        frameScheduled = false;
        if (released || swapChain == null) return;
        long frameInterval = 1_000_000_000L / Math.max(12, fps);
        // The callback fires every vsync but renders only once the interval has elapsed. At 24 fps
        // (41.67 ms) on a 60 Hz display, the first frame renders, then the 16.7 and 33.3 ms frames
        // are skipped and the 50 ms frame renders, giving about 20 fps.
        if (lastRenderedNanos == 0L || frameTimeNanos - lastRenderedNanos >= frameInterval) {
            renderFrame(frameTimeNanos);
            lastRenderedNanos = frameTimeNanos;
        }
        scheduleFrame();
    }

    private void renderFrame(long frameTimeNanos) {
        Engine currentEngine = engine;
        Renderer currentRenderer = renderer;
        View currentView = view;
        SwapChain currentSwapChain = swapChain;
        // Local copies guard against a release that has nulled the fields.
        if (currentEngine == null || currentRenderer == null
            || currentView == null || currentSwapChain == null) return;
        if (firstFrameNanos == 0L) firstFrameNanos = frameTimeNanos;
        float seconds = (frameTimeNanos - firstFrameNanos) / 1_000_000_000f;
        if (animator != null) {
            if (!paused && animationIndex >= 0) {
                // Loops the clip by taking elapsed time modulo its duration.
                animator.applyAnimation(animationIndex, seconds % animationDuration);
            }
            // Bone matrices are refreshed even while paused, so skinning keeps using the last
            // applied pose.
            animator.updateBoneMatrices();
        }
        // Morph weights must be set before beginFrame so this frame shows them.
        applyVoice(seconds);
        // beginFrame may return false to skip a frame, for example when the GPU is behind. In that
        // case nothing is rendered, but animation time still advances.
        if (currentRenderer.beginFrame(currentSwapChain, frameTimeNanos)) {
            currentRenderer.render(currentView);
            currentRenderer.endFrame();
        }
    }

    private void applyVoice(float seconds) {
        if (paused) {
            // Paused: drop all voice morph targets.
            clearMorphs();
            return;
        }
        // Indexed the same way as E3DVisemeTimeline.SHAPES.
        float[] weights = new float[E3DVisemeTimeline.SHAPES.length];
        boolean hasSpeech;
        if (microphoneMode) {
            hasSpeech = microphoneLevel != null && microphoneLevel.isRunning();
            if (hasSpeech) {
                float raw = Math.max(0f, microphoneLevel.level());
                // Levels above 1 are treated as percentages.
                float level = Math.max(0f, Math.min(1f, ((raw > 1f ? raw / 100f : raw) - 0.045f) / 0.28f));
                // Levels at or below 0.035 count as silence, leaving every weight zero and
                // reporting no speech.
                if (level > 0.035f) {
                    weights[0] = level * 0.06f;
                    weights[1] = level * 0.29f;
                } else {
                    hasSpeech = false;
                }
            }
            applyMorphs(weights, blinkWeight(seconds));
        } else {
            hasSpeech = audioClock != null && audioClock.isRunning();
            if (hasSpeech) {
                E3DVisemeTimeline.Sample sample = timeline.sample(audioClock.positionMs(), true, audioClock.openness());
                // Only the first SHAPES.length weights of the sample are copied.
                System.arraycopy(sample.weights, 0, weights, 0, weights.length);
                // The sample's own speaking flag decides voice activity, not just whether the
                // clock is running.
                hasSpeech = sample.speaking;
            }
            applyMorphs(weights, blinkWeight(seconds));
        }
        updateSpeaking(hasSpeech);
        traceVoice(weights, hasSpeech);
    }

    /**
     * Every target weight is zeroed first, so a target missing from this frame's shapes never
     * keeps an old value. Each name is then matched case-insensitively to SHAPES, and the
     * eye-blink names take the blink weight instead. Targets with no name stay at zero, and
     * setMorphWeights writes the whole array from offset 0.
     */
    private void applyMorphs(float[] shapes, float blink) {
        if (engine == null) return;
        RenderableManager manager = engine.getRenderableManager();
        for (MorphBinding binding : morphBindings) {
            for (int i = 0; i < binding.weights.length; i++) binding.weights[i] = 0f;
            int max = Math.min(binding.names.length, binding.weights.length);
            for (int i = 0; i < max; i++) {
                String name = binding.names[i];
                if (name == null) continue;
                for (int s = 0; s < E3DVisemeTimeline.SHAPES.length; s++) {
                    if (E3DVisemeTimeline.SHAPES[s].equalsIgnoreCase(name)) {
                        binding.weights[i] = shapes[s];
                        break;
                    }
                }
                if ("eyeBlinkLeft".equalsIgnoreCase(name) || "eyeBlinkRight".equalsIgnoreCase(name)) {
                    binding.weights[i] = blink;
                }
            }
            manager.setMorphWeights(binding.instance, binding.weights, 0);
        }
    }

    private void clearMorphs() {
        applyMorphs(new float[E3DVisemeTimeline.SHAPES.length], 0f);
    }

    private void traceVoice(float[] weights, boolean speaking) {
    }

    /**
     * Fires the listener only on a change of state, so repeated calls with the same value are
     * silent.
     */
    private void updateSpeaking(boolean value) {
        if (speaking == value) return;
        speaking = value;
        VoiceListener listener = voiceListener;
        if (listener != null) listener.onVoiceActivityChanged(value);
    }

    /**
     * Blinks once every 4.35 s during a 0.23 s window starting at 3.93 s, with a triangular weight
     * that peaks at 0.85. For example, a cycle of 4.045 gives p = 0.5, and (1 − 0.5) × 1.7 = 0.85.
     */
    private static float blinkWeight(float seconds) {
        float cycle = seconds % 4.35f;
        if (cycle < 3.93f || cycle > 4.16f) return 0f;
        float p = (cycle - 3.93f) / 0.23f;
        return p < 0.5f ? p * 1.7f : (1f - p) * 1.7f;
    }

    private void destroySwapChain() {
        frameScheduled = false;
        // Removes any pending callback so doFrame cannot run against a destroyed swap chain.
        Choreographer.getInstance().removeFrameCallback(this);
        Engine currentEngine = engine;
        SwapChain currentSwapChain = swapChain;
        swapChain = null;
        if (currentEngine != null && currentSwapChain != null) {
            currentEngine.destroySwapChain(currentSwapChain);
            // Blocks until the engine has finished its queued work, so the caller can release the
            // Surface afterwards.
            currentEngine.flushAndWait();
        }
    }

    /**
     * Tears down in dependency order: swap chain, scene entities, asset, loaders and material
     * provider, then light and camera components before their entities, then skybox, view, scene
     * and renderer, with the engine last. The released flag makes repeat calls do nothing.
     */
    @Override
    public void release() {
        runOnMain(() -> {
            if (released) return;
            released = true;
            destroySwapChain();
            Engine currentEngine = engine;
            // If no surface was ever bound, no Filament objects exist. The renderer still becomes
            // permanently released.
            if (currentEngine == null) return;
            Scene currentScene = scene;
            if (currentScene != null && asset != null) currentScene.removeEntities(asset.getEntities());
            if (assetLoader != null && asset != null) assetLoader.destroyAsset(asset);
            if (resourceLoader != null) resourceLoader.destroy();
            if (assetLoader != null) assetLoader.destroy();
            if (materialProvider != null) materialProvider.destroy();
            if (currentScene != null) {
                if (keyLightEntity != 0) {
                    currentScene.removeEntity(keyLightEntity);
                }
                if (fillLightEntity != 0) {
                    currentScene.removeEntity(fillLightEntity);
                }
            }
            if (keyLightEntity != 0) {
                currentEngine.destroyEntity(keyLightEntity);
            }
            if (fillLightEntity != 0) {
                currentEngine.destroyEntity(fillLightEntity);
            }
            if (keyLightEntity != 0) {
                EntityManager.get().destroy(keyLightEntity);
            }
            if (fillLightEntity != 0) {
                EntityManager.get().destroy(fillLightEntity);
            }
            if (cameraEntity != 0) {
                currentEngine.destroyCameraComponent(cameraEntity);
                EntityManager.get().destroy(cameraEntity);
            }
            if (skybox != null) currentEngine.destroySkybox(skybox);
            if (view != null) currentEngine.destroyView(view);
            if (currentScene != null) currentEngine.destroyScene(currentScene);
            if (renderer != null) currentEngine.destroyRenderer(renderer);
            currentEngine.destroy();
            morphBindings.clear();
            engine = null;
            renderer = null;
            scene = null;
            view = null;
            camera = null;
            asset = null;
            animator = null;
            avatarRootTransform = null;
        });
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs synchronously. From any other thread it is posted,
        // and queued actions keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * Pairs a renderable instance with its target names and a reusable weight array sized to its
     * morph target count.
     */
    private static final class MorphBinding {
        final int instance;
        final String[] names;
        final float[] weights;

        MorphBinding(int instance, String[] names, int targetCount) {
            this.instance = instance;
            this.names = names;
            this.weights = new float[targetCount];
        }
    }
}
