#version 310 es
// Temporal depth smoothing: the new depth u_d1 blended with the previous result u_d2,
// alpha being the weight of the previous one. Writes the RGBA32F image at image unit 0.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 0) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_d1;
uniform highp sampler2D u_d2;
uniform ivec2 outputSize;
uniform vec2 u_invSize;
uniform float alpha;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, outputSize))) return;
    vec2 uv = (vec2(p) + 0.5) * u_invSize;
    vec4 d = mix(textureLod(u_d1, uv, 0.0), textureLod(u_d2, uv, 0.0), alpha);
    imageStore(u_out, p, d);
}
