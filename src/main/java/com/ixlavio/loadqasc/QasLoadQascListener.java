/*
 * Callback for the single-orientation load, receiving a result code, a load state and a message.
 */
package com.ixlavio.loadqasc;

public interface QasLoadQascListener {
    void loadResutl(int result, int state, String message);
}
