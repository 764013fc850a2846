package com.zenmerix.connect;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;

/**
 * The interface that must be implemented and passed into the {@link MOVLConnect} instance on
 * creation of the object. This will facilitate all callbacks for each request.
 * 
 */
public interface IMOVLConnectDelegate {

  /**
   * Indicates an error occurred (user feedback is required, for example)
   * @param result The result object that was returned from the API request
   */
  void onError(IMCResult result);

  /**
   * Indicates a connection has been severed, the room may already have been ended.
   * @param result The result object that was returned from the API request
   */
  void onConnectionLost(IMCResult result);

  /**
   * Callback for the console host client on creating a room.  
   * @param result The result object that was returned from the API request
   * @param room The newly created room.
   */
  void onCreateRoom(IMCResult result, IMCRoom room);

  /**
   * Callback for the console host client.
   * @param result The result object that was returned from the API request
   * @param room The room that has been joined.
   */
  void onJoinRoom(IMCResult result, IMCRoom room);

  /**
   * Callback for the console host client.
   * @param result The result object that was returned from the API request
   */
  void onLeaveRoom(IMCResult result);

  /**
   * Indicates a new user has joined the room
   * @param user The user that joined.
   */
  void onUserJoined(IMCUser user);

  /**
   * Indicates a user has left the room
   * @param user The user that left.
   */
  void onUserLeft(IMCUser user);

  /**
   * Indicates a room message has been sent
   * @param sender The user object of the person who sent the message
   * @param messageId The ID of the message being recieved
   * @param messageData The data object associated with the message
   * @param target The target for that user message, userID, room group ID, or all
   */
  void onMessage(IMCUser sender, String messageId, MCData messageData, String target);

  /**
   * Indicates the current user has been ejected
   * @param sender The user that was ejected
   * @param reason The reason for the ejection
   */
  void onEjected(IMCUser sender, String reason);

  /**
   * The host has changed
   * @param activeHost
   */
  void onActiveHostChanged(IMCUser activeHost);

  /**
   * Once room attributes have been changed
   * @param keys a list of keys that were changed
   */
  void onRoomAttributesChanged(List<String> keys);

  /**
   * Once user attributes have been changed
   * @param user the user object who's attributes were changed
   */
  void onUserAttributesChanged(IMCUser user, List<String> keys);

  /**
   * When the room has been shutdown
   */
  void onShutdownRoom();

  /**
   * For pinged the room, returns the length of the ping in three ways
   * @param start
   * @param end
   * @param length
   */
  void onPing(long start, long end, long length);

  /**
   * A system broadcast has been received
   * @param id The ID of the message
   * @param message The message associated with that ID
   */
  void onSystemBroadcast(String id, String message);

}
