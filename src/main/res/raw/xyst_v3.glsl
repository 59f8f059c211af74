#version 300 es
// Full-screen quad: xyst holds clip x, y and texture s, t.
layout(location = 0) in vec4 xyst;
out vec2 v_st;

void main() {
    v_st = xyst.zw;
    gl_Position = vec4(xyst.xy, 0.0, 1.0);
}
