// Blemish source: the luma of the frame.
uniform sampler2D uTex;
void main() {
    float l = luma(texture(uTex, vUV).rgb);
    fragColor = vec4(l, l, l, 1.0);
}
