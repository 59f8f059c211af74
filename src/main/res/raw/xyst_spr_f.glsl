$ext
// Subpixel rendering: each channel is a weighted sum of the left, centre and right texels.
precision mediump float;
uniform sampler2D u_F;
uniform vec2 uTexelSize;
uniform float lr_p;
uniform float cr_p;
uniform float rr_p;
uniform float lg_p;
uniform float cg_p;
uniform float rg_p;
uniform float lb_p;
uniform float cb_p;
uniform float rb_p;
varying vec2 v_st;

void main() {
    vec2 dx = vec2(uTexelSize.x, 0.0);
    vec4 l = texture2D(u_F, v_st - dx);
    vec4 c = texture2D(u_F, v_st);
    vec4 r = texture2D(u_F, v_st + dx);
    gl_FragColor = vec4(lr_p * l.r + cr_p * c.r + rr_p * r.r,
                        lg_p * l.g + cg_p * c.g + rg_p * r.g,
                        lb_p * l.b + cb_p * c.b + rb_p * r.b,
                        c.a);
}
