// Unsharp mask, held back on smooth skin and below the noise floor.
uniform sampler2D uTex;
uniform sampler2D uStats;
uniform sampler2D uMask;
uniform vec2 uTexel;
uniform vec2 uMaskShift;
uniform vec4 uMaskSim;
uniform float uAmount;
uniform float uBaseSigma;
uniform float uSkinScale;
uniform float uSkinGain;
uniform float uNoiseVar;
void main() {
    vec4 c = texture(uTex, vUV);
    if (uAmount <= 0.0) { fragColor = c; return; }
    vec2 d = uTexel * uBaseSigma;
    vec3 blur = (texture(uTex, vUV + vec2(d.x, 0.0)).rgb + texture(uTex, vUV - vec2(d.x, 0.0)).rgb
               + texture(uTex, vUV + vec2(0.0, d.y)).rgb + texture(uTex, vUV - vec2(0.0, d.y)).rgb) * 0.25;
    vec3 hp = c.rgb - blur;
    float e = dot(hp, hp) / 3.0;
    float gate = e / (e + uNoiseVar);
    float skin = mapSample(uMask, mapUV(vUV, uMaskShift, uMaskSim)).r;
    float k = uAmount * mix(1.0, uSkinScale * (1.0 + uSkinGain), skin) * gate;
    fragColor = vec4(clamp(c.rgb + hp * k * 1.5, 0.0, 1.0), c.a);
}
