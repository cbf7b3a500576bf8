package com.google.firebase.database;

/** Stand-in for the client's error report: see FirebaseDatabase. The in-memory tree raises none. */
public class DatabaseError {

    public RuntimeException toException() {
        return new IllegalStateException("Database error");
    }
}
