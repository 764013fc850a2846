/*
 * Turns API calls into JSON messages built by MCSProtocol and sends them over an MCSRawSocket,
 * acting as that socket's delegate. Incoming strings are parsed into MCData and passed to an
 * MCSMessageHandler constructed with this client. Login, user and room state live in private
 * fields. Besides reset, the protected setters and isCurrent checks are the only members that
 * change or test that state. Connection events reset the state and are then forwarded to the
 * IMCSClientDelegate. leaveRoom, sendRoomMessage, ejectUser and the attribute setters read
 * room.getId(), so they need a current room. Sending is fire-and-forget, and a failed send is only
 * logged.
 */
package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.internal.mcs.socket.IMCSSocket;
import com.zenmerix.connect.internal.mcs.socket.IMCSSocketDelegate;
import com.zenmerix.connect.internal.mcs.socket.MCSRawSocket;
import com.zenmerix.connect.internal.model.MCResult;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

//****************************************************************************************************
//****************************************************************************************************
public class MCSClient implements IMCSSocketDelegate {
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	private final static Logger LOG = Logger.getLogger(MCSClient.class.getName());
	/**
	 * Shared default for null options, attributes and message data. The same instance is put into
	 * outgoing messages, so adding entries to it would change every later default.
	 */
	private final static MCData EMPTY_DATA = new MCData();
	
	//****************************************************************************************************
	// BASICS
	//****************************************************************************************************
	private boolean			debug;
	/**
	 * Created by initSocket. The connection queries below all read their answer from it.
	 */
	private IMCSSocket		socket;
	
	//****************************************************************************************************
	// PUBLIC
	//****************************************************************************************************
	public void setDebug(boolean debug) {
		this.debug = debug;
		// Passes the flag on to the socket and the handler. Both exist once the constructor has
		// returned.
		this.socket.setDebug(debug);
		this.messageHandler.setDebug(debug);
	}
	
	public void setDelegate(IMCSClientDelegate delegate) {
		this.delegate = delegate;
	}
	
	//****************************************************************************************************
	// CONNECTION
	//****************************************************************************************************
	public boolean connect(String host, int port) {
		// Returns the socket's answer unchanged. State is cleared in onConnected, not here.
		return socket.connect(host, port);
	}
	
	public boolean disconnect() {
		// Clears state only when the socket reports success. onDisconnected clears it again when
		// that event arrives.
		if (socket.disconnect()) {
			reset();
			return true;
		}
		return false;
	}

	//****************************************************************************************************
	// API
	//****************************************************************************************************
	public void verifyAPI(String version) {
		if (debug) LOG.info( "verifyAPI() version: "+version);
		MCData data = new MCData();
		data.put(MCSProtocol.version, version);
		sendMessage(MCSProtocol.createSystemMessage(MCSProtocol.verifyAPI, data));
	}
	
	//****************************************************************************************************
	// USER
	//****************************************************************************************************
	public void loginUser(String appId) { 
		if (debug) LOG.info( "loginUser() appId: "+appId);
		loginUser(appId, null, null); 
	}
	public void loginUser(String appId, MCData options) { 
		if (debug) LOG.info( "loginUser() appId: "+appId+", options: "+options);
		loginUser(appId, options, null); 
	}
	public void loginUser(String appId, MCData options, MCData attributes) {
		if (debug) LOG.info( "loginUser() appId: "+appId+", options: "+options+", attributes: "+attributes);
		// Null arguments become EMPTY_DATA, so the message always carries both keys, with "{}"
		// when nothing is given.
		if (options == null) options = EMPTY_DATA;
		if (attributes == null) attributes = EMPTY_DATA;
		MCData data = new MCData();
		data.put(MCSProtocol.appId, appId);
		data.put(MCSProtocol.options, options);
		data.put(MCSProtocol.attributes, attributes);
		// Login is a system message, not addressed to an app or room. The appId here is stored
		// only when setLoggedIn is called.
		sendMessage(MCSProtocol.createSystemMessage(MCSProtocol.loginUser, data));
	}
	public void logoutUser() {
		if (debug) LOG.info( "logoutUser()");
		// Sends no data at all, rather than an empty map.
		sendMessage(MCSProtocol.createSystemMessage(MCSProtocol.logoutUser, null));
	}

