$ext
// Shifted copy of the source; texels moved in from outside the frame stay empty.
precision mediump float;
uniform sampler2D u_F;
varying vec2 v_st;

void main() {
    bool inside = all(greaterThanEqual(v_st, vec2(0.0))) && all(lessThanEqual(v_st, vec2(1.0)));
    gl_FragColor = inside ? texture2D(u_F, v_st) : vec4(0.0);
}
