/*
 * Makes room requests over HTTP to a fixed host and port and reports each outcome to an
 * IMCPClientDelegate. createRoom and joinRoom pass a parameter map to performPost, while
 * getRandomPublicRoom builds a query string for performGet. All three treat a response starting
 * with HttpHelper.HTTP_RESPONSE_ERROR as a failure. Otherwise they parse the body into MCData,
 * extract the result with MCSProtocol.resultFromMessage and hand the rest to the delegate. Each
 * failure path reports code 1 with null data and returns before the later steps.
 */
package com.zenmerix.connect.internal.mcp;

import com.zenmerix.connect.internal.mcs.MCSProtocol;
import com.zenmerix.connect.internal.model.MCResult;
import com.zenmerix.connect.internal.util.HttpHelper;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.MCData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

//****************************************************************************************************
public class MCPClient {
	//****************************************************************************************************
	// ATTRIBUTES
	//****************************************************************************************************
	private final static Logger LOG = Logger.getLogger(MCPClient.class.getName());
	
	// BASICS
	private IMCPClientDelegate delegate;
	/**
	 * When true, the URL, parameters and raw response are logged. Failures are logged whatever its
	 * value.
	 */
	private	boolean				debug = false;
	private HttpHelper			http;

	// CONNECTION
	private	String				host;
	private int 				port;
	private String				endPoint = "/Runtime/room";
	
	// JSON
	private ContainerFactory	jsonContainerFactory;
	/**
	 * One parser is shared by all requests. The container factory is passed on each parse call.
	 */
	private JSONParser			jsonParser;
	
	
	//****************************************************************************************************
	// PUBLIC
	//****************************************************************************************************
		
	public MCPClient(IMCPClientDelegate delegate, String host, int port) {
		this.delegate = delegate;
		this.host = host;
		this.port = port;
		this.http = new HttpHelper();
		initParser();
	}
	
	/**
	 * Called from the constructor. Each request casts the parse result to MCData, so a response
	 * whose top level is a JSON array or scalar fails that cast inside the try and takes the
	 * parse-failure path.
	 */
	protected void initParser() {
		// JSON objects are decoded into MCData and arrays into lists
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

	private void log(String msg) {
		LOG.info("MCPClient: "+msg);
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public IMCPClientDelegate getDelegate() {
		return delegate;
	}
	
	public void setDelegate(IMCPClientDelegate delegate) {
		this.delegate = delegate;
	}
	

	/**
	 * Passing null options makes the overload below send an empty MCData, which serializes as
	 * "{}".
	 */
	public void createRoom(String appKey) { 
		this.createRoom(appKey, null);
	}
	
	public void createRoom(String appKey, MCData options) {
		if (options == null) options = new MCData();
		String url = "http://"+host+":"+port+endPoint;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "create");
		params.put("appKey", appKey);
		String optionsString = null;
		try {
			// The options are sent as one JSON string under "options", not as separate form
			// fields. If serializing throws, the exception message is reported with code 1 and
			// nothing is posted.
			optionsString = JSONValue.toJSONString(options);
		} catch (Exception e) {
			log("createRoom() FAILED: "+e);
			delegate.onCreateMCPRoom(new MCResult(1, e.getMessage()), null);
			return;
		}
		params.put("options", optionsString);
		if (debug) log("createRoom() url: "+url+", params: "+params);
		// An error comes back as response text, not as an exception. The check below treats the
		// error prefix as failure and passes the whole text as the message.
		String response = this.http.performPost(url, params);
		if (debug) log("createRoom() response: "+response);
		if (response.startsWith(HttpHelper.HTTP_RESPONSE_ERROR)) {
			log("createRoom() FAILED: "+response);
			delegate.onCreateMCPRoom(new MCResult(1, response), null);
			return;
		}
		// parse response
		MCData message = null;
		try {
			message = (MCData) jsonParser.parse(response, jsonContainerFactory);
		} catch (Exception e) {
			log("createRoom() FAILED TO PARSE MESSAGE: "+e);
			delegate.onCreateMCPRoom(new MCResult(1, e.getMessage()), null);
			return;
		}
		// The result entry is removed after extraction so the delegate data holds only the
		// payload. For example, a response with a result entry and two other keys reaches the
		// delegate with just those two keys.
		IMCResult result = MCSProtocol.resultFromMessage(message);
		message.remove(MCSProtocol.result);
		delegate.onCreateMCPRoom(result, message);
	}
	
	/**
	 * Follows the same flow as createRoom but has no options to serialize. The room code is posted
	 * under "code".
	 */
	public void joinRoom(String appKey, String roomCode) {
		String url = "http://"+host+":"+port+endPoint;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "join");
		params.put("appKey", appKey);
		params.put("code", roomCode);
		if (debug) log("joinRoom() url: "+url+", params: "+params);
		String response = this.http.performPost(url, params);
		if (debug) log("joinRoom() response: "+response);
		if (response.startsWith(HttpHelper.HTTP_RESPONSE_ERROR)) {
			log("joinRoom() FAILED: "+response);
			delegate.onJoinMCPRoom(new MCResult(1, response), null);
			return;
		}
		// parse response
		MCData message = null;
		try {
			message = (MCData) jsonParser.parse(response, jsonContainerFactory);
		} catch (Exception e) {
			log("joinRoom() FAILED TO PARSE MESSAGE: "+e);
			delegate.onJoinMCPRoom(new MCResult(1, e.getMessage()), null);
			return;
		}
		IMCResult result = MCSProtocol.resultFromMessage(message);
		message.remove(MCSProtocol.result);
		delegate.onJoinMCPRoom(result, message);
	}
	
	/**
	 * Sends a GET with the parameters concatenated into the URL. For example, appKey abc gives
	 * "<endPoint>?method=getRandomPublicRoom&appKey=abc".
	 */
	public void getRandomPublicRoom(String appKey) {
		String url = "http://"+host+":"+port+endPoint;
		url += "?method=getRandomPublicRoom";
		url += "&appKey="+appKey;
		if (debug) log("getRandomPublicRoom() url: "+url);
		String response = this.http.performGet(url);
		if (debug) log("getRandomPublicRoom() response: "+response);
		if (response.startsWith(HttpHelper.HTTP_RESPONSE_ERROR)) {
			log("getRandomPublicRoom() FAILED: "+response);
			delegate.onGetMCPRandomPublicRoom(new MCResult(1, response), null);
			return;
		}
		// parse response
		MCData message = null;
		try {
			message = (MCData) jsonParser.parse(response, jsonContainerFactory);
		} catch (Exception e) {
			log("getRandomPublicRoom() FAILED TO PARSE MESSAGE: "+e);
			delegate.onGetMCPRandomPublicRoom(new MCResult(1, e.getMessage()), null);
			return;
		}
		IMCResult result = MCSProtocol.resultFromMessage(message);
		message.remove(MCSProtocol.result);
		delegate.onGetMCPRandomPublicRoom(result, message);
	}
}
