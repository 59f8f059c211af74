#version 310 es
// 3x3 median (median of the row medians) of the right view u_right; where the right view is
// empty (alpha 0) the left view u_left shows through. u_D is the depth of the pair.
// Writes the RGBA32F image at image unit 2.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_left;
uniform highp sampler2D u_right;
uniform highp sampler2D u_D;
uniform ivec2 image_size;
uniform vec2 texture_step;

vec4 med3(vec4 a, vec4 b, vec4 c) {
    return max(min(a, b), min(max(a, b), c));
}

vec4 rowMedian(vec2 uv) {
    vec2 dx = vec2(texture_step.x, 0.0);
    return med3(textureLod(u_right, uv - dx, 0.0), textureLod(u_right, uv, 0.0), textureLod(u_right, uv + dx, 0.0));
}

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, image_size))) return;
    vec2 uv = (vec2(p) + 0.5) * texture_step;
    vec2 dy = vec2(0.0, texture_step.y);
    vec4 c = med3(rowMedian(uv - dy), rowMedian(uv), rowMedian(uv + dy));
    if (c.a == 0.0) {
        c = textureLod(u_left, uv, 0.0);
    }
    imageStore(u_out, p, c);
}
