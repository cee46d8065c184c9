/*
 * Holds one entry of a message list: an integer type, an optional note and an optional date, with
 * value equality over all three fields.
 */
package com.velrelix.data.model

import java.util.Date

class MessageItem {
    val Type: Int
    val NoteItem:NoteItem?
    val DateObj: Date?

    constructor(type: Int, noteItem: NoteItem?, date: Date?) {
        Type = type
        NoteItem = noteItem
        DateObj=date
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageItem) return false

        if (Type != other.Type) return false
        if (NoteItem != other.NoteItem) return false
        if (DateObj != other.DateObj) return false

        return true
    }

    /**
     * Combines the three fields with the usual multiply-by-31 scheme, counting a null as 0, so
     * equal items always hash alike.
     */
    override fun hashCode(): Int {
        var result = Type
        result = 31 * result + (NoteItem?.hashCode() ?: 0)
        result = 31 * result + (DateObj?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        return "MessageItem(Type=$Type, NoteItem=$NoteItem, DateObj=$DateObj)"
    }
}
