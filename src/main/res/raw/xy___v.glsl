// Full-screen quad from positions only; texture coordinates follow the position.
attribute vec2 xy;
varying vec2 v_st;

void main() {
    v_st = xy * 0.5 + 0.5;
    gl_Position = vec4(xy, 0.0, 1.0);
}
