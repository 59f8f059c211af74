#version 300 es
$ext
// Playback interlacer template (GLSL ES 3.00). Before compiling, the renderer puts the mix
// snippet (which defines vec4 AS_F(vec2 st)) in place of the AS_F marker, sets GLES3 and
// DEFAULT_SUBPIXELS (1: plain RGB stripe, 0: measured subpixel positions in pgd), and drops
// the bottomLeftSurfacePos terms that are zero.
precision highp float;
#define GLES3 $gles
#define DEFAULT_SUBPIXELS $pgd_flag
#define TEX texture

uniform sampler2D u_F;
uniform sampler2D u_image_list[4];
uniform sampler2D u_D;
uniform vec2 u_fbo_size;
uniform vec2 realDimension;
uniform vec2 half_realDimension;
uniform vec2 bottomLeftSurfacePos;
uniform float u_view;
uniform float pitch;
uniform float half_pitch;
uniform float tan_theta;
uniform float uMargin;
uniform float pgd[12];
in vec2 v_st;
out vec4 fragColor;

// Pixel of the panel under this fragment (the surface may sit anywhere on the panel).
vec2 panelPixel() {
    return floor(vec2(gl_FragCoord.x+bottomLeftSurfacePos.x, gl_FragCoord.y+bottomLeftSurfacePos.y));
}

// Lens phase, in pixels within [0, pitch), of a point on the panel: slanted lenses
// (tan_theta per row), shifted by the viewer offset u_view.
float lensPhase(vec2 p) {
    return mod(p.x + p.y * tan_theta + u_view, pitch);
}

// Lens phase of the subpixel at offset sub (0..1 within this pixel).
float subPhase(vec2 sub) {
    return lensPhase(panelPixel() + sub);
}

// Subpixel centres: the plain RGB stripe, or the measured positions in pgd
// (Rx1 Ry1 Gx1 Gy1 Bx1 By1 Rx2 Ry2 Gx2 Gy2 Bx2 By2; a channel sits midway between its two points).
#if DEFAULT_SUBPIXELS
#define SUB_R vec2(0.1667, 0.5)
#define SUB_G vec2(0.5, 0.5)
#define SUB_B vec2(0.8333, 0.5)
#else
#define SUB_R (0.5 * vec2(pgd[0] + pgd[6], pgd[1] + pgd[7]))
#define SUB_G (0.5 * vec2(pgd[2] + pgd[8], pgd[3] + pgd[9]))
#define SUB_B (0.5 * vec2(pgd[4] + pgd[10], pgd[5] + pgd[11]))
#endif

// The extracted views: left and right (units 3, 4) and their SPR copies (units 5, 6).
vec4 viewL(vec2 st) { return TEX(u_image_list[0], st); }
vec4 viewR(vec2 st) { return TEX(u_image_list[1], st); }
vec4 sprL(vec2 st) { return TEX(u_image_list[2], st); }
vec4 sprR(vec2 st) { return TEX(u_image_list[3], st); }

$AS_F

void main() {
    fragColor = AS_F(v_st);
}
