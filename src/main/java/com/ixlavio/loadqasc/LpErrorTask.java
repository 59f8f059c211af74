/*
 * Reports a failed qasc request on the main thread, passing both current load states with a fixed
 * error message.
 */
package com.ixlavio.loadqasc;

public final class LpErrorTask implements Runnable{
    final LpRequestTask request;
    public LpErrorTask(LpRequestTask request){
        this.request=request;
    }

    @Override
    public void run() {
        if(request.listener != null){
            request.listener.loadResutl(request.displayState[0],request.portState[0], "service request qasc error" );
        }
    }
}
