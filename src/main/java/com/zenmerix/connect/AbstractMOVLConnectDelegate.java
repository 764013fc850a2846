/*
 * Gives a logging-only implementation of each callback in IMOVLConnectDelegate, so a subclass can
 * override just the events it handles and inherit the rest. Each method writes one INFO line
 * through a single static logger, joining the event name with its arguments by string
 * concatenation. The class keeps no state and needs no order of calls.
 */
package com.zenmerix.connect;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;
import java.util.logging.Logger;

/**
 * The class is abstract yet has no abstract methods, so it cannot be created directly and must be
 * subclassed, for example anonymously.
 */
public abstract class AbstractMOVLConnectDelegate implements IMOVLConnectDelegate {
  private static final Logger LOG = Logger.getLogger(AbstractMOVLConnectDelegate.class.getName());

  @Override
  public void onError(IMCResult result) {
    // Concatenation prints a null result as the text "null" instead of throwing.
    LOG.info("onError result:" + result);
  }

  @Override
  public void onConnectionLost(IMCResult result) {
    LOG.info("onConnectionLost result:" + result);
  }

  @Override
  public void onCreateRoom(IMCResult result, IMCRoom room) {
    LOG.info("onCreateRoom result:" + result + " room:" + room);
  }

  @Override
  public void onJoinRoom(IMCResult result, IMCRoom room) {
    LOG.info("onJoinRoom result:" + result + " room:" + room);
  }

  @Override
  public void onLeaveRoom(IMCResult result) {
    LOG.info("onLeaveRoom result:" + result);
  }

  @Override
  public void onUserJoined(IMCUser user) {
    LOG.info("onUserJoined user:" + user);
  }

  @Override
  public void onUserLeft(IMCUser user) {
    LOG.info("onUserLeft user:" + user);
  }

  @Override
  public void onMessage(IMCUser sender, String messageId, MCData messageData, String target) {
    // The whole string is built before Logger.info is called, so this work is done even when INFO
    // logging is disabled.
    LOG.info("onMessage sender:" + sender + " messageId:" + messageId + " messageData:" + messageData + " target:" + target);
  }

  @Override
  public void onEjected(IMCUser sender, String reason) {
    LOG.info("onEjected sender:" + sender + " reason:" + reason);
  }

  @Override
  public void onActiveHostChanged(IMCUser activeHost) {
    LOG.info("onActiveHostChanged activeHost:" + activeHost);
  }

  @Override
  public void onRoomAttributesChanged(List<String> keys) {
    LOG.info("onRoomAttributesChanged keys:" + keys);
  }

  @Override
  public void onUserAttributesChanged(IMCUser user, List<String> keys) {
    LOG.info("onUserAttributesChanged user:" + user + " keys:" + keys);
  }

  @Override
  public void onShutdownRoom() {
    LOG.info("onShutdownRoom");
  }

  @Override
  public void onPing(long start, long end, long length) {
    // The three values are logged exactly as received; the length is not recomputed from end minus
    // start.
    LOG.info("onPing start:" + start + " end:" + end + " length:" + length);
  }

  @Override
  public void onSystemBroadcast(String id, String message) {
    LOG.info("onSystemBroadcast id:" + id + " message:" + message);
  }
}
