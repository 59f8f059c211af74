// One point per source texel, moved sideways by its depth (u_D) times max_offset.
// The first pass (FIRST_PASS 1) draws 2-pixel points so that cracks between moved points are
// covered; the second pass draws exact 1-pixel points on top.
#define FIRST_PASS $ttt
attribute vec4 xyst;
uniform sampler2D u_D;
uniform float max_offset;
varying vec2 v_st;

void main() {
    v_st = xyst.zw;
    float depth = texture2D(u_D, xyst.zw).r;
#if FIRST_PASS
    gl_PointSize = 2.0;
#else
    gl_PointSize = 1.0;
#endif
    gl_Position = vec4(xyst.x + 2.0 * depth * max_offset, xyst.y, 0.0, 1.0);
}
