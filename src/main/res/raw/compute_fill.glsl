#version 310 es
// Fills holes (alpha 0) of u_F along the row: the nearest filled texel to the left, else to
// the right, within 32 texels. Writes the RGBA32F image at image unit 2.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_F;
uniform ivec2 image_size;
uniform vec2 texture_step;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, image_size))) return;
    vec2 uv = (vec2(p) + 0.5) * texture_step;
    vec4 c = textureLod(u_F, uv, 0.0);
    for (int i = 1; i <= 32 && c.a == 0.0; i++) {
        vec2 dx = vec2(float(i) * texture_step.x, 0.0);
        vec4 l = textureLod(u_F, uv - dx, 0.0);
        vec4 r = textureLod(u_F, uv + dx, 0.0);
        c = l.a > 0.0 ? l : r;
    }
    imageStore(u_out, p, c);
}
