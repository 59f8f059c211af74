#version 300 es
// Coloured quad: position at location 0, RGBA at location 1.
layout(location = 0) in vec2 xy;
layout(location = 1) in vec4 color;
out vec4 v_color;

void main() {
    v_color = color;
    gl_Position = vec4(xy, 0.0, 1.0);
}