	//****************************************************************************************************
	// ROOM
	//****************************************************************************************************
	public void createRoom() { 
		this.createRoom(null, null); 
	}
	public void createRoom(MCData options) {
		this.createRoom(options, null);
	}
	public void createRoom(MCData options, MCData attributes) {
		if (debug) LOG.info( "createRoom() options: "+options+", attributes: "+attributes);
		if (options == null) options = EMPTY_DATA;
		if (attributes == null) attributes = EMPTY_DATA;
		MCData data = new MCData();
		data.put(MCSProtocol.options, options);
		data.put(MCSProtocol.attributes, attributes);
		// Addressed with the appId stored by setLoggedIn. Before any login that value is null.
		sendMessage(MCSProtocol.createAppMessage(this.appId, MCSProtocol.createRoom, data));
	}
	public void joinRoom(String roomId) { 
		// Omitting the group joins as MCSProtocol.controller.
		this.joinRoom(roomId, MCSProtocol.controller); 
	}
	public void joinRoom(String roomId, String groupId) { 
		if (debug) LOG.info( "joinRoom() roomId: "+roomId+", groupId: "+groupId);
		MCData data = new MCData();
		data.put(MCSProtocol.roomId, roomId);
		data.put(MCSProtocol.groupId, groupId);
		// Addressed by the roomId argument, since the client has no current room until the join
		// completes.
		sendMessage(MCSProtocol.createRoomMessage(roomId, MCSProtocol.joinRoom, data));
	}
	public void leaveRoom() { 
		if (debug) LOG.info( "leaveRoom()");
		// Reads the current room's id, so it throws NullPointerException when isInRoom is false.
		sendMessage(MCSProtocol.createRoomMessage(room.getId(), MCSProtocol.leaveRoom, EMPTY_DATA));
	}
	
	//****************************************************************************************************
	// ROOM MESSAGES
	//****************************************************************************************************
	public void sendRoomMessage(String messageId) {
		this.sendRoomMessage(messageId, null, null);
	}
	public void sendRoomMessage(String messageId, MCData messageData) {
		this.sendRoomMessage(messageId, messageData, null);
	}
	public void sendRoomMessage(String messageId, MCData messageData, String target) {
		// For example, sendRoomMessage("x") sends id x, data {} and target MCSProtocol.all.
		if (messageData == null) messageData = EMPTY_DATA;
		if (target == null) target = MCSProtocol.all;
		if (debug) LOG.info( "sendRoomMessage() messageId: "+messageId+", messageData: "+messageData+", target: "+target);
		MCData data = new MCData();
		data.put(MCSProtocol.id, messageId);
		data.put(MCSProtocol.data, messageData);
		data.put(MCSProtocol.target, target);
		sendMessage(MCSProtocol.createRoomMessage(room.getId(), MCSProtocol.sendRoomMessage, data));
	}
	
