package com.welvaren.push.stubs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welvaren.push.DeviceInfo;
import com.welvaren.push.proto.CmdType;
import com.welvaren.push.proto.Message;
import com.welvaren.push.proto.MessageBatch;
import com.welvaren.push.proto.Packet;
import com.welvaren.push.proto.PushMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push server, on 127.0.0.1: it reads each client's packets, remembers which
 * connection logged in with which app uid, answers a login (CMD_GET_MESSAGE) with a batch of the
 * messages queued for that app uid and a heartbeat with command 4, and delivers at once a message
 * queued while its client is connected. Frames are a four-byte length, then the bytes.
 */
public class PushServer {
    private final ServerSocket serverSocket;
    private final Map<String, List<String>> queued = new HashMap<String, List<String>>();
    private final Map<String, DataOutputStream> connections = new HashMap<String, DataOutputStream>();
    private final Map<String, String> config = new LinkedHashMap<String, String>();

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Queues a message, JSON text, for an app uid; a connected client gets it at once. */
    public synchronized void queue(String appUid, String message) {
        queued.computeIfAbsent(appUid, key -> new ArrayList<String>()).add(message);
        DataOutputStream out = connections.get(appUid);
        if (out != null) {
            try {
                deliver(appUid, out);
            } catch (IOException e) {
                connections.remove(appUid);
            }
        }
    }

    /** A config entry, such as get_message_interval, sent with each batch of messages. */
    public synchronized void setConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized boolean isLoggedIn(String appUid) {
        return connections.containsKey(appUid);
    }

    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (DataOutputStream out : connections.values()) {
                out.close();
            }
            connections.clear();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "push-server-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String appUid = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Packet packet = Packet.parseFrom(frame);
                synchronized (this) {
                    if (packet.getCmd() == CmdType.CMD_GET_MESSAGE) {
                        appUid = packet.getAppUid();
                        connections.put(appUid, out);
                        deliver(appUid, out);
                    } else {
                        write(out, new MessageBatch(CmdType.CMD_HEART_BEAT, new ArrayList<Message>(), null));
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                if (appUid != null && connections.get(appUid) == out) {
                    connections.remove(appUid);
                }
            }
        }
    }

    private void deliver(String appUid, DataOutputStream out) throws IOException {
        List<Message> messages = new ArrayList<Message>();
        for (String content : queued.getOrDefault(appUid, new ArrayList<String>())) {
            messages.add(new Message(content));
        }
        List<PushMessage> entries = null;
        if (!config.isEmpty()) {
            entries = new ArrayList<PushMessage>();
            for (Map.Entry<String, String> entry : config.entrySet()) {
                entries.add(DeviceInfo.buildMessage(entry.getKey(), entry.getValue()));
            }
        }
        write(out, new MessageBatch(CmdType.CMD_GET_MESSAGE, messages, entries));
        queued.remove(appUid);
    }

    private static void write(DataOutputStream out, MessageBatch batch) throws IOException {
        byte[] bytes = batch.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
