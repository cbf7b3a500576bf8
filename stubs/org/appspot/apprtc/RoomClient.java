package org.appspot.apprtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the call's host, the WebRTC media engine and room server, which can't run here: it
 * pairs the two users who join one room id and tells each when the other joins or leaves.
 */
public class RoomClient {

    public interface Events {
        void onPeerJoined();

        void onPeerLeft();
    }

    private static final Map<String, List<RoomClient>> rooms = new HashMap<>();

    private final String roomId;
    private final Events events;

    public RoomClient(String roomId, Events events) {
        this.roomId = roomId;
        this.events = events;
    }

    public void join() {
        List<RoomClient> room = rooms.computeIfAbsent(roomId, id -> new ArrayList<>());
        room.add(this);
        if (room.size() == 2) {
            room.get(0).events.onPeerJoined();
            events.onPeerJoined();
        }
    }

    public void leave() {
        List<RoomClient> room = rooms.get(roomId);
        if (room == null || !room.remove(this)) return;
        if (room.isEmpty()) rooms.remove(roomId);
        for (RoomClient other : new ArrayList<>(room)) other.events.onPeerLeft();
    }
}
