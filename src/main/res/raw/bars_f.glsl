// Test pattern: eight vertical colour bars (white, yellow, cyan, green, magenta, red, blue, black).
precision mediump float;
varying vec2 v_st;

void main() {
    float i = floor(clamp(v_st.x, 0.0, 0.999) * 8.0);
    vec3 c = vec3(1.0 - mod(floor(i / 2.0), 2.0), 1.0 - floor(i / 4.0), 1.0 - mod(i, 2.0));
    gl_FragColor = vec4(c, 1.0);
}
