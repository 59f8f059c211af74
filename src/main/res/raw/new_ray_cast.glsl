#version 310 es
// New view by ray casting the depth map: for each output texel, march from the nearest depth
// (t = 1) to the farthest (t = 0) and take the first surface of u_D that the shifted ray meets,
// refined by bisection. A texel of depth t moves by view_offset * (t - depth_scale), so depth
// depth_scale stays in place. Writes the RGBA32F image at image unit 2.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_F;
uniform highp sampler2D u_D;
uniform ivec2 image_size;
uniform vec2 inv_image_size;
uniform vec2 view_offset;
uniform float depth_scale;
uniform float depth_gamma;
uniform int march_steps;
uniform int refine_steps;

float depthAt(vec2 uv) {
    return pow(clamp(textureLod(u_D, uv, 0.0).r, 0.0, 1.0), depth_gamma);
}

vec2 source(vec2 uv, float t) {
    return uv - view_offset * (t - depth_scale);
}

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, image_size))) return;
    vec2 uv = (vec2(p) + 0.5) * inv_image_size;
    int steps = max(march_steps, 1);
    float dt = 1.0 / float(steps);
    float hit = 0.0;
    for (int i = 0; i <= steps; i++) {
        float t = 1.0 - float(i) * dt;
        if (depthAt(source(uv, t)) >= t) {
            hit = t;
            break;
        }
    }
    float lo = hit;
    float hi = min(hit + dt, 1.0);
    for (int i = 0; i < refine_steps; i++) {
        float mid = 0.5 * (lo + hi);
        if (depthAt(source(uv, mid)) >= mid) lo = mid; else hi = mid;
    }
    imageStore(u_out, p, vec4(textureLod(u_F, source(uv, lo), 0.0).rgb, 1.0));
}
