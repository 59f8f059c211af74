// Statistics probe. R = local standard deviation x uVarScale, G = blemish measure,
// B = skin flag, A = noise response (Immerkaer kernel) of the source.
uniform sampler2D uStats;
uniform sampler2D uOv;
uniform sampler2D uOvBlur;
uniform sampler2D uMask;
uniform sampler2D uSrc;
uniform vec2 uSrcSize;
uniform float uVarScale;
void main() {
    vec4 s = texture(uStats, vUV);
    float sd = sqrt(max(s.g - s.r * s.r, 0.0));
    float g = clamp(0.5 + (texture(uOvBlur, vUV).r - texture(uOv, vUV).r) * 4.0, 0.0, 1.0);
    float skin = texture(uMask, vUV).r > 0.5 ? 1.0 : 0.0;
    vec2 t = 1.0 / uSrcSize;
    float n = 0.0;
    n += luma(texture(uSrc, vUV + vec2(-t.x, -t.y)).rgb) - 2.0 * luma(texture(uSrc, vUV + vec2(0.0, -t.y)).rgb)
       + luma(texture(uSrc, vUV + vec2(t.x, -t.y)).rgb);
    n += -2.0 * luma(texture(uSrc, vUV + vec2(-t.x, 0.0)).rgb) + 4.0 * luma(texture(uSrc, vUV).rgb)
       - 2.0 * luma(texture(uSrc, vUV + vec2(t.x, 0.0)).rgb);
    n += luma(texture(uSrc, vUV + vec2(-t.x, t.y)).rgb) - 2.0 * luma(texture(uSrc, vUV + vec2(0.0, t.y)).rgb)
       + luma(texture(uSrc, vUV + vec2(t.x, t.y)).rgb);
    fragColor = vec4(clamp(sd * uVarScale, 0.0, 1.0), g, skin, clamp(abs(n), 0.0, 1.0));
}
