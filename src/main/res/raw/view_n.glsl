// Phase snippet, continuous: the right-view weight follows the lens phase across the period.
float AS_Ph(vec2 sub) {
    return subPhase(sub) / pitch;
}
