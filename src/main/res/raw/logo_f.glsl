// Logo bitmap (u_D) faded by the pulse factor u_A.
precision mediump float;
uniform sampler2D u_D;
uniform float u_A;
varying vec2 v_st;

void main() {
    gl_FragColor = texture2D(u_D, v_st) * u_A;
}
