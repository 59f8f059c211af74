// Full-screen quad: xyst holds clip x, y and texture s, t.
// Video frames are mapped through the SurfaceTexture transform.
#define IS_VIDEO $is_video
attribute vec4 xyst;
uniform mat4 uTexMatrix;
varying vec2 v_st;

void main() {
#if IS_VIDEO
    v_st = (uTexMatrix * vec4(xyst.zw, 0.0, 1.0)).xy;
#else
    v_st = xyst.zw;
#endif
    gl_Position = vec4(xyst.xy, 0.0, 1.0);
}
