// Test pattern: a rainbow, the hue running across the frame.
precision mediump float;
varying vec2 v_st;

void main() {
    vec3 c = clamp(abs(mod(v_st.x * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    gl_FragColor = vec4(c, 1.0);
}
