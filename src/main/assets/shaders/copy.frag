uniform sampler2D uTex;
void main() {
    fragColor = texture(uTex, vUV);
}
