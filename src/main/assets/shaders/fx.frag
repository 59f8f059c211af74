// Atmosphere effects. uMode: 1 soul, 2 shake, 3 glitch, 4 big head.
uniform sampler2D uTex;
uniform int uMode;
uniform float uAmount;
uniform float uTime;
void main() {
    vec4 c = texture(uTex, vUV);
    if (uMode == 1) {
        float p = fract(uTime * 1.5);
        vec2 uv = (vUV - 0.5) / (1.0 + p * 0.25) + 0.5;
        c.rgb = mix(c.rgb, texture(uTex, uv).rgb, (1.0 - p) * 0.45 * uAmount);
    } else if (uMode == 2) {
        float p = fract(uTime * 2.0);
        vec2 uv = (vUV - 0.5) / (1.0 + p * 0.1 * uAmount) + 0.5;
        float r = texture(uTex, uv + vec2(0.01 * p * uAmount, 0.0)).r;
        float b = texture(uTex, uv - vec2(0.01 * p * uAmount, 0.0)).b;
        c = vec4(r, texture(uTex, uv).g, b, c.a);
    } else if (uMode == 3) {
        float line = floor(vUV.y * 40.0);
        float jitter = fract(sin(line * 12.9898 + floor(uTime * 12.0) * 78.233) * 43758.5453);
        float off = jitter > 0.85 ? (jitter - 0.85) * 0.4 * uAmount : 0.0;
        c = vec4(texture(uTex, vUV + vec2(off, 0.0)).r, texture(uTex, vUV).g,
                 texture(uTex, vUV - vec2(off, 0.0)).b, c.a);
    } else if (uMode == 4) {
        vec2 center = vec2(0.5, 0.55);
        vec2 dv = vUV - center;
        float r = length(dv);
        float k = 1.0 - 0.35 * uAmount * (1.0 - smoothstep(0.0, 0.35, r));
        c = texture(uTex, center + dv * k);
    }
    fragColor = c;
}
