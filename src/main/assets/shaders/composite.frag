// Smoothing (guided filter on luma), detail restore, region retouch and the two grading LUTs.
uniform sampler2D uBlemish;
uniform sampler2D uStats;
uniform sampler2D uMask;
uniform sampler2D uRegions;
uniform sampler3D uLutBase;
uniform sampler3D uLutSkin;
uniform vec2 uMaskShift;
uniform vec4 uMaskSim;
uniform vec4 uRegionsSim;
uniform vec2 uTexel;
uniform float uDetailRadius;
uniform float uSmoothAmount;
uniform float uTheta;
uniform float uDetail;
uniform float uDarkCircle;
uniform float uNasolabial;
uniform float uTeeth;
uniform float uEyeBright;
uniform float uClarity;
uniform float uGradeAmount;

vec3 lut(sampler3D t, vec3 c) {
    return texture(t, c * (31.0 / 32.0) + 0.5 / 32.0).rgb;
}

void main() {
    vec4 src = texture(uBlemish, vUV);
    vec3 c = src.rgb;
    vec4 m = mapSample(uMask, mapUV(vUV, uMaskShift, uMaskSim));
    vec4 r = mapSample(uRegions, mapUV(vUV, uMaskShift, uRegionsSim));
    float skin = m.r * m.b;

    // Smoothing.
    vec4 s = texture(uStats, vUV);
    float mean = s.r;
    float v = max(s.g - mean * mean, 0.0);
    float a = v / (v + uTheta);
    float l = luma(c);
    float sl = a * l + (1.0 - a) * mean;
    vec3 smoothed = c + (sl - l);

    // Detail: high-pass of the input at the detail radius, partly given back.
    vec2 d = uTexel * uDetailRadius;
    vec3 around = (texture(uBlemish, vUV + vec2(d.x, 0.0)).rgb + texture(uBlemish, vUV - vec2(d.x, 0.0)).rgb
                 + texture(uBlemish, vUV + vec2(0.0, d.y)).rgb + texture(uBlemish, vUV - vec2(0.0, d.y)).rgb) * 0.25;
    vec3 detail = c - around;
    smoothed += detail * uDetail * 0.5;
    c = mix(c, smoothed, clamp(uSmoothAmount * skin, 0.0, 1.0));

    // Regions: R under-eye, G nasolabial, B teeth, A sclera.
    float lift = r.r * uDarkCircle * 0.12 + r.g * uNasolabial * 0.08;
    c += lift * (1.0 - luma(c));
    vec3 whiteTeeth = mix(c, vec3(luma(c)) * 1.08, 0.6);
    c = mix(c, whiteTeeth, r.b * uTeeth);
    c = mix(c, c * 1.12 + 0.03, r.a * uEyeBright);

    // Clarity: local contrast from the same high-pass, everywhere.
    c += detail * uClarity * 0.8;
    c = clamp(c, 0.0, 1.0);

    // Grading: base LUT everywhere, skin LUT on skin.
    if (uGradeAmount > 0.0) {
        vec3 g = mix(lut(uLutBase, c), lut(uLutSkin, c), clamp(m.r, 0.0, 1.0));
        c = mix(c, g, uGradeAmount);
    }
    fragColor = vec4(c, src.a);
}
