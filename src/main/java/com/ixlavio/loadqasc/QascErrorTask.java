/*
 * Reports code 1004, state 0 and the exception's message; QascRequestTask creates this task only
 * when a listener exists, so no null check is made.
 */
package com.ixlavio.loadqasc;

public final class QascErrorTask implements Runnable{
    final QascRequestTask request;
    final Exception exception;

    public QascErrorTask(QascRequestTask request,Exception exception){
        this.request=request;
        this.exception=exception;
    }

    @Override
    public void run() {
        request.listener.loadResutl(1004, 0,  "e:" + exception.getMessage());
    }
}
