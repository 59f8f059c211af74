$ext
// Copies the source frame.
precision mediump float;
uniform sampler2D u_F;
varying vec2 v_st;

void main() {
    gl_FragColor = texture2D(u_F, v_st);
}
