// Packs luma and luma squared for the blurred mean/variance statistics.
uniform sampler2D uTex;
void main() {
    float l = luma(texture(uTex, vUV).rgb);
    fragColor = vec4(l, l * l, 0.0, 1.0);
}
