#version 310 es
// Hole fill from the pyramid: where u_F is empty (alpha 0) the coarse level u_mask fills in.
// Writes the RGBA32F image at image unit 2.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;
uniform highp sampler2D u_F;
uniform highp sampler2D u_mask;
uniform ivec2 image_size;
uniform vec2 texture_step;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, image_size))) return;
    vec2 uv = (vec2(p) + 0.5) * texture_step;
    vec4 c = textureLod(u_F, uv, 0.0);
    if (c.a == 0.0) {
        c = vec4(textureLod(u_mask, uv, 0.0).rgb, 1.0);
    }
    imageStore(u_out, p, c);
}
