// Quad whose texture coordinates are shifted sideways by max_offset (in texture units).
attribute vec4 xyst;
uniform float max_offset;
varying vec2 v_st;

void main() {
    v_st = xyst.zw - vec2(max_offset, 0.0);
    gl_Position = vec4(xyst.xy, 0.0, 1.0);
}