	//****************************************************************************************************
	// MODERATION
	//****************************************************************************************************
	public void ejectUser(IMCUser user, String reason) {
		if (debug) LOG.info( "ejectUser() user: "+user+", reason: "+reason);
		MCData data = new MCData();
		// The user must be non-null, and the room must be current for the line below.
		data.put(MCSProtocol.userId, user.getId());
		data.put(MCSProtocol.reason, reason);
		sendMessage(MCSProtocol.createRoomMessage(room.getId(), MCSProtocol.ejectUser, data));
	}
	
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	public void setUserAttributes(String userId, MCData attributes) { 
		if (debug) LOG.info( "setUserAttributes() userId: "+userId+", attributes: "+attributes);
		// The looked-up user is dereferenced after the host check to fill in userId.
		IMCUser user = room.getUser(userId);
		// The host check is local and looks at the logged-in user, not the target. On failure,
		// code 1 goes to onError and nothing is sent.
		if (!room.isActiveHost(this.user)) {
			// error
			delegate.onError(new MCResult(1, "Must be active host to set user attributes"));
			return;
		}
		MCData data = new MCData();
		data.put(MCSProtocol.userId, user.getId());
		data.put(MCSProtocol.attributes, attributes);
		sendMessage(MCSProtocol.createRoomMessage(room.getId(), MCSProtocol.setUserAttributes, data)); 
	}
	public void setRoomAttributes(MCData attributes) {
		if (debug) LOG.info( "setRoomAttributes() attributes: "+attributes);
		// Checks the logged-in user, as setUserAttributes does.
		if (!room.isActiveHost(user)) {
			// error
			delegate.onError(new MCResult(1, "Must be active host to set room attributes"));
			return;
		}
		MCData data = new MCData();
		data.put(MCSProtocol.attributes, attributes);
		sendMessage(MCSProtocol.createRoomMessage(room.getId(), MCSProtocol.setRoomAttributes, data));
	}
	
	//****************************************************************************************************
	// SYSTEM
	//****************************************************************************************************
	public void ping() {
		if (debug) LOG.info( "ping()");
		MCData data = new MCData();
		// Milliseconds since the epoch, used as the ping's start time.
		data.put(MCSProtocol.start, (new Date()).getTime());
		sendMessage(MCSProtocol.createSystemMessage(MCSProtocol.ping, data));
	}

	//****************************************************************************************************
	// INTERNAL
	//****************************************************************************************************
	public IMCSClientDelegate getDelegate() { 
		return this.delegate; 
	}
	public String getHost() { 
		return this.socket.getHost(); 
	}
	public int getPort() { 
		return this.socket.getPort(); 
	}
	public boolean isConnected() { 
		return this.socket.isConnected(); 
	}
	public boolean isConnecting() { 
		return this.socket.isConnecting(); 
	}
	public boolean isDisconnecting() { 
		return this.socket.isDisconnecting(); 
	}
	public String getAppId() { 
		return this.appId; 
	}
	public IMCUser getUser() { 
		return this.user; 
	}
	public IMCRoom getRoom() { 
		return this.room; 
	}	
	public boolean isLoggedIn() { 
		return this.loggedIn; 
	}
	public boolean isInRoom() { 
		// Being in a room is defined only by the room field being non-null.
		return (this.room != null); 
	}
	
	//****************************************************************************************************
	// PROTECTED
	//****************************************************************************************************
	protected void reset() {
		// Clears user, room and the login flag but keeps appId. After a disconnect, getAppId still
		// returns the previous value and isCurrentAppId still matches it.
		this.user = null;
		this.room = null;
		this.loggedIn = false;
	}
	
	protected void setRoom(IMCRoom room) {
		this.room = room;
	}
	
	protected void setUser(IMCUser user) {
		this.user = user;
	}
	
	/**
	 * Sets the flag, appId and user together. This is the only place appId is written.
	 */
	protected void setLoggedIn(boolean loggedIn, String appId, IMCUser user) {
		this.loggedIn = loggedIn;
		this.appId = appId;
		this.user = user;
	}
	
	protected boolean isCurrentAppId(String appId) {
		// Uses Objects.equals, so with no stored appId a null argument matches and returns true.
		return Objects.equals(appId, this.appId);
	}
	
	protected boolean isCurrentRoomId(String roomId) {
		// Returns false instead of dereferencing when not in a room. A present room is expected to
		// have a non-null id.
		if (room == null) return false;
		return room.getId().equals(roomId);
	}
	
