#version 300 es
// Sticker quad: the unit quad scaled to uHalf (clip units), turned by uAngle in pixel space,
// placed at uCenter (clip units). The top of the picture faces +y.
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aUV;
uniform vec2 uCenter;
uniform vec2 uHalf;
uniform vec2 uAspect;
uniform float uAngle;
out vec2 vUV;
void main() {
    vUV = vec2(aUV.x, 1.0 - aUV.y);
    vec2 p = aPos * uHalf * uAspect;
    float c = cos(uAngle), s = sin(uAngle);
    p = vec2(c * p.x - s * p.y, s * p.x + c * p.y) / uAspect;
    gl_Position = vec4(uCenter + p, 0.0, 1.0);
}
