// Blemish removal: a pixel darker than its surroundings beyond the measured band is filled
// from the blurred frame, on skin only.
uniform sampler2D uTex;
uniform sampler2D uOv;
uniform sampler2D uOvBlur;
uniform sampler2D uFillBlur;
uniform sampler2D uMask;
uniform vec2 uMaskShift;
uniform vec4 uMaskSim;
uniform float uLo;
uniform float uHi;
uniform float uStrength;
void main() {
    vec4 c = texture(uTex, vUV);
    float g = clamp(0.5 + (texture(uOvBlur, vUV).r - texture(uOv, vUV).r) * 4.0, 0.0, 1.0);
    float band = max(uHi - uLo, 0.02);
    float spot = smoothstep(uHi, min(1.0, uHi + 2.0 * band), g);
    vec4 m = mapSample(uMask, mapUV(vUV, uMaskShift, uMaskSim));
    float w = spot * m.r * m.b * uStrength;
    fragColor = vec4(mix(c.rgb, texture(uFillBlur, vUV).rgb, w), c.a);
}
