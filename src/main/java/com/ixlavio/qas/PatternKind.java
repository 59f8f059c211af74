package com.ixlavio.qas;

/**
 * Test patterns drawn by the adjustment view.
 */
public enum PatternKind {
    Bars, Picture, Rainbow, Colors, Box, ROI_Pattern1, ROI_Pattern2, EDGE, Picture_bar
}
