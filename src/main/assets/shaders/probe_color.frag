// Colour probe: RGB of the frame, alpha = skin mask weight.
uniform sampler2D uTex;
uniform sampler2D uMask;
void main() {
    fragColor = vec4(texture(uTex, vUV).rgb, texture(uMask, vUV).r);
}
