#version 300 es
// Shared header of every pipeline fragment shader (prepended to each .frag).
precision highp float;
precision highp sampler3D;
in vec2 vUV;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

// Maps a frame coordinate into a face map: similarity (a, b, tx, ty) then a shift.
vec2 mapUV(vec2 uv, vec2 shift, vec4 sim) {
    return vec2(sim.x * uv.x - sim.y * uv.y + sim.z,
                sim.y * uv.x + sim.x * uv.y + sim.w) + shift;
}

// Face map sample; outside the map reads as zero.
vec4 mapSample(sampler2D tex, vec2 uv) {
    if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) return vec4(0.0);
    return texture(tex, uv);
}
