// Phase snippet, five views: the lens period is split into five steps from left to right.
float AS_Ph(vec2 sub) {
    return floor(subPhase(sub) / pitch * 5.0) / 4.0;
}
