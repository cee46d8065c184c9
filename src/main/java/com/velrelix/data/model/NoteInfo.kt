/*
 * Serializable holder pairing a user and note item with unread count and read flag.
 */
package com.velrelix.data.model

import java.io.Serializable

open class NoteInfo : Serializable {
    var unreadCount: Int = 0
    var user: UserInfo = UserInfo()
    var item: NoteItem = NoteItem()
    var read: Boolean = false
}
