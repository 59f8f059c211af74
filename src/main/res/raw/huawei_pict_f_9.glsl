// Nine-view picture interlacer: u_F holds the views as a 3x3 grid (view 0 at bottom left);
// each channel samples the view its lens phase selects.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_F;
uniform vec2 bottomLeftSurfacePos;
uniform float u_view;
uniform float pitch;
uniform float tan_theta;
varying vec2 v_st;

vec4 viewSample(float sub) {
    vec2 p = floor(gl_FragCoord.xy + bottomLeftSurfacePos) + vec2(sub, 0.5);
    float view = floor(mod(p.x + p.y * tan_theta + u_view, pitch) / pitch * 9.0);
    vec2 cell = vec2(mod(view, 3.0), floor(view / 3.0));
    return texture2D(u_F, (cell + v_st) / 3.0);
}

void main() {
    gl_FragColor = vec4(viewSample(0.1667).r, viewSample(0.5).g, viewSample(0.8333).b, 1.0);
}
