// Stand-in for RootEncoder's AspectRatioMode (com.pedro.encoder.utils.gl), which no registry
// serves: how a preview fits its picture into the view.
package com.pedro.encoder.utils.gl;

public enum AspectRatioMode {
    Adjust, Fill, AdjustRotate, FillRotate, NONE
}
