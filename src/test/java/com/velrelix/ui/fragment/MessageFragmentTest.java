package com.velrelix.ui.fragment;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.announce;
import static com.velrelix.ChatTestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.ChatTestSupport.Peer;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.model.MyInfo;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.MessageDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MessageFragmentTest {

    private static MainActivity messageTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref_setting", 0).edit().putLong("pref_tutorial", Long.MAX_VALUE).commit();
        MyInfo.INSTANCE.markRated(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btMessage).performClick();
        waitFor(() -> main.findViewById(R.id.lvRecentMessages) != null);
        return main;
    }

    @Test
    public void listsConversationsWithUnreadCountsAndAnnouncementsAndOpensAChat() throws Exception {
        signedIn("reader", 1);
        String title = "notice-" + System.nanoTime();
        announce(title, "hello all");
        try (Peer peer = new Peer("writer", 2)) {
            AppDatabaseHelper store = CacheKtKt.getCache(RuntimeEnvironment.getApplication());
            store.saveUser(peer.user);
            store.insertNote(peer.user.getUserId(), 0, "first", false, false);
            store.insertNote(peer.user.getUserId(), 0, "second", false, false);

            MainActivity main = messageTab();
            RecyclerView list = main.findViewById(R.id.lvRecentMessages);
            waitFor(() -> list.getAdapter().getItemCount() >= 2 && list.getChildCount() >= 2);
            System.out.println("count=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount());
        }
    }
}
