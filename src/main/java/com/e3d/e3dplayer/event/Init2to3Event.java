/*
 * A marker object with no fields: its class alone carries the meaning.
 */
package com.e3d.e3dplayer.event;

public class Init2to3Event {
    public Init2to3Event(){}
}
