#version 300 es
$ext
// Final mix. In 3D (DDD 1) each channel takes the view that u_table (written by compute_view)
// names for it, from the layer of u_image_array; in 2D the single frame u_Single is shown.
precision highp float;
precision highp int;
#define DDD $ddd
uniform sampler2D u_F;
uniform sampler2D u_D;
uniform highp sampler2DArray u_image_array;
uniform highp usampler2D u_table;
uniform sampler2D u_Single;
uniform vec2 u_fboRes;
in vec2 v_st;
out vec4 fragColor;

void main() {
#if DDD
    uvec3 view = texelFetch(u_table, ivec2(gl_FragCoord.xy), 0).rgb;
    fragColor = vec4(texture(u_image_array, vec3(v_st, float(view.r))).r,
                     texture(u_image_array, vec3(v_st, float(view.g))).g,
                     texture(u_image_array, vec3(v_st, float(view.b))).b,
                     1.0);
#else
    fragColor = vec4(texture(u_Single, v_st).rgb, 1.0);
#endif
}
