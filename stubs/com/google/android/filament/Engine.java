// Stand-in for Filament's Engine (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; the engine and the objects it creates.
package com.google.android.filament;

public class Engine {
    public enum Backend { DEFAULT, OPENGL, VULKAN, METAL, NOOP }

    private Engine() {
    }

    public static Engine create(Backend backend) {
        throw new IllegalStateException("Filament engine is not available on this host (no GPU)");
    }

    public Renderer createRenderer() { return new Renderer(); }
    public Scene createScene() { return new Scene(); }
    public View createView() { return new View(); }
    public Camera createCamera(int entity) { return new Camera(); }
    public SwapChain createSwapChain(Object surface) { return new SwapChain(); }
    public TransformManager getTransformManager() { return new TransformManager(); }
    public RenderableManager getRenderableManager() { return new RenderableManager(); }
    public void destroySwapChain(SwapChain swapChain) { }
    public void flushAndWait() { }
    public void destroyEntity(int entity) { }
    public void destroyCameraComponent(int entity) { }
    public void destroySkybox(Skybox skybox) { }
    public void destroyView(View view) { }
    public void destroyScene(Scene scene) { }
    public void destroyRenderer(Renderer renderer) { }
    public void destroy() { }
}
