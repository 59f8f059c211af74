#version 300 es
// One makeup track: the template's alpha says where, uColor what colour (alpha 0 = the
// template's own colour). Lipstick moves the lip chroma toward uLipShift and adds gloss;
// contour darkens by multiplying.
precision highp float;
in vec2 vUV;
in vec2 vFrameUV;
uniform sampler2D uSrc;
uniform sampler2D uTemplate;
uniform vec4 uColor;
uniform float uAmount;
uniform int uLip;
uniform vec2 uLipShift;
uniform float uGloss;
uniform int uMultiply;
out vec4 fragColor;
void main() {
    vec4 src = texture(uSrc, vFrameUV);
    vec4 t = texture(uTemplate, vUV);
    float a = t.a * uAmount;
    vec3 col = uColor.a > 0.0 ? uColor.rgb : t.rgb / max(t.a, 0.001);
    vec3 outc;
    if (uLip == 1) {
        float y = dot(src.rgb, vec3(0.299, 0.587, 0.114));
        vec2 cc = uColor.a > 0.0 ? uLipShift : vec2((col.b - y) * 0.564, (col.r - y) * 0.713);
        vec3 tinted = vec3(y + 1.403 * cc.y, y - 0.344 * cc.x - 0.714 * cc.y, y + 1.773 * cc.x);
        tinted += vec3(pow(clamp(y, 0.0, 1.0), 6.0) * uGloss);
        outc = mix(src.rgb, clamp(tinted, 0.0, 1.0), a);
    } else if (uMultiply == 1) {
        outc = mix(src.rgb, src.rgb * col, a);
    } else {
        outc = mix(src.rgb, src.rgb * 0.4 + col * 0.6, a);
    }
    fragColor = vec4(outc, src.a);
}
