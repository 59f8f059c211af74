/*
 * Callback that receives a status as an integer code and message text.
 */
package com.ixlavio.qas.interface_pack;

public interface PlayStatusListener {
	
	public void onPlayStatus(int cmd, String message);
}
