#version 300 es
// Fullscreen quad: location 0 = position (-1..1), location 1 = texture coordinate.
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aUV;
out vec2 vUV;
void main() {
    vUV = aUV;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
