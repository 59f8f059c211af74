/*
 * Phases of the tracker's frame loop, which has no step for NOTHING.
 */
package com.ixlavio.mirror_test;

public enum SearchState { NOTHING, SEARCH_LEFT, SEARCH_RIGHT, FIND, FINISH }
