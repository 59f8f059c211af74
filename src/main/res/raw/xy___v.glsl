// Full-screen quad from positions only; texture coordinates follow the position.
attribute vec2 a_position;
varying vec2 v_st;

void main() {
    v_st = a_position * 0.5 + 0.5;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
