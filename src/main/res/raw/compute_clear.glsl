#version 310 es
// Clears the RGBA32F image at image unit 2 to transparent black.
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba32f, binding = 2) writeonly uniform highp image2D u_out;

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, imageSize(u_out)))) return;
    imageStore(u_out, p, vec4(0.0));
}
