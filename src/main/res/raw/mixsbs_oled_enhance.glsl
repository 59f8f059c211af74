$Enhanced3DParams
// Mix snippet for OLED panels with gamma and level compensation: each channel takes the view
// its lens phase selects, scaled by the per-channel gain.
uniform vec3 gainRgb;

vec4 AS_F(vec2 st) {
    vec3 l = viewL(st).rgb;
    vec3 r = viewR(st).rgb;
    vec3 w = vec3(step(half_pitch, subPhase(SUB_R)),
                  step(half_pitch, subPhase(SUB_G)),
                  step(half_pitch, subPhase(SUB_B)));
    vec3 c = pow(clamp(mix(l, r, w) * gainRgb, 0.0, 1.0), vec3(gamma_comp));
    return vec4(blk_lv + c * white_lv_sub_blk_lv, 1.0);
}
