// Mix snippet for OLED panels: each channel takes the view its lens phase selects,
// scaled by the per-channel gain.
uniform vec3 gainRgb;

vec4 AS_F(vec2 st) {
    vec3 l = viewL(st).rgb;
    vec3 r = viewR(st).rgb;
    vec3 w = vec3(step(half_pitch, subPhase(SUB_R)),
                  step(half_pitch, subPhase(SUB_G)),
                  step(half_pitch, subPhase(SUB_B)));
    return vec4(mix(l, r, w) * gainRgb, 1.0);
}
