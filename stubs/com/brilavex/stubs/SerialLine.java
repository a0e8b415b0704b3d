package com.brilavex.stubs;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the far end of a serial line, the hardware device itself, found by the device path
 * that the port was opened with. The caller scripts it: the replies the device gives, one released
 * each time the port sends a frame (an empty reply where the device says nothing), and it records
 * each frame sent. It parses no frame and computes no answer.
 */
public final class SerialLine {
    private static final Map<String, SerialLine> LINES = new HashMap<>();

    private final Deque<byte[]> replies = new ArrayDeque<>();
    private final List<byte[]> sent = new ArrayList<>();
    private byte[] pending = new byte[0];

    private static String key(String path) {
        return new File(path).getAbsolutePath();
    }

    /** The line at path, emptied of earlier replies and frames, giving these replies in turn. */
    public static synchronized SerialLine script(String path, byte[]... replies) {
        SerialLine line = at(path);
        synchronized (line) {
            line.replies.clear();
            line.sent.clear();
            line.pending = new byte[0];
        }
        return line.then(replies);
    }

    /** The line at path; one with nothing scripted when there is none yet. */
    public static synchronized SerialLine at(String path) {
        return LINES.computeIfAbsent(key(path), k -> new SerialLine());
    }

    /** Adds replies after those already scripted. */
    public synchronized SerialLine then(byte[]... more) {
        replies.addAll(Arrays.asList(more));
        return this;
    }

    /** Each frame the port has sent, in order. */
    public synchronized List<byte[]> sent() {
        return new ArrayList<>(sent);
    }

    /** The last frame the port sent. */
    public synchronized byte[] last() {
        return sent.get(sent.size() - 1);
    }

    /** The port sends a frame: it is recorded and the next scripted reply becomes pending. */
    public synchronized void send(byte[] frame) {
        sent.add(frame.clone());
        byte[] reply = replies.poll();
        if (reply != null) {
            byte[] more = Arrays.copyOf(pending, pending.length + reply.length);
            System.arraycopy(reply, 0, more, pending.length, reply.length);
            pending = more;
        }
    }

    /** Takes what is pending, at most max bytes and at most buf's length. */
    public synchronized int read(byte[] buf, int max) {
        int n = Math.max(0, Math.min(pending.length, Math.min(max, buf.length)));
        System.arraycopy(pending, 0, buf, 0, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }

    /** Drops what is pending and returns its count. */
    public synchronized int clear() {
        int n = pending.length;
        pending = new byte[0];
        return n;
    }
}
