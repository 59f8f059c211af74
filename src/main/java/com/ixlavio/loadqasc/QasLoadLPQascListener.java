/*
 * Callback that receives the landscape and portrait load states plus a result message.
 */
package com.ixlavio.loadqasc;

public interface QasLoadLPQascListener {
    void loadResutl(int landscapeState, int portState, String message);
}
