/*
 * Serializable note payload of kind, counters, text and url, all starting at zero or empty.
 */
package com.velrelix.data.model

import java.io.Serializable

class NoteItem : Serializable {
    var kind: Int = 0
    var count: Int = 0
    var reward: Int = 0
    var total: Int = 0
    var text: String = ""
    var url: String = ""
}
