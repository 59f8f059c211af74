$ext
// Two uses of one program:
//  - max_offset 0 (never set): 3x3 median of u_F, which also closes small holes;
//  - max_offset > 0: backward fill, the right view is fetched through the disparity map u_D,
//    and where it is empty the left view fills in.
precision mediump float;
uniform sampler2D u_F;
uniform sampler2D u_left;
uniform sampler2D u_right;
uniform sampler2D u_D;
uniform vec2 texture_step;
uniform float max_offset;
varying vec2 v_st;

vec4 med3(vec4 a, vec4 b, vec4 c) {
    return max(min(a, b), min(max(a, b), c));
}

vec4 rowMedian(vec2 uv) {
    vec2 dx = vec2(texture_step.x, 0.0);
    return med3(texture2D(u_F, uv - dx), texture2D(u_F, uv), texture2D(u_F, uv + dx));
}

void main() {
    if (max_offset > 0.0) {
        float shift = texture2D(u_D, v_st).r * max_offset * texture_step.x;
        vec4 r = texture2D(u_right, v_st + vec2(shift, 0.0));
        gl_FragColor = r.a > 0.0 ? r : texture2D(u_left, v_st - vec2(shift, 0.0));
    } else {
        vec2 dy = vec2(0.0, texture_step.y);
        gl_FragColor = med3(rowMedian(v_st - dy), rowMedian(v_st), rowMedian(v_st + dy));
    }
}
