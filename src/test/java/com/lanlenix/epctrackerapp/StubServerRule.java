package com.lanlenix.epctrackerapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlenix.epctrackerapp.stubserver.StubServer;
import com.lanlenix.epctrackerapp.utils.Crypto;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

/**
 * Starts the REST server stand-in (stubs/) on this machine for a test, with its data fresh, and stops it after.
 * Port 8443 takes one server a machine: test runs of other checkouts wait on the lock file.
 */
public class StubServerRule extends ExternalResource {

    private final java.nio.file.Path data;
    private FileChannel lockFile;
    private FileLock lock;

    public StubServerRule() {
        this(StubServer.DEFAULT_DATA);
    }

    /** With another data file than stubs/server/data.json. */
    public StubServerRule(java.nio.file.Path data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "epctracker-stub-server.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockFile.lock();
        // a fresh app process: the singletons, counters and caches the app keeps in statics start empty
        for (java.lang.reflect.Field f : com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || java.lang.reflect.Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == boolean.class) f.setBoolean(null, false);
            else if (f.getType() == int.class) f.setInt(null, 0);
            else if (f.get(null) instanceof java.util.List) ((java.util.List<?>) f.get(null)).clear();
            else f.set(null, null);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanlenix.epctrackerapp.rest.RESTMethodFactory.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanlenix.epctrackerapp.utils.UtilUsuario.class, "user", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanlenix.epctrackerapp.utils.ApplyViewPermission.class, "mUser", null);
        com.lanlenix.epctrackerapp.adapter.MyContact.cleanContactCache();
        StubServer.start(8443, data, StubServer.DEFAULT_VALUES);
    }

    @Override
    protected void after() {
        StubServer.stop();
        try {
            lock.release();
            lockFile.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the preferences of a user who logged in, as ActivityLogin leaves them. */
    public static void loggedInAs(String company, String user, String password, String userJson) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(context.getString(R.string.logged), true)
                .putString(context.getString(R.string.nombre_empresa_pref), company)
                .putString(context.getString(R.string.USER_LOGIN), user)
                .putString(context.getString(R.string.USER_PASSWORD), Crypto.toEncode(password))
                .putString(context.getString(R.string.user_data_shared_pref), userJson).commit();
    }

    /** Logged in as ana, with the user JSON the stand-in answers for her (stubs/server/data.json). */
    public static void loggedInAsAna() throws java.io.IOException {
        String ana = new com.fasterxml.jackson.databind.ObjectMapper().readTree(StubServer.DEFAULT_DATA.toFile())
                .path("users").get(0).path("usuario").toString();
        loggedInAs("demo", "ana", "ana123", ana);
    }

    /** Runs the app's EPCTrackerService requests (and those they start) until none is left, as the system would. */
    public static void runServices() {
        org.robolectric.shadows.ShadowApplication sa = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (android.content.Intent i; (i = sa.getNextStartedService()) != null; ShadowLooper.idleMainLooper())
            if (i.getComponent().getClassName().equals(com.lanlenix.epctrackerapp.services.EPCTrackerService.class.getName()))
                org.robolectric.Robolectric.buildIntentService(com.lanlenix.epctrackerapp.services.EPCTrackerService.class, i).create().handleIntent();
    }

    /**
     * Hands the intents the app started to one kept instance of each of the given services, as the system does; intents
     * for other services are dropped. Every intent seen stays in started. destroy() stops the instances.
     */
    public static class KeptServices {
        public final java.util.List<android.content.Intent> started = new java.util.ArrayList<>();
        private final java.util.List<Class<? extends android.app.Service>> handled;
        private final java.util.Map<Class<?>, android.app.Service> running = new java.util.LinkedHashMap<>();
        private int startId;

        @SafeVarargs
        public KeptServices(Class<? extends android.app.Service>... handled) {
            this.handled = java.util.Arrays.asList(handled);
        }

        /** Always true, so that it can lead a waitFor condition. */
        public boolean run() {
            org.robolectric.shadows.ShadowApplication sa = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
            for (android.content.Intent i; (i = sa.getNextStartedService()) != null; ) {
                started.add(i);
                for (Class<? extends android.app.Service> c : handled)
                    if (c.getName().equals(i.getComponent().getClassName()))
                        running.computeIfAbsent(c, k -> org.robolectric.Robolectric.buildService(c).create().get())
                                .onStartCommand(i, 0, ++startId);
            }
            return true;
        }

        public void destroy() {
            for (android.app.Service s : running.values()) destroyAndWait(s);
        }
    }

    /**
     * Destroys the service and waits for the work it is doing on its own thread: Robolectric's content providers are
     * static, so work left running would write into the next test's, or find none there.
     */
    public static void destroyAndWait(android.app.Service service) {
        service.onDestroy();
        try {
            if (service instanceof android.app.IntentService) {
                java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                ((android.os.Looper) looper.get(service)).getThread().join(10_000);
            } else if (service instanceof com.google.firebase.messaging.FirebaseMessagingService) {
                java.lang.reflect.Field executor = com.google.firebase.messaging.FirebaseMessagingService.class.getDeclaredField("mExecutor");
                executor.setAccessible(true);
                ((java.util.concurrent.ExecutorService) executor.get(service)).awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sync that the main screen runs after a log-in is over: its progress reached 100, or the main screen, which drops
     * that progress as it closes the sync dialog, has recorded the end of the first sync.
     */
    public static boolean firstSyncOver() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        return prefs.getInt(RuntimeEnvironment.getApplication().getString(R.string.all_sync_progress), -1) >= 100
                || !prefs.getBoolean(RuntimeEnvironment.getApplication().getString(R.string.principalview_dialog_update), true);
    }

    /** A full sync (pull to refresh or the first one) is under way. */
    public static boolean syncing() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.allsync_pulltorefresh), false);
    }

    /** Opens the log-in form that the intent starts (null: as the launcher does), fills it in and taps its button. */
    public static ActivityLogin fillLogIn(android.content.Intent intent, String company, String user, String password) {
        ActivityLogin login = org.robolectric.Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        ((android.widget.TextView) login.findViewById(R.id.login_company)).setText(company);
        ((android.widget.EditText) login.findViewById(R.id.login_user)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** A user of the company demo logs in through the form, which closes once the server has let them in. */
    public static ActivityLogin logIn(android.content.Intent intent, String user, String password) throws Exception {
        ActivityLogin login = fillLogIn(intent, "demo", user, password);
        waitFor(login::isFinishing);
        return login;
    }

    /** Clicks the main menu's row that shows the label, as a user opens a section. */
    public static void openMenu(PrincipalView main, int label) {
        android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            android.view.View row = drawer.getAdapter().getView(i, null, drawer);
            android.widget.TextView title = row.findViewById(R.id.row_title);
            if (title != null && main.getString(label).contentEquals(title.getText())) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu row " + main.getString(label));
    }

    /** Pulls the main menu down to refresh, and runs the sync that starts. */
    public static void pullToSync(PrincipalView main) {
        drag(main.findViewById(R.id.left_drawer), 100, 10, 100, 400);
        runServices();
    }

    /** A finger's drag across the view, in small steps. */
    public static void drag(android.view.View view, float x0, float y0, float x1, float y1) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 20 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + i * 10, action, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Runs the main looper until the condition holds (background work such as AsyncTasks goes on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
