package com.welvaren.push;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Keeps the socket to the push server at PushClientService.sAddr and sPort: logs in with the login
 * packet, hands each frame the server sends to the DataReceiver, sends the heartbeat packet when
 * nothing comes for the interval, and connects again after a broken connection. A frame on the
 * socket is its length as four bytes, then its bytes.
 */
public class Listener extends Thread {
    static final int STATE_WAITING = 0;
    static final int STATE_CONNECTED = 1;
    static final int STATE_BROKEN = 2;
    static final int STATE_STOPPED = 3;

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int RETRY_DELAY = 3000;

    private final ResultCallback callback;
    private final DataReceiver receiver;
    private final Pauser pauser = new Pauser(this);

    /**
     * Set by other threads and read by the listener thread; run compares it by identity to tell a
     * new login packet from the old one.
     */
    volatile byte[] loginPacket = null;
    private volatile byte[] heartBeatPacket = null;
    /**
     * The read timeout in milliseconds: silence this long sends a heartbeat.
     */
    volatile int interval = 300000;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private volatile Socket socket = null;

    public Listener(ResultCallback callback, DataReceiver receiver) {
        super("push-listener");
        this.callback = callback;
        this.receiver = receiver;
    }

    public void setHeartBeatPacket(byte[] packet) {
        heartBeatPacket = packet;
    }

    /** Takes effect at once: a connection made with the previous packet is dropped. */
    public void setLoginPacket(byte[] packet) {
        loginPacket = packet;
        // Closing the socket makes the blocked read fail and connect end; run then sees the new
        // packet and connects again without the retry delay.
        drop();
        pauser.wakeUp();
    }

    public void setInterval(int milliseconds) {
        interval = milliseconds;
    }

    public void pauseSocket() {
        paused = true;
        drop();
        pauser.wakeUp();
    }

    public void resumeSocket() {
        paused = false;
        pauser.wakeUp();
    }

    public void stopSocket() {
        stopped = true;
        drop();
        pauser.wakeUp();
    }

    @Override
    public void run() {
        while (!stopped && !isInterrupted()) {
            // The state is read inside the Pauser's lock, so a wakeUp can't come between the check
            // and the wait and be lost.
            synchronized (pauser) {
                if (!stopped && (paused || loginPacket == null)) {
                    callback.onResult(STATE_WAITING, "waiting for " + (paused ? "resume" : "login packet"));
                    pauser.pause(0);
                    continue;
                }
            }
            // Taken once, so this connection and the retry check after it use the same packet.
            byte[] login = loginPacket;
            try {
                connect(login);
            } catch (IOException e) {
                callback.onResult(STATE_BROKEN, "connection broken: " + e);
            } finally {
                // Closed on every way out, including a plain return from connect when the state
                // changed.
                drop();
                socket = null;
            }
            synchronized (pauser) {
                // Waits RETRY_DELAY before reconnecting only when nothing changed; a stop, a pause
                // or a new packet skips the wait.
                if (!stopped && !paused && loginPacket == login) {
                    pauser.pause(RETRY_DELAY);
                }
            }
        }
        // Reported once, after the loop ends for good.
        callback.onResult(STATE_STOPPED, "stopped");
    }

    private void connect(byte[] login) throws IOException {
        Socket s = new Socket();
        // Published before the check, so a drop from another thread either comes first and its
        // flag is seen by the check, or closes this socket.
        socket = s;
        if (stopped || paused || loginPacket != login) {
            return;
        }
        s.connect(new InetSocketAddress(PushClientService.sAddr, PushClientService.sPort), CONNECT_TIMEOUT);
        callback.onResult(STATE_CONNECTED, "connected to " + PushClientService.sAddr + ":" + PushClientService.sPort);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        send(out, login);
        while (true) {
            // Set on each round, so a new interval applies from the next read.
            s.setSoTimeout(interval);
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException e) {
                // A timeout only means silence: the heartbeat is sent and the wait starts again on
                // the same connection.
                send(out, heartBeatPacket);
                continue;
            }
            if (first < 0) {
                throw new IOException("closed by server");
            }
            // Big-endian: bytes 0, 0, 1, 2 give 258. A first byte of 128 or more makes the length
            // negative.
            int length = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
            if (length < 0) {
                throw new IOException("bad frame length " + length);
            }
            byte[] frame = new byte[length];
            in.readFully(frame);
            // Each frame gets its own array, so the receiver may keep it.
            receiver.onData(frame, 0, length);
        }
    }

    private static void send(DataOutputStream out, byte[] packet) throws IOException {
        // The same framing that connect reads: a four-byte length, then the bytes.
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
    }

    private void drop() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
