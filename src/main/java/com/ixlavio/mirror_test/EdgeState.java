/*
 * Tracks whether trackRange's scan has not yet entered, has entered, or has left the qualifying
 * span.
 */
package com.ixlavio.mirror_test;

public enum EdgeState
{
	NONE,
	ENTER,
	LEAVE
}
