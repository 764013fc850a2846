/*
 * Runs one whole session between two MOVLConnect clients, one step after another: the host creates
 * a room, the controller joins with that room's code and sends one message to the hosts, and then
 * both leave. Each client has its own PrintingDelegate, which prints each callback and queues its
 * name. After each call, main blocks in await on the matching callback, so a step starts only when
 * the one before it has been answered. The controller is built only after the host's room exists,
 * because it needs the room code.
 */
package com.zenmerix.connect.example;

import com.zenmerix.connect.AbstractMOVLConnectDelegate;
import com.zenmerix.connect.MOVLConnect;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A host creates a room, a controller joins it by its code and sends the hosts one message, then
 * both leave. Arguments: the MCP host and port, localhost and 8090 (the stand-in's) by default.
 */
public class ConnectExample {

  /** Prints each callback it gets, and lets main wait for one. */
  static class PrintingDelegate extends AbstractMOVLConnectDelegate {
    private final String who;
    /**
     * Holds callback names in the order they arrive. A blocking queue lets await wait for names
     * that are added from whichever thread runs the callbacks.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    PrintingDelegate(String who) {
      this.who = who;
    }

    private void print(String callback, Object what) {
      System.out.println(who + " " + callback + ": " + what);
      received.add(callback);
    }

    /**
     * Takes names off the queue until it finds the one wanted, and drops any others it passes. A
     * later await therefore cannot see a name that an earlier await skipped. Each poll waits up to
     * ten seconds on its own, so a steady stream of other callbacks can stretch the total wait.
     */
    void await(String callback) throws InterruptedException {
      for (String next = ""; !next.equals(callback); ) {
        next = received.poll(10, TimeUnit.SECONDS);
        if (next == null) {
          throw new IllegalStateException(who + " got no " + callback);
        }
      }
    }

    @Override public void onCreateRoom(IMCResult result, IMCRoom room) { print("onCreateRoom", result + " " + room); }
    @Override public void onJoinRoom(IMCResult result, IMCRoom room) { print("onJoinRoom", result + " " + room); }
    @Override public void onUserJoined(IMCUser user) { print("onUserJoined", user); }
    @Override public void onUserLeft(IMCUser user) { print("onUserLeft", user); }
    @Override public void onLeaveRoom(IMCResult result) { print("onLeaveRoom", result); }
    @Override public void onError(IMCResult result) { print("onError", result); }
    @Override public void onMessage(IMCUser sender, String messageId, MCData messageData, String target) {
      print("onMessage", messageId + " " + messageData + " from " + sender.getName() + " to " + target);
    }
  }

  public static void main(String[] args) throws InterruptedException {
    // Lets through only warnings and worse from java.util.logging loggers that inherit the root
    // level, so the printed callbacks stand out.
    Logger.getLogger("").setLevel(Level.WARNING);
    String mcpHost = args.length > 0 ? args[0] : "localhost";
    int mcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;

    PrintingDelegate tv = new PrintingDelegate("host");
    MOVLConnect host = new MOVLConnect(tv, "example-app", mcpHost, mcpPort);
    host.createRoomAsHost("TV");
    tv.await("onCreateRoom");
    // onCreateRoom also arrives when the create fails, with a result that is not ok. Returning
    // from await does not prove the host is in a room, so exit code 1 covers that case.
    if (!host.isConnected()) {
      System.exit(1);
    }

    PrintingDelegate phone = new PrintingDelegate("controller");
    MOVLConnect controller = new MOVLConnect(phone, "example-app", mcpHost, mcpPort);
    // getRoom is only relied on after the check above. The code is how a second client finds the
    // same room.
    controller.joinRoomAsController(host.getRoom().getCode(), "Phone");
    phone.await("onJoinRoom");

    MCData move = new MCData();
    move.put("direction", "left");
    // Awaiting onMessage on the host side proves the message was delivered before anyone starts
    // leaving.
    controller.sendToHosts("move", move);
    tv.await("onMessage");

    // The order matters. If the only host left first, the controller would be told the room shut
    // down, as hostsLeaving in MOVLConnectTest shows. So the controller leaves first and the host
    // waits for onUserLeft before leaving too.
    controller.leaveRoom();
    phone.await("onLeaveRoom");
    tv.await("onUserLeft");
    host.leaveRoom();
    tv.await("onLeaveRoom");
  }
}
