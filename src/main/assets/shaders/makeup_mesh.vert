#version 300 es
// Makeup mesh: aPos = landmark position in pixels of a uSize frame, aUV = canonical face UV.
in vec2 aPos;
in vec2 aUV;
uniform vec2 uSize;
out vec2 vUV;
out vec2 vFrameUV;
void main() {
    vUV = aUV;
    vFrameUV = aPos / uSize;
    gl_Position = vec4(aPos / uSize * 2.0 - 1.0, 0.0, 1.0);
}
