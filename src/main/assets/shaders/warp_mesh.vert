#version 300 es
// Warp mesh: aPos = destination, aUV = source, both in pixels of a uSize frame.
in vec2 aPos;
in vec2 aUV;
uniform vec2 uSize;
out vec2 vUV;
void main() {
    vUV = aUV / uSize;
    gl_Position = vec4(aPos / uSize * 2.0 - 1.0, 0.0, 1.0);
}
