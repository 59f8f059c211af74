#version 300 es
// Closes one-texel holes (alpha 0) with the average of the filled 3x3 neighbours.
precision mediump float;
uniform sampler2D u_F;
uniform vec2 texture_step;
in vec2 v_st;
out vec4 fragColor;

void main() {
    vec4 c = texture(u_F, v_st);
    if (c.a > 0.0) {
        fragColor = c;
        return;
    }
    vec4 sum = vec4(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec4 n = texture(u_F, v_st + vec2(float(x), float(y)) * texture_step);
            sum += vec4(n.rgb * n.a, n.a);
        }
    }
    fragColor = sum.a > 0.0 ? vec4(sum.rgb / sum.a, 1.0) : c;
}
