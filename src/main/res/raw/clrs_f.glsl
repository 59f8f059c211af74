// Test pattern: red, green and blue thirds from left to right.
precision mediump float;
varying vec2 v_st;

void main() {
    float i = floor(clamp(v_st.x, 0.0, 0.999) * 3.0);
    gl_FragColor = vec4(i == 0.0 ? 1.0 : 0.0, i == 1.0 ? 1.0 : 0.0, i == 2.0 ? 1.0 : 0.0, 1.0);
}
