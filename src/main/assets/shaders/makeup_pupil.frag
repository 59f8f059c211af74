#version 300 es
// Coloured contacts: tints a disc over each iris (centre x, y and radius in pixels).
precision highp float;
in vec2 vUV;
uniform sampler2D uSrc;
uniform vec2 uSize;
uniform vec4 uIrisL;
uniform vec4 uIrisR;
uniform vec4 uColor;
uniform float uAmount;
out vec4 fragColor;
float disc(vec2 p, vec4 iris) {
    float d = length(p - iris.xy);
    return (1.0 - smoothstep(iris.z * 0.8, iris.z, d)) * smoothstep(iris.z * 0.25, iris.z * 0.4, d);
}
void main() {
    vec4 src = texture(uSrc, vUV);
    vec2 p = vUV * uSize;
    float a = max(disc(p, uIrisL), disc(p, uIrisR)) * uAmount;
    float y = dot(src.rgb, vec3(0.299, 0.587, 0.114));
    vec3 tinted = uColor.rgb * (0.5 + y);
    fragColor = vec4(mix(src.rgb, clamp(tinted, 0.0, 1.0), a * 0.7), src.a);
}
