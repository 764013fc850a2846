/*
 * Contract for a text socket: connect to a host and port, send string messages, and report
 * connection state.
 */
package com.zenmerix.connect.internal.mcs.socket;

public interface IMCSSocket {

    String getHost();
    int getPort();
    boolean isConnected();
    boolean isConnecting();
    boolean isDisconnecting();

    boolean connect(String host, int port);
    boolean disconnect();
    boolean send(String message);

    void setDebug(boolean debug);
}
