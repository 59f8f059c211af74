$AS_Ph
// Mix snippet, two views by subpixels: each channel takes the view its own phase selects.
vec4 AS_F(vec2 st) {
    vec3 l = viewL(st).rgb;
    vec3 r = viewR(st).rgb;
    vec3 w = vec3(AS_Ph(SUB_R), AS_Ph(SUB_G), AS_Ph(SUB_B));
    return vec4(mix(l, r, w), 1.0);
}
