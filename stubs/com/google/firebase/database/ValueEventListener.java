package com.google.firebase.database;

/** Stand-in for the client's listener: see FirebaseDatabase. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
