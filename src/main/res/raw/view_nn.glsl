// Phase snippet, nearest view: 0.0 selects the left view, 1.0 the right one.
float AS_Ph(vec2 sub) {
    return step(half_pitch, subPhase(sub));
}
