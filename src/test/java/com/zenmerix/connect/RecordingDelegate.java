/*
 * Each overridden callback packs its name and arguments into an Object[] and puts it on a
 * thread-safe queue, which await drains on the test thread. await returns the first event with the
 * asked name and consumes any other it meets, appending that event's name to skipped. An event
 * waited for out of order is therefore gone for later awaits and visible only in skipped. Tests
 * may also call record directly, as MOVLConnectTest does for onDisconnected.
 */
package com.zenmerix.connect;

import static org.junit.jupiter.api.Assertions.fail;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every callback as an array of its name and arguments, in the order they arrive.
 */
class RecordingDelegate extends AbstractMOVLConnectDelegate {

  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

  /** The names of the callbacks that await passed over, in order. */
  final StringBuilder skipped = new StringBuilder();

  /**
   * Waits up to ten seconds for the next callback of that name, passing over any others.
   */
  Object[] await(String name) throws InterruptedException {
    // The deadline is set once, so the ten seconds cover the whole search however many other
    // events are passed over.
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      // Once the remaining time is zero or negative, poll returns at once, giving null if the
      // queue is empty, so an overdue search fails on its first empty poll.
      Object[] event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (event == null) {
        // fail throws, so the loop never goes on with a null event.
        fail("no " + name + " within ten seconds");
      }
      if (name.equals(event[0])) {
        return event;
      }
      skipped.append(event[0]).append(' ');
    }
  }

  /**
   * The first element must be the callback name, because await compares it at index 0.
   */
  void record(Object... event) {
    events.add(event);
  }

  @Override
  public void onError(IMCResult result) {
    record("onError", result);
  }

  @Override
  public void onConnectionLost(IMCResult result) {
    record("onConnectionLost", result);
  }

  @Override
  public void onCreateRoom(IMCResult result, IMCRoom room) {
    record("onCreateRoom", result, room);
  }

  @Override
  public void onJoinRoom(IMCResult result, IMCRoom room) {
    record("onJoinRoom", result, room);
  }

  @Override
  public void onLeaveRoom(IMCResult result) {
    record("onLeaveRoom", result);
  }

  @Override
  public void onUserJoined(IMCUser user) {
    record("onUserJoined", user);
  }

  @Override
  public void onUserLeft(IMCUser user) {
    record("onUserLeft", user);
  }

  @Override
  public void onMessage(IMCUser sender, String messageId, MCData messageData, String target) {
    record("onMessage", sender, messageId, messageData, target);
  }

  @Override
  public void onEjected(IMCUser sender, String reason) {
    record("onEjected", sender, reason);
  }

  @Override
  public void onActiveHostChanged(IMCUser activeHost) {
    record("onActiveHostChanged", activeHost);
  }

  @Override
  public void onRoomAttributesChanged(List<String> keys) {
    record("onRoomAttributesChanged", keys);
  }

  @Override
  public void onUserAttributesChanged(IMCUser user, List<String> keys) {
    record("onUserAttributesChanged", user, keys);
  }

  @Override
  public void onShutdownRoom() {
    record("onShutdownRoom");
  }

  @Override
  public void onPing(long start, long end, long length) {
    record("onPing", start, end, length);
  }

  @Override
  public void onSystemBroadcast(String id, String message) {
    record("onSystemBroadcast", id, message);
  }
}
