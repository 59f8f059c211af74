// Phase snippet, single view: every subpixel shows the left view.
float AS_Ph(vec2 sub) {
    return 0.0;
}
