// Background blur: blurs what the person mask leaves out.
uniform sampler2D uTex;
uniform sampler2D uPerson;
uniform vec2 uMaskScale;
uniform vec2 uMaskOff;
uniform vec2 uSize;
void main() {
    vec4 c = texture(uTex, vUV);
    vec2 muv = vec2(vUV.x, 1.0 - vUV.y) * uMaskScale + uMaskOff;
    float person = texture(uPerson, muv).r;
    vec2 t = 6.0 / uSize;
    vec3 sum = vec3(0.0);
    for (int y = -3; y <= 3; y++) {
        for (int x = -3; x <= 3; x++) {
            sum += texture(uTex, vUV + vec2(float(x), float(y)) * t).rgb;
        }
    }
    vec3 blurred = sum / 49.0;
    fragColor = vec4(mix(blurred, c.rgb, smoothstep(0.3, 0.7, person)), c.a);
}
