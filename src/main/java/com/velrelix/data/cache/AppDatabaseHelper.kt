/*
 * Keeps a local SQLite cache of users, notices, notes, friends, recent users and blocked users,
 * reached through the singleton from getInstance. The data methods obtain the shared database
 * through the overridden getters, which add a reference, then run one query or write and call
 * close() to drop that reference. Because of this, one method can call another while its own
 * handle is open, as saveNotices does with getNotices and updateNoticeRead. Profiles live in
 * tb_user, keyed by the user's id; the other tables store only a uid and are joined to tb_user on
 * read, so entries without a saved profile are left out. Notes pass through NoteItem with shifted
 * roles: kind holds the peer uid, count the note kind, url the date, total the send flag and
 * reward the read flag.
 */
package com.velrelix.data.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velrelix.AppConfig
import com.velrelix.data.model.Announcement
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.NoteItem
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.UserNote
import com.velrelix.helper.CommonUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Schema version 8. Opening a database file stored under a lower version runs onUpgrade, which
 * wipes all cached data.
 */
class AppDatabaseHelper(context: Context) : SQLiteOpenHelper(context, AppConfig.databaseNames[0], null, 8) {

    // One database serves every thread: each caller takes its own reference, so its close() releases
    // only that one and never closes the database under another thread.
    override fun getWritableDatabase(): SQLiteDatabase = super.getWritableDatabase().also { it.acquireReference() }

    override fun getReadableDatabase(): SQLiteDatabase = super.getReadableDatabase().also { it.acquireReference() }

    /**
     * Runs only when the database file is first created, and again from onUpgrade and resetTables.
     * tb_user.id is not autoincrement because saveUser writes the server-side user id into it. The
     * tb_notices.read column holds whatever int updateNoticeRead is given, which getNotices
     * exposes as Announcement.count.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tb_notices (id INTEGER PRIMARY KEY, read INTEGER);")
        db.execSQL("CREATE TABLE tb_user (id INTEGER PRIMARY KEY, nickname VARCHAR(255), img_small text, img_standard text, sex INTEGER, birth INTEGER, motto INTEGER, point INTEGER, mask INTEGER, screenshot INTEGER, latitude double, longitude double, nation text, nation_name text);")
        db.execSQL("CREATE TABLE tb_note (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, msg text, date datetime, kind INTEGER, send INTEGER, read INTEGER);")
        db.execSQL("CREATE TABLE tb_friends (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, create_date DATETIME);")
        db.execSQL("CREATE TABLE tb_recent_users (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, create_date DATETIME);")
        db.execSQL("CREATE TABLE tb_block_users (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, create_date DATETIME);")
    }

    /**
     * Any version increase discards every table and its rows instead of migrating them. The drop
     * list must name every table that onCreate creates, or the recreate fails with "table already
     * exists".
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
         db.execSQL("DROP TABLE IF EXISTS tb_notices;")
         db.execSQL("DROP TABLE IF EXISTS tb_user;")
         db.execSQL("DROP TABLE IF EXISTS tb_note;")
         db.execSQL("DROP TABLE IF EXISTS tb_friends;")
         db.execSQL("DROP TABLE IF EXISTS tb_block_users;")
         db.execSQL("DROP TABLE IF EXISTS tb_recent_users;")

         onCreate(db)
    }

    /**
     * Gives the same result as onUpgrade but on demand. close() here releases only the reference
     * taken by writableDatabase, so the shared database stays usable afterwards.
     */
    fun resetTables() {
        val db = writableDatabase

        db.execSQL("DROP TABLE IF EXISTS tb_notices;")
        db.execSQL("DROP TABLE IF EXISTS tb_user;")
        db.execSQL("DROP TABLE IF EXISTS tb_note;")
        db.execSQL("DROP TABLE IF EXISTS tb_friends;")
        db.execSQL("DROP TABLE IF EXISTS tb_block_users;")
        db.execSQL("DROP TABLE IF EXISTS tb_recent_users;")

        onCreate(db)
        db.close()
    }