	//****************************************************************************************************
	// PRIVATE
	//****************************************************************************************************
	private void sendMessage(MCData message) {
		if (debug) LOG.info( "sendMessage() message: "+message);
		try {
			// JSONValue serializes the nested MCData maps as JSON objects. Any exception is logged
			// and dropped, so neither the caller nor the delegate learns that the send failed.
			socket.send(JSONValue.toJSONString(message));
		} catch (Exception e) {
			LOG.info("sendMessage() FAILED: "+e);
		}
	}
	
	//****************************************************************************************************
	// SOCKET DELEGATE
	//****************************************************************************************************
	public void onConnected(IMCResult result) {
		if (debug) LOG.info( "onConnected() result: "+result);
		// Drops any user or room left over from an earlier session before the delegate hears of
		// the new connection.
		reset();
		delegate.onConnected(result);
	}
	
	public void onDisconnected(IMCResult result) {
		if (debug) LOG.info( "onDisconnected() result: "+result);
		reset();
		delegate.onDisconnected(result);
	}
	
	public void onConnectionLost(IMCResult result) {
		if (debug) LOG.info( "onConnectionLost() result: "+result);
		reset();
		delegate.onConnectionLost(result);
	}
	
	public void onError(IMCResult result) {
		if (debug) LOG.info( "onError() result: "+result);
		delegate.onError(result);
	}
	
	public void onData(String data) {
		if (debug) LOG.info( "onData() data: "+data);
		// parse json data
		MCData message = null;
		try {
			// A top-level value that is not a JSON object fails the MCData cast here and is
			// reported as a parse failure.
			message = (MCData) jsonParser.parse(data, jsonContainerFactory);
		} catch (Exception e) {
			LOG.info("onData() FAILED TO PARSE MESSAGE: "+e);
			delegate.onError(new MCResult(1, "Failed to parse message"));
			return;
		}
		// handle message
		try {
			// Exceptions from the handler are caught so they do not reach the socket that called
			// onData. They are reported to the delegate with code 1.
			messageHandler.handleMessage(message);
		} catch (Exception e) {
			LOG.info("onData() FAILED TO HANDLE MESSAGE: "+e);
			e.printStackTrace();
			delegate.onError(new MCResult(1, "Failed to handle message"));
		}
	}
	
	//****************************************************************************************************
	// DEFAULT CREATION METHODS
	//****************************************************************************************************
	public MCSClient(IMCSClientDelegate delegate) {
		// Many paths call the delegate without a null check, so a null delegate is refused here
		// with an Error. setDelegate performs no such check.
		if (delegate == null) throw new Error("Delegate can not be null");
		this.delegate = delegate;
		// The parser and socket are created before the handler. messageHandler is assigned last,
		// after the socket already holds a reference to this client.
		initParser();
		initSocket();
		this.messageHandler = new MCSMessageHandler(this);
	}
	
	protected void initParser() {
		this.jsonContainerFactory = new ContainerFactory() {
			public List<Object> creatArrayContainer() {
				return new ArrayList<Object>();
			}
			public Map<String,Object> createObjectContainer() {
				return new MCData();
			}
		};
		this.jsonParser = new JSONParser();
	}
	
	protected void initSocket() {
		// Lets initSocket be called again: a connected old socket is disconnected before it is
		// replaced.
		destroySocket();
		this.socket = new MCSRawSocket(this);
	}
	
	protected void destroySocket() {
		// Only a socket that reports itself connected is disconnected. One that is still
		// connecting is simply dropped.
		if (this.socket != null && this.socket.isConnected()) this.socket.disconnect();
		this.socket = null;
	}
	
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	private boolean					loggedIn;
	private IMCUser 				user;
	private IMCRoom 				room;
	/**
	 * Written only by setLoggedIn and left in place by reset.
	 */
	private String					appId;
	
	// MESSAGE HANDLING
	private MCSMessageHandler		messageHandler;
	private ContainerFactory		jsonContainerFactory;
	private JSONParser				jsonParser;
	
	/**
	 * Assigned non-null by the constructor and replaceable through setDelegate.
	 */
	private IMCSClientDelegate		delegate;
}
