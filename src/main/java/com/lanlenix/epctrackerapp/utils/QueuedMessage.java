package com.lanlenix.epctrackerapp.utils;

/**
 * Types shared by the chat messages queued for the XMPP rooms.
 */
public class QueuedMessage {

    /**
     * Kind of entity a chat room belongs to. Intents carry it by name(); the downloaded-document
     * broadcast carries its ordinal, so the order must not change.
     */
    public enum RoomType {
        ACTIVITY,
        INCIDENCE
    }
}
