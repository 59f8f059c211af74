/*
 * A marker object with no fields: its class alone carries the meaning.
 */
package com.e3d.e3dplayer.event;

public class LoginTokenErrorEvent {
    public LoginTokenErrorEvent(){}
}
