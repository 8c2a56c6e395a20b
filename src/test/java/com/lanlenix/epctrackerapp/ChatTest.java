package com.lanlenix.epctrackerapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The chat server (prosody on localhost:5222), started by scripts/chat-server.sh unless it is up. */
    @ClassRule
    public static final ExternalResource CHAT_SERVER = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            Process p = new ProcessBuilder("bash", "scripts/chat-server.sh", "start").inheritIO().start();
            assertEquals("scripts/chat-server.sh start", 0, p.waitFor());
        }
    };

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private XMPPTCPConnection luis;

    /** The sound the chat plays for a message from another user. */
    @org.junit.Before
    public void messageSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.message_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Logs the app out of the chat server and drops its connection, which XMPPService keeps in static fields. */
    @After
    public void tearDown() throws Exception {
        for (String action : new String[]{"stopXMPP", "DestroyService"}) {
            context.startService(new Intent(context, XMPPService.class).setAction(context.getString(R.string.bootAction))
                    .putExtra(context.getString(R.string.actionXMPP), action));
            runServices();
        }
        if (luis != null) luis.disconnect();
    }

    /** Runs the services the app started, each class in one instance, as the system would. */
    private void runServices() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
            if (c == null) {
                c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                services.put(i.getComponent().getClassName(), c);
            }
            c.withIntent(i).startCommand(0, services.size());
        }
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        StubServerRule.waitFor(() -> {
            runServices();
            return condition.call();
        });
    }

    /** Logs in through the launcher and the log-in form, and lets the first sync and the chat log-in run. */
    private PrincipalView logIn(String user, String password) throws Exception {
        org.robolectric.android.controller.ActivityController<PrincipalView> main = Robolectric.buildActivity(PrincipalView.class).setup();
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivity();
        ActivityLogin login = StubServerRule.logIn(loginIntent, user, password);
        shadowOf(main.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // the first sync's progress dialog holds the screen until the sync ends
        waitFor(StubServerRule::firstSyncOver);
        return main.get();
    }


    private static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens the activity list from the drawer and activity 1's chat page. */
    private ChatFragment openActivityChat(PrincipalView main) throws Exception {
        StubServerRule.openMenu(main, R.string.buttonActivity);
        waitFor(() -> {
            android.widget.ExpandableListView l = main.findViewById(R.id.exp_list);
            return l != null && l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0;
        });
        android.widget.ExpandableListView list = main.findViewById(R.id.exp_list);
        int g = 0; // activity 1's row
        while (!shows(list.getExpandableListAdapter().getGroupView(g, false, null, list), "Replanteo de cimentación")) g++;
        list.performItemClick(list, list.getHeaderViewsCount() + g, list.getExpandableListAdapter().getGroupId(g));
        return chatPage(main);
    }

    /** The pager that the main screen opened for an activity or incidence, on its chat page. */
    private ChatFragment chatPage(PrincipalView main) throws Exception {
        Intent open = shadowOf(main).getNextStartedActivity();
        forwardChanges(android.net.Uri.parse(open.getStringExtra("vnd.android.cursor.item")));
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class, open).setup().get();
        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(ActivityPagerActivity.SelectFragment.CHAT.ordinal());
        waitFor(() -> chat(pager) != null);
        return chat(pager);
    }

    /** Android also tells the observers of the paths under a changed URI (the chat's MESSAGE/ACTIVITY/id); Robolectric does not. */
    private void forwardChanges(android.net.Uri chatUri) {
        context.getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, false,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        context.getContentResolver().notifyChange(chatUri, null);
                    }
                });
    }

    private static ListView incidences(PrincipalView main) {
        IncidenceListFragment f = (IncidenceListFragment) main.getFragmentManager().findFragmentByTag("INCLIST_TAG");
        return f == null || f.getView() == null ? null : f.getListView();
    }

    private static ChatFragment chat(ActivityPagerActivity pager) {
        for (androidx.fragment.app.Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f instanceof ChatFragment && f.getView() != null) return (ChatFragment) f;
        return null;
    }

    private static MultiUserChat join(XMPPTCPConnection c, String room, String nick) throws Exception {
        DiscussionHistory none = new DiscussionHistory();
        none.setMaxStanzas(0);
        MultiUserChat muc = new MultiUserChat(c, room);
        muc.join(nick, null, none, 10000);
        return muc;
    }

    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Luis joins the room from another client, hears what is said in it, and waits for the app's user there. */
    private MultiUserChat luisIn(String room) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        luis = new XMPPTCPConnection(config);
        luis.connect();
        luis.login("demo.luis", "demo.luis", "test");
        MultiUserChat muc = join(luis, room, "demo.luis-test");
        muc.addMessageListener(p -> heard.add(StringUtils.parseResource(p.getFrom()).split("-")[0] + ": " + ((Message) p).getBody()));
        waitFor(() -> {
            for (String o : muc.getOccupants()) if (o.contains("/demo.ana-android-")) return true;
            return false;
        });
        return muc;
    }

    private int count(String where, String... args) {
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Ana logs in; after the first sync PrincipalView starts XMPPService, which joins the activity's room. What she types in
     * the activity's chat reaches Luis in the room, his answer shows in her chat and is kept, and her message is synced
     * with the REST stand-in (ChatSyncProcessor: server id, no longer dirty).
     */
    @Test
    public void activityChatBothWays() throws Exception {
        PrincipalView main = logIn("ana", "ana123");
        MultiUserChat muc = luisIn("room.activity.1@conference.localhost");
        ChatFragment chat = openActivityChat(main);
        ((EditText) chat.getView().findViewById(R.id.multi_auto_edit_chat_input)).setText("Hola Luis");
        chat.getView().findViewById(R.id.button_chat_send_message).performClick();
        waitFor(() -> heard.contains("demo.ana: Hola Luis"));
        muc.sendMessage("Hola Ana");
        waitFor(() -> shows(chat.getListView(), "Hola Ana"));
        assertEquals(1, count("AUTOR = ? AND CONTENIDO = ? AND CODACTIVIDAD = 1", "demo.luis", "Hola Ana"));
        waitFor(() -> count("AUTOR = ? AND CONTENIDO = ? AND CONFIRMADO = 1 AND DIRTY = 0 AND ID_SOURCE IS NOT NULL", "demo.ana", "Hola Luis") == 1);
    }

    /**
     * The incidence's room: Ana opens incidence 1 from the incidences menu and names Luis in its chat. Luis hears it, his
     * answer is kept under the incidence, and the mention (from the participants' contacts) reaches the REST stand-in
     * through ChatMentionsSyncProcessor once the room confirms her message.
     */
    @Test
    public void incidenceChatMentionsAParticipant() throws Exception {
        PrincipalView main = logIn("ana", "ana123");
        // the participants' contacts, as the contact sync (ContactSyncTest) leaves them after the log-in
        Robolectric.setupContentProvider(ContactSyncTest.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        String[][] contacts = {{"1", "Ana García López"}, {"2", "Luis Martín Sanz"}};
        for (String[] c : contacts) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, context.getPackageName());
            v.put(android.provider.ContactsContract.RawContacts.SOURCE_ID, c[0]);
            v.put(android.provider.ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, c[1]);
            context.getContentResolver().insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, v);
        }
        MultiUserChat muc = luisIn("room.incidence.1@conference.localhost");
        StubServerRule.openMenu(main, R.string.buttonIncident);
        waitFor(() -> incidences(main) != null && incidences(main).getCount() > 0);
        ListView incidences = incidences(main);
        incidences.performItemClick(incidences.getAdapter().getView(0, null, incidences), 0, incidences.getAdapter().getItemId(0));
        ChatFragment chat = chatPage(main);

        ((EditText) chat.getView().findViewById(R.id.multi_auto_edit_chat_input)).setText("@LuisMartínSanz revisa la arqueta");
        chat.getView().findViewById(R.id.button_chat_send_message).performClick();
        waitFor(() -> heard.contains("demo.ana: @LuisMartínSanz revisa la arqueta"));
        muc.sendMessage("Voy ahora");
        waitFor(() -> count("AUTOR = ? AND CONTENIDO = ? AND CODINCIDENCIA = 1", "demo.luis", "Voy ahora") == 1);
        waitFor(() -> {
            try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS, null,
                    "USUARIO = 2 AND CODINCIDENCIA = 1 AND TIPOMENSAJE = 'INCIDENCE' AND DIRTY = 0 AND SOURCE_ID IS NOT NULL", null, null)) {
                return c.getCount() == 1;
            }
        });
    }
}
