#version 310 es
$ext
// Binary threshold of the red channel; INVERSE swaps black and white.
// The sampler and the threshold sit at fixed uniform locations 0 and 1.
precision mediump float;
#define INVERSE $inv
layout(location = 0) uniform sampler2D u_F;
layout(location = 1) uniform float threshold;
in vec2 v_st;
out vec4 fragColor;

void main() {
    float v = step(threshold, texture(u_F, v_st).r);
#if INVERSE
    v = 1.0 - v;
#endif
    fragColor = vec4(vec3(v), 1.0);
}
