// Guided-filter smoothing of one texture against blurred mean/variance statistics.
uniform sampler2D uTex;
uniform sampler2D uStats;
uniform float uTheta;
uniform float uAmount;
void main() {
    vec4 c = texture(uTex, vUV);
    vec4 s = texture(uStats, vUV);
    float mean = s.r;
    float v = max(s.g - mean * mean, 0.0);
    float a = v / (v + uTheta);
    float l = luma(c.rgb);
    float sl = a * l + (1.0 - a) * mean;
    fragColor = vec4(clamp(c.rgb + (sl - l) * uAmount, 0.0, 1.0), c.a);
}
