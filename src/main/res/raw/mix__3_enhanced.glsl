$Enhanced3DParams
$AS_Ph
// Mix snippet, two views by subpixels, with crosstalk, gamma and level compensation.
vec4 AS_F(vec2 st) {
    vec3 l = viewL(st).rgb;
    vec3 r = viewR(st).rgb;
    vec3 w = vec3(AS_Ph(SUB_R), AS_Ph(SUB_G), AS_Ph(SUB_B));
    vec3 c = mix(l, r, w);
    // Own view minus the other: a positive difference is pushed up, a negative one down.
    vec3 d = mix(l - r, r - l, w);
    c += max(d, 0.0) * vec3(r_comp_p, g_comp_p, b_comp_p) + min(d, 0.0) * vec3(r_comp_n, g_comp_n, b_comp_n);
    c = pow(clamp(c, 0.0, 1.0), vec3(gamma_comp));
    return vec4(blk_lv + c * white_lv_sub_blk_lv, 1.0);
}
