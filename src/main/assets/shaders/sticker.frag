#version 300 es
// Sticker texel (Android uploads bitmaps premultiplied), scaled by the layer alpha.
precision highp float;
in vec2 vUV;
uniform sampler2D uTex;
uniform float uAlpha;
out vec4 fragColor;
void main() {
    vec4 c = texture(uTex, vUV);
    float a = c.a * uAlpha;
    fragColor = vec4(c.rgb * uAlpha, a);
}
