// Picture interlacer of the enhanced 3D mode over the full (0-100 %) level range: each channel shows the left
// or the right view by its lens phase.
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
uniform sampler2D u_D;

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

// The picture u_D holds the two views side by side, left first; its first row is the top one.
void main() {
    vec2 st = (gl_FragCoord.xy + bottomLeftSurfacePos) / realDimension;
    vec2 t = vec2(0.5 * st.x, 1.0 - st.y);
    vec3 l = texture2D(u_D, t).rgb;
    vec3 r = texture2D(u_D, t + vec2(0.5, 0.0)).rgb;
    gl_FragColor = vec4(mix(l, r, step(0.5, phases())), 1.0);
}
