#version 310 es
// View table for the final mix: for every subpixel of the panel, the number of the view it
// shows, written as R, G, B of the RGBA8UI image at image unit 2.
// Filled in before compiling: INVERT (reverse the view order), smooth_value (map the view
// through u_numberLUT), the subpixel order, LANDSCAPE, and USE_PGD (1: measured subpixel
// positions in pgd, 0: plain stripe).
$inv
$sm
precision highp float;
precision highp int;
#define LANDSCAPE $ORI$LS
#define USE_PGD $pgd_flag
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba8ui, binding = 2) writeonly uniform highp uimage2D u_view_table;
uniform float shift;
uniform vec2 realDimension;
uniform float pitch;
uniform float cot;
uniform float totalView;
uniform float pre_count;
uniform float pgd[12];
uniform int u_numberLUT[64];

const int subOrder[3] = int[3]($SUBPGD);

// Centre of channel c inside its pixel (0..1). pgd holds
// Rx1 Ry1 Gx1 Gy1 Bx1 By1 Rx2 Ry2 Gx2 Gy2 Bx2 By2; a channel sits midway between its points.
vec2 subpixel(int c) {
#if USE_PGD
    return 0.5 * vec2(pgd[2 * c] + pgd[6 + 2 * c], pgd[2 * c + 1] + pgd[7 + 2 * c]);
#else
    return vec2((float(subOrder[c]) + 0.5) / 3.0, 0.5);
#endif
}

uint viewOf(vec2 p) {
#if !LANDSCAPE
    p = vec2(p.y, realDimension.x - p.x);
#endif
    float phase = mod(p.x + p.y * cot + shift, pitch);
    int n = clamp(int(phase * pre_count), 0, max(int(totalView) - 1, 0));
#ifdef INVERT
    n = max(int(totalView) - 1, 0) - n;
#endif
#ifdef smooth_value
    n = u_numberLUT[clamp(n, 0, 63)];
#endif
    return uint(n);
}

void main() {
    ivec2 p = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(p, imageSize(u_view_table)))) return;
    vec2 base = vec2(p);
    imageStore(u_view_table, p, uvec4(viewOf(base + subpixel(0)),
                                      viewOf(base + subpixel(1)),
                                      viewOf(base + subpixel(2)),
                                      255u));
}
