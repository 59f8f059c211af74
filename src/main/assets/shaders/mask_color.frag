// Skin-colour fallback mask: R = skin likelihood from the CbCr distance to a skin centre,
// G = no iris, B = 1 (no beard protection), A = no body.
uniform sampler2D uTex;
void main() {
    vec3 c = texture(uTex, vUV).rgb;
    float y = luma(c);
    float cb = (c.b - y) * 0.564;
    float cr = (c.r - y) * 0.713;
    float d = length(vec2(cb + 0.07, cr - 0.09)) / 0.09;
    float skin = (1.0 - smoothstep(0.6, 1.3, d)) * smoothstep(0.12, 0.25, y);
    fragColor = vec4(skin, 0.0, 1.0, 0.0);
}
