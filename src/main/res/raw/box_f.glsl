// Test pattern: a white box in the middle half of the frame on black.
precision mediump float;
varying vec2 v_st;

void main() {
    vec2 inBox = step(vec2(0.25), v_st) * step(v_st, vec2(0.75));
    gl_FragColor = vec4(vec3(inBox.x * inBox.y), 1.0);
}
