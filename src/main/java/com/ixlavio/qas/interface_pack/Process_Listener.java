/*
 * Callback that hands one long value, named process_time, to its implementer.
 */
package com.ixlavio.qas.interface_pack;

public interface Process_Listener {
	
	public void get_process_time(long process_time);
}
