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
