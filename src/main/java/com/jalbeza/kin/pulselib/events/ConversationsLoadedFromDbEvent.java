package com.jalbeza.kin.pulselib.events;

/**
 * Published whenever conversations are loaded from the local DB.
 */
public class ConversationsLoadedFromDbEvent {
}
