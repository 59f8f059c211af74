#version 300 es
$ext
// Luma of the source frame.
precision mediump float;
uniform sampler2D u_F;
in vec2 v_st;
out vec4 fragColor;

void main() {
    float y = dot(texture(u_F, v_st).rgb, vec3(0.299, 0.587, 0.114));
    fragColor = vec4(vec3(y), 1.0);
}
