/*
 * Points MOVLConnect either at an MCP port with no listener or at a small HttpServer that answers
 * 200 with HTML. In both cases create and join must still report through their callbacks with code
 * 1 and no room, and the client must no longer be connecting. Each case waits on a
 * RecordingDelegate, since results arrive as callbacks rather than return values.
 */
package com.zenmerix.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerix.connect.model.IMCResult;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The create and join jobs when MCP gives no usable answer.
 */
class MCPErrorTest {

  @Test
  void createReportsUnreachableMCP() throws Exception {
    // Binding port 0 picks a free port, and closing the socket straight away leaves that port
    // with, in all likelihood, nothing listening, so the connection is refused.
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
    // The failure text given to onCreateRoom is expected to carry the HTTP error prefix. The
    // second argument shows the actual message if the assertion fails.
    assertTrue(result.getMessage().startsWith("HTTP_RESPONSE_ERROR"), result.getMessage());
    assertNull(event[2]);
    assertFalse(connect.isConnecting());
  }

  @Test
  void createAndJoinReportAReplyThatIsNotJson() throws Exception {
    HttpServer mcp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A 2xx status with a body that is not JSON tests a reply that cannot be parsed, rather than a
    // failed HTTP exchange.
    mcp.createContext("/Runtime/room", exchange -> {
      byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mcp.start();
    try {
      RecordingDelegate delegate = new RecordingDelegate();
      MOVLConnect connect = new MOVLConnect(delegate, "app", "localhost", mcp.getAddress().getPort());

      connect.createRoomAsHost("Host");
      assertEquals(1, ((IMCResult) delegate.await("onCreateRoom")[1]).getCode());
      assertFalse(connect.isConnecting());

      connect.joinRoomAsController("1234", "Phone");
      Object[] joined = delegate.await("onJoinRoom");
      assertEquals(1, ((IMCResult) joined[1]).getCode());
      assertNull(joined[2]);
      assertFalse(connect.isConnecting());
    } finally {
      mcp.stop(0);
    }
  }
}
