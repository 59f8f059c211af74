/*
 * Lists the phases FrameTracker steps through, from centering to the two image captures.
 */
package com.ixlavio.mirror_test;

public enum ScanState
{
	center,
	state1,
	DONE,
	FINAL_CHECK,
	RED_CAPTURE,
	GREEN_CAPTURE,
	TEST
}
