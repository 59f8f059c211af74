// Slant test pattern: a white line along each lens, one pixel wide, on black.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec2 bottomLeftSurfacePos;
uniform float u_view;
uniform float pitch;
uniform float tan_theta;

void main() {
    vec2 p = floor(gl_FragCoord.xy + bottomLeftSurfacePos);
    float ph = mod(p.x + p.y * tan_theta + u_view, pitch);
    gl_FragColor = vec4(vec3(1.0 - step(1.0, ph)), 1.0);
}
