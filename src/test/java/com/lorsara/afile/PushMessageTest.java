/*
 * Exercises push messages by calling the push library's notification-opened callback through
 * reflection with a built payload. The app's handler responds by starting MessageInfoActivity for
 * that message. The message centre then lists the stored messages, refreshes, filters by a search
 * query and deletes a selection. Messages are kept in TinyDB under PREF_PUSH_MESSAGE_DATA, so a
 * newly built centre sees what an earlier one kept or removed. Each list is read only after idling
 * the main looper, so pending main-thread work has run and rows are laid out before view holders
 * are looked up.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.model.PushMessageItem;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: opening one, the message centre (list, refresh, search, delete) and one message's screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    public void setUp() {
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
    }

    /**
     * Opens a notification the way the push library does once it is tapped: its own code turns the
     * payload into an OSNotificationOpenResult and calls the handler the app registered. (Its public
     * handleNotificationOpen first reports the open to the push server, off this machine, so that
     * step is left out.) Returns the screen the app's handler starts.
     */
    private MessageInfoActivity openPush(String title, String body) throws Exception {
        // The payload has the title, the body under "alert", and a "custom" object holding "i" set
        // to the title, stored as a JSON string rather than a nested object.
        JSONObject push = new JSONObject().put("title", title).put("alert", body)
                .put("custom", new JSONObject().put("i", title).toString());
        // Calls the library's private static callback with a one-element array and two boolean
        // flags, so the step that contacts the server is skipped.
        ReflectionHelpers.callStaticMethod(OneSignal.class, "runNotificationOpenedCallback",
                ClassParameter.from(JSONArray.class, new JSONArray().put(push)),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageInfoActivity.class.getName(), it.getComponent().getClassName());
        // The handler's intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, it).setup().get();
        assertEquals(body, ((TextView) info.findViewById(R.id.text_content)).getText().toString());
        return info;
    }

    /**
     * Idles the main looper first, because findViewHolderForAdapterPosition returns null for rows
     * that have not been laid out yet.
     */
    private static RecyclerView list(MessageCenterActivity centre) {
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) centre.findViewById(R.id.recyclerView);
    }

    /**
     * Reads the title of a bound row; the position must already be laid out or the lookup yields
     * null.
     */
    private static String title(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void pushedMessagesReachTheCentreSearchKeepsMatchAndDeleteIsForGood() throws Exception {
        openPush("Firmware", "New firmware 2.1");
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        assertEquals(1, list(centre).getAdapter().getItemCount());

        openPush("Backup", "Backup finished");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) centre.findViewById(R.id.refreshLayout);
        // Takes the refresh listener from the layout's private mListener field and calls it
        // directly instead of simulating a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        RecyclerView rv = list(centre);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The newer message sits at position 1, after Firmware at 0, so the list runs oldest
        // first.
        assertEquals("Backup", title(rv, 1));

        MenuItem search = shadowOf(centre).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("BACKUP", false);
        rv = list(centre);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Backup", title(rv, 0));

        // Delete mode is entered from the menu, a row is tapped to select it, and the remove
        // button is found through the window's decor view, not the content layout.
        shadowOf(centre).clickMenuItem(R.id.action_delete);
        list(centre).findViewHolderForAdapterPosition(0).itemView.performClick();
        centre.getWindow().getDecorView().findViewById(R.id.menu_remove).performClick();
        assertEquals(0, list(centre).getAdapter().getItemCount());

        // A fresh centre reloads from storage. Only Firmware remains, which shows the deletion was
        // saved and the search filter did not carry over.
        rv = list(Robolectric.buildActivity(MessageCenterActivity.class).setup().get());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Firmware", title(rv, 0));
    }

    @Test
    public void messageFromTheCentreIsShownAndSharedAsTextButNotStoredAgain() throws Exception {
        openPush("Firmware", "New firmware 2.1");
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        list(centre).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent it = shadowOf(centre).getNextStartedActivity();
        MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, it).setup().get();
        assertEquals("Firmware", ((TextView) info.findViewById(R.id.text_title)).getText().toString());
        assertEquals("New firmware 2.1", ((TextView) info.findViewById(R.id.text_content)).getText().toString());
        // Opening from the centre must not save the message again, so the stored count stays at 1.
        assertEquals(1, new TinyDB(info).getListObject("PREF_PUSH_MESSAGE_DATA", PushMessageItem.class).size());

        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the support library's share history model by reflection under the name
        // share_history.xml. Its intent is what the share action would send, with the text built
        // as title, newline, body.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(android.content.Context.class, info), ClassParameter.from(String.class, "share_history.xml"));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Firmware\nNew firmware 2.1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
