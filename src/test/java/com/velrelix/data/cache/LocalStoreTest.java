/*
 * Exercises the app's note cache on Robolectric's SQLite. One test saves a user and two incoming
 * notes from that user and expects one conversation with the later text and an unread count of 2,
 * then expects the count to drop to 0 once that user's notes are marked read. The other test keeps
 * a writable database open while the conversation list is read, then inserts through it.
 */
package com.velrelix.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.velrelix.AppConfig;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.NoteItem;
import com.velrelix.data.model.UserInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * The sender id goes into kind, the received flag into total and the unread flag into reward,
     * the fields the cache's queries are checked against here.
     */
    private static NoteItem received(int fromUserId, String text) {
        NoteItem note = new NoteItem();
        note.setKind(fromUserId);
        note.setText(text);
        note.setTotal(AppConfig.noteReceived);
        note.setReward(AppConfig.noteUnread);
        return note;
    }

    @Test
    public void notesFromASavedUserComeBackAsOneConversationWithItsUnreadCount() {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabaseHelper cache = CacheKtKt.getCache(context);
        UserInfo peer = new UserInfo();
        peer.setUserId(123);
        peer.setNickname("peer");
        // The conversation's user is expected back with this saved nickname.
        cache.saveUser(peer);

        cache.saveNote(received(123, "hello"));
        cache.saveNote(received(123, "again"));

        List<NoteInfo> conversations = cache.getConversations();
        assertEquals(1, conversations.size());
        NoteInfo conversation = conversations.get(0);
        assertEquals(123, conversation.getUser().getUserId());
        assertEquals("peer", conversation.getUser().getNickname());
        // Both notes fold into one conversation showing the later one, "again".
        assertEquals("again", conversation.getItem().getText());
        assertEquals(2, conversation.getUnreadCount());
        assertEquals(2, cache.getCountUnreadItems());

        cache.markNotesReadByUser(123, AppConfig.noteRead);
        assertEquals(0, cache.getConversations().get(0).getUnreadCount());
    }

    @Test
    public void aSaveStillInProgressKeepsItsDatabaseWhileAnotherCallEnds() {
        AppDatabaseHelper cache = CacheKtKt.getCache(RuntimeEnvironment.getApplication());
        // The database is taken before getConversations and used after it, so the insert succeeds
        // only if that read leaves the shared database open.
        SQLiteDatabase saving = cache.getWritableDatabase(); // a background save, midway
        cache.getConversations(); // the message list loads meanwhile
        ContentValues note = new ContentValues();
        note.put("uid", 999);
        // insert returns the new row id, or -1 on failure, so any positive id means the write went
        // through.
        assertTrue(saving.insert("tb_note", null, note) > 0);
        saving.close();
    }
}
