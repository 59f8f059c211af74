// Phase snippet, nearest view with soft lens edges: near a boundary the two views are mixed,
// and nokoCoef, nokoBias and nokoPow shape how quickly a view takes over away from it.
float AS_Ph(vec2 sub) {
    float ph = subPhase(sub) / pitch;
    float edge = clamp(4.0 * min(abs(ph - 0.5), min(ph, 1.0 - ph)), 0.0, 1.0);
    float keep = clamp(nokoCoef * pow(edge, nokoPow) + nokoBias, 0.0, 1.0);
    return mix(0.5, step(0.5, ph), keep);
}
