// Picture interlacer without subpixel rendering: whole pixels show the left or right view.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_image_list[4];
uniform vec2 bottomLeftSurfacePos;
uniform float u_view;
uniform float pitch;
uniform float half_pitch;
uniform float tan_theta;
varying vec2 v_st;

// 1.0 where the subpixel at x offset sub of this pixel looks through the right half of its lens.
float pick(float sub) {
    vec2 p = floor(gl_FragCoord.xy + bottomLeftSurfacePos) + vec2(sub, 0.5);
    return step(half_pitch, mod(p.x + p.y * tan_theta + u_view, pitch));
}

void main() {
    float w = pick(0.5);
    gl_FragColor = vec4(mix(texture2D(u_image_list[0], v_st).rgb, texture2D(u_image_list[1], v_st).rgb, w), 1.0);
}
