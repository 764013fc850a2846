/*
 * Gives every IMCSClientDelegate callback a body that only logs its arguments, so a subclass can
 * override just the events it cares about. The logging is unconditional, unlike MCSClient's debug
 * flag. All output goes through the logger named after this class, not after the subclass. The
 * class declares no abstract methods, but it still has to be subclassed before it can be
 * instantiated.
 */
package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;
import java.util.logging.Logger;

//****************************************************************************************************
//****************************************************************************************************
public abstract class AbstractMCSClientDelegate implements IMCSClientDelegate {
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	private final static Logger LOG = Logger.getLogger(AbstractMCSClientDelegate.class.getName());
	
	//****************************************************************************************************
	// CONNECTION
	//****************************************************************************************************
	@Override public void onConnected(IMCResult result) { 
		// MCSClient calls this right after clearing its user, room and login flag. An override
		// therefore sees a client with no user or room.
		LOG.info("onConnected result:"+result); 
	}
	@Override public void onDisconnected(IMCResult result) { 
		// MCSClient resets its state before forwarding this, the same as on connect.
		LOG.info("onDisconnected result:"+result); 
	}
	@Override public void onConnectionLost(IMCResult result) { 
		// Also preceded by the MCSClient reset. It is a separate callback from onDisconnected, so
		// an override can tell a dropped connection from one that was closed.
		LOG.info("onConnectionLost result:"+result); 
	}
	
	//****************************************************************************************************
	// API
	//****************************************************************************************************
	@Override public void onVerifyAPI(IMCResult result, String min, String max) { 
		// This pairs with MCSClient.verifyAPI, which sends a single version string. The min and
		// max values come back with the reply.
		LOG.info("onVerifyAPI result:"+result+" min:"+min+" max:"+max); 
	}
	
	//****************************************************************************************************
	// USER
	//****************************************************************************************************
	@Override public void onLoginUser(IMCResult result, IMCUser user) { 
		// An override that stores the user should keep in mind that MCSClient's reset clears its
		// own copy on every connect, disconnect or lost connection.
		LOG.info("onLoginUser result:"+result+" user:"+user); 
	}
	@Override public void onLogoutUser(IMCResult result) { 
		LOG.info("onLogoutUser result:"+result); 
	}
	
	//****************************************************************************************************
	// ROOM
	//****************************************************************************************************
	@Override public void onCreateRoom(IMCResult result, String roomId) {
		// MCSClient.createRoom sends its request addressed by the appId stored at login.
		LOG.info("onCreateRoom result:"+result+" roomId:"+roomId);
	}
	@Override public void onJoinRoom(IMCResult result, IMCRoom room) {
		// MCSClient.joinRoom sends the room id and a group id, which defaults to
		// MCSProtocol.controller.
		LOG.info("onJoinRoom result:"+result+" room:"+room);
	}
	@Override public void onLeaveRoom(IMCResult result) {
		LOG.info("onLeaveRoom result:"+result);
	}
	@Override public void onUserJoinedRoom(IMCUser user) {
		LOG.info("onUserJoinedRoom user:"+user);
	}
	@Override public void onUserLeftRoom(IMCUser user) {
		LOG.info("onUserLeftRoom user:"+user);
	}
	
	//****************************************************************************************************
	// USER MESSAGES
	//****************************************************************************************************
	@Override public void onRoomMessage(IMCUser sender, String messageId, MCData messageData, String target) {
		// Outgoing room messages from MCSClient.sendRoomMessage carry an id, a data map and a
		// target that defaults to MCSProtocol.all.
		LOG.info("onRoomMessage sender:"+sender+" messageId:"+messageId+" messageData:"+messageData+" target:"+target);
	}
	@Override public void onEjectedFromRoom(IMCUser sender, String reason) {
		// MCSClient.ejectUser sends the target user's id together with this reason string.
		LOG.info("onEjectedFromRoom sender:"+sender+" reason:"+reason);
	}
	
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	@Override public void onActiveHostChanged(IMCUser activeHost) {
		// MCSClient's attribute setters refuse locally unless the logged-in user is the active
		// host, so this change affects who may call them.
		LOG.info("onActiveHostChanged activeHost:"+activeHost);
	}
	@Override public void onRoomAttributesChanged(List<String> keys) {
		LOG.info("onRoomAttributesChanged keys:"+keys);
	}
	@Override public void onUserAttributesChanged(IMCUser user, List<String> keys) {
		LOG.info("onUserAttributesChanged user:"+user+" keys:"+keys);
	}
	
	//****************************************************************************************************
	// ROOM MESSAGES
	//****************************************************************************************************
	@Override public void onShutdownRoom() { 
		LOG.info("onShutdownRoom"); 
	}
	
	//****************************************************************************************************
	// SYSTEM
	//****************************************************************************************************
	@Override public void onError(IMCResult result) { 
		// MCSClient also sends its own local failures here, all with code 1. These are unparseable
		// incoming data, exceptions thrown while handling a message, and attribute changes refused
		// because the user is not the active host.
		LOG.info("onError result:"+result); 
	}
	@Override public void onPing(long start, long end, long length) { 
		// MCSClient.ping puts a start time in milliseconds, taken from Date.getTime, into the
		// request it sends.
		LOG.info("onPing start:"+start+" end:"+end+" length:"+length); 
	}
	@Override public void onSystemBroadcast(String id, String message) { 
		LOG.info("onSystemBroadcast id:"+id+" message:"+message); 
	}
}
