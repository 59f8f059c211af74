// Mix snippet, two views by whole pixels: each pixel shows the view its lens phase falls in.
vec4 AS_F(vec2 st) {
    float ph = subPhase(vec2(0.5));
    return vec4(ph < half_pitch ? viewL(st).rgb : viewR(st).rgb, 1.0);
}
