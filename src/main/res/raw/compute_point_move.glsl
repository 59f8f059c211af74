#version 310 es
// Forward warp: each texel of u_F moves sideways by its depth (u_D) times max_offset pixels.
// The background pass (BG_PASS 1) moves the far half (depth < 0.5), the foreground pass the
// near half, so that run second, near texels end on top. Writes the image at image unit 2.
#define BG_PASS $bg
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_F;
uniform highp sampler2D u_D;
uniform ivec2 image_size;
uniform vec2 texture_step;
uniform float max_offset;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, image_size))) return;
    vec2 uv = (vec2(p) + 0.5) * texture_step;
    float depth = textureLod(u_D, uv, 0.0).r;
#if BG_PASS
    if (depth >= 0.5) return;
#else
    if (depth < 0.5) return;
#endif
    ivec2 q = p + ivec2(int(round(depth * max_offset)), 0);
    if (q.x < 0 || q.x >= image_size.x) return;
    imageStore(u_out, q, vec4(textureLod(u_F, uv, 0.0).rgb, 1.0));
}
