#version 300 es
// Full-screen quad for the final mix. The views arrive already upright in their render
// targets, so the texture coordinates pass through for video (IS_VIDEO) and pictures alike.
#define IS_VIDEO $is_video
layout(location = 0) in vec4 xyst;
out vec2 v_st;

void main() {
    v_st = xyst.zw;
    gl_Position = vec4(xyst.xy, 0.0, 1.0);
}
