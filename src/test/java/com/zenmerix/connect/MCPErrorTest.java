package com.zenmerix.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerix.connect.model.IMCResult;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * The create and join jobs when MCP gives no usable answer.
 */
class MCPErrorTest {

  @Test
  void createReportsUnreachableMCP() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    RecordingDelegate delegate = new RecordingDelegate();
    MOVLConnect connect = new MOVLConnect(delegate, "app", "localhost", port);

    connect.createRoomAsHost("Host");

    Object[] event = delegate.await("onCreateRoom");
    IMCResult result = (IMCResult) event[1];
    assertEquals(1, result.getCode());
    assertTrue(result.getMessage().startsWith("HTTP_RESPONSE_ERROR"), result.getMessage());
    assertNull(event[2]);
    assertFalse(connect.isConnecting());
  }
}
