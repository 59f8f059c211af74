$Enhanced3DParams
// Mix snippet with subpixel rendering: within uMargin (fraction of the lens period) of a lens
// boundary the SPR-filtered copies are used, elsewhere the plain views; then gamma and levels.
float sprChannel(vec2 sub, float l, float r, float sl, float sr) {
    float ph = subPhase(sub) / pitch;
    float edge = min(abs(ph - 0.5), min(ph, 1.0 - ph));
    bool right = ph >= 0.5;
    if (edge < uMargin) {
        return right ? sr : sl;
    }
    return right ? r : l;
}

vec4 AS_F(vec2 st) {
    vec3 l = viewL(st).rgb;
    vec3 r = viewR(st).rgb;
    vec3 sl = sprL(st).rgb;
    vec3 sr = sprR(st).rgb;
    vec3 c = vec3(sprChannel(SUB_R, l.r, r.r, sl.r, sr.r),
                  sprChannel(SUB_G, l.g, r.g, sl.g, sr.g),
                  sprChannel(SUB_B, l.b, r.b, sl.b, sr.b));
    c = pow(clamp(c, 0.0, 1.0), vec3(gamma_comp));
    return vec4(blk_lv + c * white_lv_sub_blk_lv, 1.0);
}
