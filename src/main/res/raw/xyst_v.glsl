// Full-screen quad: xyst holds clip x, y and texture s, t.
attribute vec4 xyst;
varying vec2 v_st;

void main() {
    v_st = xyst.zw;
    gl_Position = vec4(xyst.xy, 0.0, 1.0);
}
