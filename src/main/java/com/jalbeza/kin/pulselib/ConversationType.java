/*
 * Maps each conversation type to the integer carried in control messages and back.
 * getConversationType returns null for any value other than 0, 1 or 2, and joinConversation drops
 * such messages.
 */
package com.jalbeza.kin.pulselib;

import android.support.annotation.Nullable;
import android.util.SparseArray;

public enum ConversationType
{
    CONVERSATION_TYPE_1_TO_1 (0),
    CONVERSATION_TYPE_GROUP(1),
    CONVERSATION_TYPE_FAMILY(2);

    private final int value;
    ConversationType(int valueIn)
    {
        this.value = valueIn;
    }
    public int getValue()
    {
        return this.value;
    }

    private static SparseArray<ConversationType> intToTypeMap
            = new SparseArray<>(3);

    static
    {
        intToTypeMap.put(0, CONVERSATION_TYPE_1_TO_1);
        intToTypeMap.put(1, CONVERSATION_TYPE_GROUP);
        intToTypeMap.put(2, CONVERSATION_TYPE_FAMILY);
    }

    @Nullable
    public static ConversationType getConversationType(int i)
    {
        return intToTypeMap.get(i);
    }
}
