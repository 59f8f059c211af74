// Mix snippet, one view: the first extracted view is shown as it is (2D).
vec4 AS_F(vec2 st) {
    return vec4(viewL(st).rgb, 1.0);
}
