// Separable box blur along uDir, radius uRadius texels.
uniform sampler2D uTex;
uniform vec2 uTexel;
uniform vec2 uDir;
uniform int uRadius;
void main() {
    vec4 sum = vec4(0.0);
    int r = min(uRadius, 32);
    for (int i = -r; i <= r; i++) {
        sum += texture(uTex, vUV + uDir * uTexel * float(i));
    }
    fragColor = sum / float(2 * r + 1);
}
