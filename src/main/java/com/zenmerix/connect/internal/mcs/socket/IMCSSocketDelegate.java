/*
 * Callbacks a socket uses to report connects, disconnects, lost connections, errors and each
 * received text message.
 */
package com.zenmerix.connect.internal.mcs.socket;

import com.zenmerix.connect.model.IMCResult;

public interface IMCSSocketDelegate {

    void onConnected(IMCResult result);
    void onDisconnected(IMCResult result);
    void onConnectionLost(IMCResult result);
    void onError(IMCResult result);
    void onData(String msg);

}
