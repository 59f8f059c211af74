#version 300 es
$ext
// Halves the input: averages the four source texels under this target texel, counting only
// texels that hold colour (alpha > 0), so holes do not darken the pyramid.
precision mediump float;
uniform sampler2D u_F;
uniform vec2 texelSize;
in vec2 v_st;
out vec4 fragColor;

void main() {
    vec2 q = 0.25 * texelSize;
    vec4 sum = vec4(0.0);
    vec4 c;
    c = texture(u_F, v_st + vec2(-q.x, -q.y)); sum += vec4(c.rgb * c.a, c.a);
    c = texture(u_F, v_st + vec2( q.x, -q.y)); sum += vec4(c.rgb * c.a, c.a);
    c = texture(u_F, v_st + vec2(-q.x,  q.y)); sum += vec4(c.rgb * c.a, c.a);
    c = texture(u_F, v_st + vec2( q.x,  q.y)); sum += vec4(c.rgb * c.a, c.a);
    fragColor = sum.a > 0.0 ? vec4(sum.rgb / sum.a, 1.0) : vec4(0.0);
}