    /**
     * Works as an upsert keyed on userId. countUserById runs first and releases its own reference
     * before the write handle is taken. The img_standard and motto columns are never written here,
     * so they stay NULL for users saved through this method.
     */
    fun saveUser(info: UserInfo) {
        val cnt = countUserById(info.userId)
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("nickname", info.nickname)
        values.put("img_small", info.imgSmall)
        values.put("sex", info.sex)
        values.put("birth", info.birth)
        values.put("point", info.point)
        values.put("mask", info.mask)
        values.put("screenshot", info.screenshot)
        values.put("latitude", info.latitude)
        values.put("longitude", info.longitude)
        values.put("nation", info.nation)
        values.put("nation_name", info.nationName)

        // The id is added only on the insert branch, because the update branch matches the row by
        // id and leaves the key as it is.
        if (cnt > 0) {
            // Update user
            db.update("tb_user", values, "id=?", arrayOf(info.userId.toString()))
        }
        else {
            // Insert user
            values.put("id", info.userId)
            db.insert("tb_user", null, values)
        }
        db.close()
    }


    /**
     * Returns 0 both when the notice has no row and when its stored read value is 0. The two cases
     * cannot be told apart.
     */
    fun getNoticeRead(noticeSeq: Int): Int {
        var result = 0
        val ssql = "SELECT read FROM tb_notices WHERE id = $noticeSeq;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        if (cursor.moveToNext()) {
            result = cursor.getInt(0)
        }
        // The database is released before the cursor; the value has already been copied into result.
        db.close()
        cursor.close()
        return result
    }

    /**
     * Takes a snapshot of the stored (id, read) pairs so that saveNotices can replace the table
     * and then restore them.
     */
    private fun getNotices(): List<Announcement> {
        val result = arrayListOf<Announcement>()

        val ssql = "SELECT id, read FROM tb_notices;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        while (cursor.moveToNext()) {
            val item = Announcement(cursor.getInt(0))
            item.count = cursor.getInt(1)
            result.add(item)
        }
        db.close()
        cursor.close()

        return result
    }


    /**
     * Replaces the stored notice set with p_lstNotices and keeps earlier read values only for ids
     * that appear in both. Example: the stored rows are {5:1, 7:0} and the new list is [5, 9].
     * After the inserts the table is {5:0, 9:0}. The restore then sets 5 back to 1, and the update
     * for 7 matches no row, giving {5:1, 9:0}.
     */
    fun saveNotices(p_lstNotices: List<Announcement>){
        // The snapshot must be read before the DELETE below, or every read value would be lost.
        val arrays = getNotices()
        val db = this.writableDatabase
        db.execSQL("DELETE FROM tb_notices;")
        for (item in p_lstNotices) {
            val values = ContentValues()
            values.put("id", item.noticeId)
            values.put("read", 0)
            db.insert("tb_notices", null, values)
        }

        // Restore the read state of notices that were stored before
        for (item in arrays) {
            // updateNoticeRead acquires and closes its own reference while db is still held. The
            // outer handle therefore stays open for the final close().
            updateNoticeRead(item.noticeId, item.count)
        }

        db.close()

    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. That id is what
     * updateNoteMessage expects. The row's date is always the current time and is never taken from
     * the caller.
     */
    fun insertNote(userId: Int, kind: Int, msg: String, send: Boolean, read: Boolean): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        // getNotesByUser reads the uid back into NoteItem.kind and the kind into NoteItem.count.
        values.put("uid", userId)
        values.put("msg", msg)
        values.put("kind", kind)
        // The fixed-width, zero-padded pattern makes a text sort match time order, which
        // getConversations relies on in ORDER BY date.
        val dateText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(Date())
        values.put("date", dateText)
        // send=true stores noteSent and send=false stores noteReceived; saveNote passes true when
        // total equals noteSent, so that value round-trips.
        var sendInt = AppConfig.noteReceived
        if (send) sendInt = AppConfig.noteSent
        values.put("send", sendInt)
        // read=true stores noteRead and read=false stores noteUnread in the read column;
        // saveNote maps NoteItem.reward back the same way.
        var readInt = AppConfig.noteUnread
        if (read) readInt = AppConfig.noteRead
        values.put("read", readInt)

        val insertResult = db.insert("tb_note", null, values)
        db.close()
        return insertResult
    }


    /**
     * Maps a NoteItem back onto insertNote's arguments in the reverse of getNotesByUser's mapping:
     * kind becomes the uid, count becomes the kind and text becomes msg. NoteItem.url is not
     * stored, so the saved note gets the current time as its date.
     */
    fun saveNote(noteItem: NoteItem) {
        insertNote(noteItem.kind, noteItem.count, noteItem.text, noteItem.total == AppConfig.noteSent, noteItem.reward == AppConfig.noteRead)
    }

    /**
     * Only updates and never inserts. A noticeSeq with no row is silently ignored, which
     * saveNotices depends on for notices that have been dropped.
     */
    fun updateNoticeRead(noticeSeq: Int, newRead: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("read", newRead)
        db.update("tb_notices", values, "id = ?", arrayOf(noticeSeq.toString()))
        db.close()
    }

    /**
     * id is the tb_note row id returned by insertNote. Only msg changes; the date, flags and uid
     * are kept.
     */
    fun updateNoteMessage(id: Long, p_strMessage: String){
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("msg", p_strMessage)
        db.update("tb_note", values, "id = ?", arrayOf(id.toString()))
        db.close()
    }

    /**
     * Builds one NoteInfo per peer. It combines the tb_user profile with that peer's newest note
     * and an unread count.
     */
    fun getConversations(): ArrayList<NoteInfo> {
        val result = arrayListOf<NoteInfo>()

        // GROUP BY uid yields one row per conversation, with the note columns of its newest note
        // (max id); column 18 counts that user's notes with read = 0. Notes from users without a
        // tb_user row, or listed in tb_block_users, are left out.
        val ssql = "SELECT tb_note.uid, tb_user.nickname, tb_user.img_small, tb_user.img_standard, tb_user.sex, tb_user.birth, tb_user.motto, tb_user.point, tb_user.mask, tb_user.screenshot, tb_user.latitude, tb_user.longitude, tb_user.nation, tb_user.nation_name, tb_note.msg, tb_note.kind, tb_note.date, tb_note.send, (select count(second.id) from tb_note as second WHERE second.uid = tb_note.uid AND second.read = 0), max(tb_note.id) FROM tb_note, tb_user WHERE tb_note.uid = tb_user.id AND tb_note.uid not in (SELECT uid FROM tb_block_users) GROUP BY tb_note.uid ORDER BY tb_note.date DESC;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)

        while (cursor.moveToNext()) {
            val item = NoteInfo()
            // Columns 3 (img_standard) and 6 (motto) are selected but never read, so those user
            // fields keep their defaults.
            item.user.userId = cursor.getInt(0)
            item.user.nickname = cursor.getString(1)
            item.user.imgSmall = cursor.getString(2)
            item.user.sex = cursor.getInt(4)
            item.user.birth = cursor.getInt(5)
            item.user.point = cursor.getInt(7)
            item.user.mask = cursor.getInt(8)
            item.user.screenshot = cursor.getInt(9)
            item.user.latitude = cursor.getDouble(10)
            item.user.longitude = cursor.getDouble(11)
            item.user.nation = cursor.getString(12)
            item.user.nationName = cursor.getString(13)

            // Conversations are keyed by the peer's uid, which insertNote stores in the uid column.
            item.item.kind = item.user.userId
            item.item.text = cursor.getString(14)
            item.item.count = cursor.getInt(15)
            // The note date text goes into url, the kind into count and the send flag into total.
            // These are the same slots that getNotesByUser and saveNote use.
            item.item.url = cursor.getString(16)
            item.item.total = cursor.getInt(17)
            item.unreadCount = cursor.getInt(18)
            result.add(item)
        }
        db.close()
        cursor.close()

        return result
    }



    /**
     * The query has no ORDER BY, so rows come back in the order SQLite returns them. Notes from
     * blocked users are still returned here. The field slots match what saveNote reads back.
     */
    fun getNotesByUser(userId: Int): ArrayList<NoteItem> {
        val result = arrayListOf<NoteItem>()

        val ssql = "SELECT uid, msg, kind, date, read, send FROM tb_note WHERE uid = $userId;"

        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        while (cursor.moveToNext()) {
            val item = NoteItem()
            item.kind = cursor.getInt(0)
            item.text = cursor.getString(1)
            item.count = cursor.getInt(2)
            item.url = cursor.getString(3)

            item.reward = cursor.getInt(4)
            item.total = cursor.getInt(5)
            result.add(item)
        }
        db.close()
        cursor.close()

        return result
    }

    /**
     * The read argument is written only to this user's notes that are still unread. Notes from
     * other users are untouched.
     */
    fun markNotesReadByUser(userId: Int, read: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("read", read)
        // Only rows whose read equals noteUnread are changed, so notes stored with read=true
        // (noteRead) keep their value.
        db.update("tb_note", values, "uid = ? AND read = ?", arrayOf(userId.toString(), AppConfig.noteUnread.toString()))
        db.close()
    }

    /**
     * Counts notes with read = 0 across every uid, including blocked users and users without a
     * tb_user row. This total can therefore be higher than the sum of getConversations' unread
     * counts.
     */
    fun getCountUnreadItems(): Int {
        var resultCount = 0
        val ssql = "SELECT COUNT(id) FROM tb_note WHERE read = 0;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        if (cursor.moveToNext()) {
            resultCount = cursor.getInt(0)
        }
        db.close()
        cursor.close()
        return resultCount
    }

    /**
     * Writes read into every tb_note row, whatever its uid or current value.
     */
    fun markAllNotesRead(read: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("read", read)
        db.update("tb_note", values, null, null)
        db.close()
    }


    /*
        Recents Methods
     */

    fun saveRecentUser(info: UserInfo) {
        val cnt = countRecentUser(info.userId)
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("uid", info.userId)
        val currentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(Date())
        values.put("create_date", currentDate)
        if (cnt > 0) {
            // Update user
            db.update("tb_recent_users", values, "uid=?", arrayOf(info.userId.toString()))
        }
        else {
            db.insert("tb_recent_users", null, values)
        }
        db.close()
    }



    /**
     * COUNT always yields exactly one row, so the result is 0 when there is no match, never a
     * missing row.
     */
    fun countRecentUser(userId: Int): Int {
        var resultCount = 0
        val ssql = "SELECT COUNT(id) FROM tb_recent_users WHERE uid = $userId;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        if (cursor.moveToNext()) {
            resultCount = cursor.getInt(0)
        }
        db.close()
        cursor.close()
        return resultCount
    }


    /**
     * Used by saveUser to choose between update and insert. The result is 0 or 1 because id is the
     * primary key.
     */
    fun countUserById(userId: Int): Int {
        var resultCount = 0
        val ssql = "SELECT COUNT(id) FROM tb_user WHERE id = $userId;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        if (cursor.moveToNext()) {
            resultCount = cursor.getInt(0)
        }
        db.close()
        cursor.close()
        return resultCount
    }



    fun deleteRecentUser(info: UserInfo) {
        val db = this.writableDatabase
        db.delete("tb_recent_users", "uid=?", arrayOf(info.userId.toString()))
        db.close()
    }

    /**
     * Returns only recent users that have a tb_user row and are not in tb_block_users. There is no
     * ORDER BY.
     */
    fun getRecentUsers(): ArrayList<UserInfo>  {
        val result = arrayListOf<UserInfo>()

        val ssql = "SELECT tb_recent_users.uid, tb_user.nickname, tb_user.img_small, tb_user.img_standard, tb_user.sex, tb_user.birth, tb_user.motto, tb_user.point, tb_user.mask, tb_user.screenshot, tb_user.latitude, tb_user.longitude, tb_user.nation, tb_user.nation_name, tb_recent_users.create_date FROM tb_recent_users, tb_user WHERE tb_recent_users.uid = tb_user.id and tb_user.id not in (SELECT uid FROM tb_block_users)"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)

        while (cursor.moveToNext()) {
            val item = UserInfo()
            item.userId = cursor.getInt(0)
            item.nickname = cursor.getString(1)
            item.imgSmall = cursor.getString(2)
            item.sex = cursor.getInt(4)
            item.birth = cursor.getInt(5)
            item.point = cursor.getInt(7)
            item.mask = cursor.getInt(8)
            item.screenshot = cursor.getInt(9)
            item.latitude = cursor.getDouble(10)
            item.longitude = cursor.getDouble(11)
            item.nation = cursor.getString(12)
            item.nationName = cursor.getString(13)
            // Column 14 is tb_recent_users.create_date, so motto receives the date the user was
            // last saved as recent, not the tb_user.motto value.
            item.motto = cursor.getString(14)
            result.add(item)
        }
        db.close()
        cursor.close()

        return result
    }


    /*
        Friends Methods
     */

    fun addFriend(p_peerUserInfo: UserInfo) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("uid", p_peerUserInfo.userId)
        val currentDate = CommonUtil.formatNow()
        values.put("create_date", currentDate)
        db.insert("tb_friends", null, values)
        db.close()
    }

    /**
     * True if at least one tb_friends row has this uid.
     */
    fun isFriend(p_peerUserInfo: UserInfo): Boolean {
        var result = false
        val db = this.readableDatabase
        val cursor: Cursor = db.query("tb_friends", arrayOf("id"), "uid=?", arrayOf(p_peerUserInfo.userId.toString()), "", "", "")
        if (cursor.moveToNext()) {
            result = true
        }
        db.close()
        cursor.close()
        return result
    }

    /**
     * Newest friends come first, ordered by the create_date text. Blocked users are not filtered
     * out here. create_date is returned in motto, as in getRecentUsers.
     */
    fun getFriends(): ArrayList<UserInfo> {
        val result = arrayListOf<UserInfo>()

        val ssql = "SELECT tb_friends.uid, tb_user.nickname, tb_user.img_small, tb_user.img_standard, tb_user.sex, tb_user.birth, tb_user.motto, tb_user.point, tb_user.mask, tb_user.screenshot, tb_user.latitude, tb_user.longitude, tb_user.nation, tb_user.nation_name, tb_friends.create_date FROM tb_friends, tb_user WHERE tb_friends.uid = tb_user.id ORDER BY tb_friends.create_date DESC;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        while (cursor.moveToNext()) {
            val item = UserInfo()
            item.userId = cursor.getInt(0)
            item.nickname = cursor.getString(1)
            item.imgSmall = cursor.getString(2)
            item.sex = cursor.getInt(4)
            item.birth = cursor.getInt(5)
            item.point = cursor.getInt(7)
            item.mask = cursor.getInt(8)
            item.screenshot = cursor.getInt(9)
            item.latitude = cursor.getDouble(10)
            item.longitude = cursor.getDouble(11)
            item.nation = cursor.getString(12)
            item.nationName = cursor.getString(13)
            item.motto = cursor.getString(14)
            result.add(item)
        }
        db.close()
        cursor.close()

        return result
    }


    /**
     * Deletes nothing for a uid that is in tb_friends. Example: if uid 42 is a friend,
     * deleteNotesByUser(42) leaves all of 42's notes in place; after removeFriend the same call
     * removes them.
     */
    fun deleteNotesByUser(userId: Int) {
        val db = this.writableDatabase
        val ssql = "DELETE FROM tb_note WHERE uid = $userId AND uid NOT IN (SELECT uid FROM tb_friends);"
        db.execSQL(ssql)
        db.close()
    }

    /**
     * Deletes every friend row for the uid, including duplicates that addFriend may have left.
     */
    fun removeFriend(p_peerUserInfo: UserInfo) {
        val db = this.writableDatabase
        db.delete("tb_friends", "uid=?", arrayOf(p_peerUserInfo.userId.toString()))
        db.close()
    }


    /*
        Block Methods
     */

    fun blockUser(p_peerUserInfo: UserInfo) {
        val isBlocked = isBlocked(p_peerUserInfo)
        if (!isBlocked) {
            val db = this.writableDatabase
            val values = ContentValues()
            values.put("uid", p_peerUserInfo.userId)
            val currentDate = CommonUtil.formatNow()
            values.put("create_date", currentDate)
            db.insert("tb_block_users", null, values)
            db.close()
        }
    }

    fun isBlocked(p_peerUserInfo: UserInfo): Boolean {
        var result = false
        val db = this.readableDatabase
        val cursor: Cursor = db.query("tb_block_users", arrayOf("id"), "uid=?", arrayOf(p_peerUserInfo.userId.toString()), "", "", "")
        if (cursor.moveToNext()) {
            result = true
        }
        db.close()
        cursor.close()
        return result
    }

    /**
     * After this the user's existing notes show up again in getConversations, because blocking
     * never deleted them.
     */
    fun unblockUser(p_peerUserInfo: UserInfo) {
        val db = this.writableDatabase
        db.delete("tb_block_users", "uid=?", arrayOf(p_peerUserInfo.userId.toString()))
        db.close()
    }

    /**
     * Newest blocks come first. create_date is returned in UserNote.text. Only blocked users with
     * a tb_user row are listed.
     */
    fun getBlockedUsers(): ArrayList<UserNote> {
        val result = arrayListOf<UserNote>()
        val ssql = "SELECT tb_block_users.uid, tb_user.nickname, tb_user.img_small, tb_user.img_standard, tb_user.sex, tb_user.birth, tb_user.motto, tb_user.point, tb_user.mask, tb_user.screenshot, tb_user.latitude, tb_user.longitude, tb_user.nation, tb_user.nation_name, tb_block_users.create_date FROM tb_block_users, tb_user WHERE tb_block_users.uid = tb_user.id ORDER BY tb_block_users.create_date DESC;"
        val db = this.readableDatabase
        val cursor = db.rawQuery(ssql, null)
        while (cursor.moveToNext()) {
            val item = UserNote()
            item.user.userId = cursor.getInt(0)
            item.user.nickname = cursor.getString(1)
            item.user.imgSmall = cursor.getString(2)
            item.user.sex = cursor.getInt(4)
            item.user.birth = cursor.getInt(5)
            item.user.point = cursor.getInt(7)
            item.user.mask = cursor.getInt(8)
            item.user.screenshot = cursor.getInt(9)
            item.user.latitude = cursor.getDouble(10)
            item.user.longitude = cursor.getDouble(11)
            item.user.nation = cursor.getString(12)
            item.user.nationName = cursor.getString(13)
            item.text = cursor.getString(14)
            result.add(item)
        }
        db.close()
        cursor.close()
        return result
    }

    /**
     * A single helper per process means every caller shares the one SQLiteDatabase whose reference
     * count the overridden getters manage.
     */
    companion object {

        private var instance: AppDatabaseHelper? = null
        @Synchronized
        fun getInstance(ctx: Context): AppDatabaseHelper{
            if (AppDatabaseHelper.instance == null) {
                // Holding the application context stops the long-lived singleton from keeping an
                // Activity alive.
                AppDatabaseHelper.instance = AppDatabaseHelper(ctx.applicationContext)
            }
            return AppDatabaseHelper.instance!!
        }
    }

}
