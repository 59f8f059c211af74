#version 300 es
// Linear depth ramp: near (1) at the bottom of the frame, far (0) at the top.
precision mediump float;
in vec2 v_st;
out vec4 fragColor;

void main() {
    fragColor = vec4(vec3(1.0 - v_st.y), 1.0);
}
