/*
 * A stand-in for the connect service's servers, MCP and MCS, for the tests and the example: not the
 * real service. It answers only what the library sends, from what it was sent and what it holds.
 *
 * MCP: HTTP at /Runtime/room, methods create, join and getRandomPublicRoom.
 * MCS: TCP, each message UTF-8 JSON ended by one NUL byte, with the keys of MCSProtocol.
 */
package com.zenmerix.connect.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class ConnectServerStub {

  /** The API versions this stand-in admits, as answered to sys vapi. */
  private static final String API_MIN = "1.1";
  private static final String API_MAX = "1.1";

  private final HttpServer mcp;
  private final ServerSocket mcs;
  private final List<Connection> connections = new ArrayList<>();
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private final Set<String> clientIds = new HashSet<>();
  private final Random random = new Random();
  private int lastId;

  /** Listens on loopback; port 0 takes a free one. */
  public ConnectServerStub(int mcpPort, int mcsPort) throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    mcs = new ServerSocket(mcsPort, 50, loopback);
    mcp = HttpServer.create(new InetSocketAddress(loopback, mcpPort), 0);
    mcp.createContext("/Runtime/room", this::handleMcp);
    mcp.start();
    new Thread(this::accept, "mcs-accept").start();
  }

  public int getMcpPort() {
    return mcp.getAddress().getPort();
  }

  public int getMcsPort() {
    return mcs.getLocalPort();
  }

  /** Stops both servers and closes every MCS connection. */
  public void stop() throws IOException {
    mcp.stop(0);
    mcs.close();
    synchronized (this) {
      for (Connection connection : connections) {
        connection.socket.close();
      }
    }
  }

  /** Sends sys osb {id, msg} to every connection. */
  public synchronized void broadcast(String id, String text) {
    for (Connection connection : connections) {
      connection.send(message("sys", "osb", null, null, object("id", id, "msg", text)));
    }
  }

  // ================================ MCP ================================

  private void handleMcp(HttpExchange exchange) throws IOException {
    Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
    if ("POST".equals(exchange.getRequestMethod())) {
      params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }
    byte[] body = mcpReply(params).toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        String[] parts = pair.split("=", 2);
        params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  private synchronized JSONObject mcpReply(Map<String, String> params) {
    String appKey = params.get("appKey");
    String method = String.valueOf(params.get("method"));
    if (method.equals("create")) {
      JSONObject options = (JSONObject) JSONValue.parse(String.valueOf(params.get("options")));
      String code;
      do {
        code = String.format("%04d", random.nextInt(10000));
      } while (findRoom(appKey, code) != null);
      Room room = new Room(appKey, "r" + (++lastId), code, options == null ? null : (String) options.get("name"));
      rooms.put(room.id, room);
      return handOut(room);
    }
    if (method.equals("join")) {
      Room room = findRoom(appKey, params.get("code"));
      return room != null ? handOut(room) : result(1, "No room with code " + params.get("code"));
    }
    if (method.equals("getRandomPublicRoom")) {
      List<Room> candidates = new ArrayList<>();
      for (Room room : rooms.values()) {
        if (room.appKey.equals(appKey)) {
          candidates.add(room);
        }
      }
      if (candidates.isEmpty()) {
        return result(1, "No public room for " + appKey);
      }
      JSONObject reply = result(0, null);
      reply.put("room", object("code", candidates.get(random.nextInt(candidates.size())).code));
      return reply;
    }
    return result(1, "Unknown method " + method);
  }

  private Room findRoom(String appKey, String code) {
    for (Room room : rooms.values()) {
      if (room.appKey.equals(appKey) && room.code.equals(code)) {
        return room;
      }
    }
    return null;
  }

  /** Hands out a new client id for the room, and says where MCS listens. */
  private JSONObject handOut(Room room) {
    String clientId = "u" + (++lastId);
    clientIds.add(clientId);
    JSONObject reply = result(0, null);
    reply.put("server", object("host", mcs.getInetAddress().getHostAddress(), "rport", getMcsPort()));
    reply.put("client", object("id", clientId));
    reply.put("room", object("id", room.id, "code", room.code));
    return reply;
  }

  // ================================ MCS ================================

  private void accept() {
    try {
      while (true) {
        Connection connection = new Connection(mcs.accept());
        synchronized (this) {
          connections.add(connection);
        }
        new Thread(connection, "mcs-connection").start();
      }
    } catch (IOException e) {
      // closed by stop()
    }
  }

  private synchronized void handle(Connection from, JSONObject message) {
    String command = message.get("s") + " " + message.get("cmd");
    JSONObject data = (JSONObject) message.get("data");
    if (command.equals("sys vapi")) {
      String version = String.valueOf(data.get("version"));
      boolean ok = version.compareTo(API_MIN) >= 0 && version.compareTo(API_MAX) <= 0;
      from.send(message("sys", "ovapi", null, ok ? null : result(1, "API version " + version + " not supported"),
          object("api", object("min", API_MIN, "max", API_MAX))));
    } else if (command.equals("sys lnu")) {
      JSONObject options = (JSONObject) data.get("options");
      String id = (String) options.get("id");
      if (!clientIds.contains(id)) {
        from.send(message("sys", "olnu", null, result(1, "Unknown client id " + id), null));
        return;
      }
      JSONObject attributes = (JSONObject) data.get("attributes");
      from.user = object("id", id, "name", options.get("name"), "attributes", attributes != null ? attributes : new JSONObject());
      from.send(message("sys", "olnu", null, null, object("aid", data.get("aid"), "user", from.user)));
    } else if (command.equals("sys png")) {
      from.send(message("sys", "opng", null, null, object("start", data.get("start"))));
    } else if (command.equals("rm jr")) {
      Room room = rooms.get(message.get("rid"));
      if (room == null || from.user == null || from.room != null) {
        from.send(message("rm", "ojr", (String) message.get("rid"), result(1, "Can not join room " + message.get("rid")), null));
        return;
      }
      from.room = room;
      from.groupId = (String) data.get("gid");
      if (room.hostId == null && "host".equals(from.groupId)) {
        room.hostId = from.userId();
      }
      room.members.add(from);
      from.send(message("rm", "ojr", room.id, null, object("rm", room.toJson())));
      room.sendToMembers(from, "ouj", object("gid", from.groupId, "user", from.user));
    } else if (from.room != null && from.room.id.equals(message.get("rid"))) {
      handleRoom(from, from.room, (String) message.get("cmd"), data);
    }
  }

  private void handleRoom(Connection from, Room room, String command, JSONObject data) {
    if (command.equals("lr")) {
      leave(from);
      from.send(message("rm", "olr", room.id, null, null));
    } else if (command.equals("srm")) {
      String target = (String) data.get("target");
      JSONObject received = object("fuid", from.userId(), "target", target, "id", data.get("id"), "data", data.get("data"));
      for (Connection member : room.members) {
        if (member != from && (target.equals("all") || target.equals(member.groupId) || target.equals(member.userId()))) {
          member.send(message("rm", "orrm", room.id, null, received));
        }
      }
    } else if (command.equals("eju")) {
      Connection ejected = room.member((String) data.get("uid"));
      if (ejected != null) {
        ejected.send(message("rm", "oej", room.id, null, object("fuid", from.userId(), "reason", data.get("reason"))));
        leave(ejected);
      }
    } else if (command.equals("sua")) {
      Connection member = room.member((String) data.get("uid"));
      if (member != null) {
        ((JSONObject) member.user.get("attributes")).putAll((JSONObject) data.get("attributes"));
        room.sendToMembers(null, "ouac", object("uid", member.userId(), "attributes", data.get("attributes")));
      }
    } else if (command.equals("sra")) {
      room.attributes.putAll((JSONObject) data.get("attributes"));
      room.sendToMembers(null, "orac", object("attributes", data.get("attributes")));
    }
  }

  /**
   * Takes the connection out of its room and tells the others; when it was the active host, the
   * next host takes over, or with none left the room shuts down.
   */
  private void leave(Connection leaver) {
    Room room = leaver.room;
    leaver.room = null;
    room.members.remove(leaver);
    room.sendToMembers(null, "oul", object("uid", leaver.userId()));
    if (!leaver.userId().equals(room.hostId)) {
      return;
    }
    room.hostId = null;
    for (Connection member : room.members) {
      if ("host".equals(member.groupId)) {
        room.hostId = member.userId();
        room.sendToMembers(null, "ohc", object("hid", room.hostId));
        return;
      }
    }
    room.sendToMembers(null, "osu", null);
    for (Connection member : room.members) {
      member.room = null;
    }
    rooms.remove(room.id);
  }

  private synchronized void closed(Connection connection) {
    connections.remove(connection);
    if (connection.room != null) {
      leave(connection);
    }
  }

  // ================================ JSON ================================

  private static JSONObject object(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      object.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return object;
  }

  private static JSONObject result(int code, String text) {
    JSONObject result = code == 0 ? object("code", 0) : object("code", code, "msg", text);
    return object("result", result);
  }

  /** A message of the service; result is an object holding "result", or null for a success. */
  private static JSONObject message(String service, String command, String roomId, JSONObject result, JSONObject data) {
    JSONObject message = object("s", service, "cmd", command, "data", data != null ? data : new JSONObject());
    message.putAll(result != null ? result : result(0, null));
    if (roomId != null) {
      message.put("rid", roomId);
    }
    return message;
  }

  // ================================ STATE ================================

  private static class Room {
    final String appKey;
    final String id;
    final String code;
    final String name;
    final JSONObject attributes = new JSONObject();
    /** In the order they joined. */
    final List<Connection> members = new ArrayList<>();
    String hostId;

    Room(String appKey, String id, String code, String name) {
      this.appKey = appKey;
      this.id = id;
      this.code = code;
      this.name = name;
    }

    Connection member(String userId) {
      for (Connection member : members) {
        if (member.userId().equals(userId)) {
          return member;
        }
      }
      return null;
    }

    /** Sends the room message to every member but the one given. */
    void sendToMembers(Connection except, String command, JSONObject data) {
      for (Connection member : members) {
        if (member != except) {
          member.send(message("rm", command, id, null, data));
        }
      }
    }

    JSONObject toJson() {
      JSONObject groups = new JSONObject();
      for (Connection member : members) {
        JSONObject group = (JSONObject) groups.computeIfAbsent(member.groupId, g -> object("map", new JSONObject()));
        ((JSONObject) group.get("map")).put(member.userId(), member.user);
      }
      return object("id", id, "code", code, "name", name, "attributes", attributes,
          "users", object("hid", hostId, "groups", object("map", groups)));
    }
  }

  private class Connection implements Runnable {
    final Socket socket;
    JSONObject user;
    Room room;
    String groupId;

    Connection(Socket socket) {
      this.socket = socket;
    }

    String userId() {
      return (String) user.get("id");
    }

    public void run() {
      try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
          if (b != 0) {
            text.write(b);
            continue;
          }
          Object message = JSONValue.parse(text.toString(StandardCharsets.UTF_8));
          text.reset();
          if (message instanceof JSONObject) {
            handle(this, (JSONObject) message);
          }
        }
      } catch (IOException e) {
        // the connection is gone
      }
      closed(this);
    }

    synchronized void send(JSONObject message) {
      try {
        OutputStream out = socket.getOutputStream();
        out.write(message.toJSONString().getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
      } catch (IOException e) {
        // the reader sees the connection close
      }
    }
  }

  /**
   * Arguments: the MCP port and the MCS port, 8090 and 8091 by default. A line "broadcast ID TEXT"
   * on standard input sends a system broadcast; it serves on when standard input closes.
   */
  public static void main(String[] args) throws IOException {
    ConnectServerStub stub = new ConnectServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
        args.length > 1 ? Integer.parseInt(args[1]) : 8091);
    System.out.println("Connect stand-in listening: MCP http://localhost:" + stub.getMcpPort()
        + "/Runtime/room, MCS localhost:" + stub.getMcsPort());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      String[] parts = line.trim().split(" ", 3);
      if (parts.length == 3 && parts[0].equals("broadcast")) {
        stub.broadcast(parts[1], parts[2]);
      }
    }
  }
}
