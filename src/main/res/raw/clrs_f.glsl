// Test pattern: red, green and blue thirds of the panel from left to right, in the first view only.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec2 realDimension;
uniform vec2 bottomLeftSurfacePos;
uniform float u_view;
uniform float hpitch;
uniform float vpitch;
uniform float pgd[12];
uniform int u_rotation;
uniform int u_flip;

// Lens phase, in lens periods within [0, 1), of the subpixel at offset sub of this pixel: hpitch
// and vpitch are lens periods per pixel along x and y, u_view the viewer shift; u_flip mirrors it.
float phase(vec2 sub) {
    vec2 p = floor(gl_FragCoord.xy + bottomLeftSurfacePos) + sub;
    float x = p.x * hpitch + p.y * vpitch + u_view;
    return fract(u_flip == 1 ? -x : x);
}

// Phases of the R, G and B subpixels: the plain RGB stripe, or in the reversed rotations
// (u_rotation 2, 3) the measured points in pgd, each channel midway between its two points.
vec3 phases() {
    if (u_rotation < 2) return vec3(phase(vec2(0.1667, 0.5)), phase(vec2(0.5)), phase(vec2(0.8333, 0.5)));
    return vec3(phase(0.5 * vec2(pgd[0] + pgd[6], pgd[1] + pgd[7])),
                phase(0.5 * vec2(pgd[2] + pgd[8], pgd[3] + pgd[9])),
                phase(0.5 * vec2(pgd[4] + pgd[10], pgd[5] + pgd[11])));
}

void main() {
    vec2 st = (gl_FragCoord.xy + bottomLeftSurfacePos) / realDimension;
    float i = floor(clamp(st.x, 0.0, 0.999) * 3.0);
    vec3 c = vec3(i == 0.0 ? 1.0 : 0.0, i == 1.0 ? 1.0 : 0.0, i == 2.0 ? 1.0 : 0.0);
    gl_FragColor = vec4(c * (1.0 - step(0.5, phases())), 1.0);
}
