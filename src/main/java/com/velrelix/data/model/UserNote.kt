/*
 * Pairs a user with note text; only this class can replace the user.
 */
package com.velrelix.data.model

class UserNote {

    var user: UserInfo = UserInfo()
        private set

    var text: String = ""
}
