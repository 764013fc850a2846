/*
 * Receives everything MCSClient has to report: connection changes, replies to its requests, room
 * membership and attribute changes, room messages, errors and system notices. MCSClient itself
 * calls the three connection callbacks after resetting its state, and calls onError for its own
 * local failures.
 */
package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;

//****************************************************************************************************
//****************************************************************************************************
public interface IMCSClientDelegate {
	//*************************************************************************
	// CONNECTION
	//*************************************************************************
	void onConnected(IMCResult result);
	/**
	 * Called after MCSClient has cleared its user, room and login flag. At this point getUser and
	 * getRoom return null.
	 */
	void onDisconnected(IMCResult result);
	/**
	 * Called after the same reset as onDisconnected. It is a separate callback so the two cases
	 * can be told apart.
	 */
	void onConnectionLost(IMCResult result);
	
	//*************************************************************************
	// APP
	//*************************************************************************
	void onVerifyAPI(IMCResult result, String min, String max);
	
	//*************************************************************************
	// USER
	//*************************************************************************
	void onLoginUser(IMCResult result, IMCUser user);
	/**
	 * MCSClient.logoutUser sends its request with no data.
	 */
	void onLogoutUser(IMCResult result);
	
	//*************************************************************************
	// ROOM
	//*************************************************************************
	void onCreateRoom(IMCResult result, String roomId);
	/**
	 * MCSClient.joinRoom addresses its request by the given room id, since no current room is set
	 * before joining.
	 */
	void onJoinRoom(IMCResult result, IMCRoom room);
	void onLeaveRoom(IMCResult result);
	void onUserJoinedRoom(IMCUser user);
	void onUserLeftRoom(IMCUser user);
	
	//*************************************************************************
	// USER MESSAGES
	//*************************************************************************
	void onRoomMessage(IMCUser sender, String messageId, MCData messageData, String target);
	/**
	 * The reason is the text that MCSClient.ejectUser sends along with the ejected user's id.
	 */
	void onEjectedFromRoom(IMCUser sender, String reason);
	
	//*************************************************************************
	// ATTRIBUTES
	//*************************************************************************
	void onActiveHostChanged(IMCUser activeHost);
	/**
	 * Only the changed keys are passed. The values are read from the room.
	 */
	void onRoomAttributesChanged(List<String> keys);
	void onUserAttributesChanged(IMCUser user, List<String> keys);
	
	//*************************************************************************
	// ROOM MESSAGES
	//*************************************************************************
	void onShutdownRoom();
	
	//*************************************************************************
	// SYSTEM
	//*************************************************************************
	void onError(IMCResult result);
	/**
	 * The start value traces back to the millisecond time MCSClient.ping placed in its request.
	 */
	void onPing(long start, long end, long length);
	void onSystemBroadcast(String id, String message);
}
