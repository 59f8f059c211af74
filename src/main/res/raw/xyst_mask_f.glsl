$ext
// Coverage mask: white where the source holds colour (alpha > 0), black in holes.
precision mediump float;
uniform sampler2D u_F;
varying vec2 v_st;

void main() {
    gl_FragColor = vec4(vec3(step(0.004, texture2D(u_F, v_st).a)), 1.0);
}
