package com.solritia.locator_gprs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gcm.GCMRegistrar;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdd;
import com.solritia.locator_gprs.utils.RegistrationUtils;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.receivers.LocatorTimerReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import server.LocatorServer;

/**
 * The host's part that Android does by itself and Robolectric does not: it starts the activities
 * the app asks for, runs the services it starts, fires its due alarms and reports the SMS it
 * sends, all through the app's own manifest and classes.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone the app runs on: a Taiwanese SIM, camped on a cell, with a last GPS fix. */
    public static void phone() {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("tw");
        shadowOf(tm).setNetworkOperator("46692");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(10310, 24561);
        shadowOf(tm).setCellLocation(cell);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.517);
        fix.setAccuracy(20);
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The replacement server at the address the app's URL strings name (waits while the port is taken). */
    public static LocatorServer server() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return LocatorServer.start(18080);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Registers this phone with the server through the app's own RegistrationUtils, as the app's start does. */
    public static void registerPhone(LocatorServer server) throws Exception {
        GCMRegistrar.register(app(), app().getString(R.string.SENDER_ID));
        runServices();
        RegistrationUtils registration = new RegistrationUtils();
        registration.registerAccount("+886912345678", GCMRegistrar.getRegistrationId(app()), "", app());
        String uid = PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.Solritia_LACS_UID), "");
        registration.receiveAuthStatus(server.authCodeFor("+886912345678"), uid, app());
    }

    /** Registers this phone and starts the app once (which sets its poll alarm), as before adding a locator. */
    public static void firstStart(LocatorServer server) throws Exception {
        registerPhone(server);
        launch();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        shadowOf(app()).clearNextStartedActivities();
    }

    /** A device report's position: a GPS fix in Taipei. */
    public static final String GPS = "G,25.033000,121.565400";

    /** Adds a locator on LocatorAdd (the phone's first 4 characters are its prefix); it waits for its first reply. Returns its id. */
    public static long addedLocator(String name, String phone) throws Exception {
        Activity add = start(new Intent(app(), LocatorAdd.class));
        ((TextView) add.findViewById(R.id.locatorNameET)).setText(name);
        ((TextView) add.findViewById(R.id.locatorPhonePrefixET)).setText(phone.substring(0, 4));
        ((TextView) add.findViewById(R.id.locatorPhoneET)).setText(phone.substring(4));
        add.findViewById(R.id.locatorAdd_add_button).performClick();
        DBMgr db = new DBMgr(app());
        try {
            return db.getLocatorModelByLocatorPhoneNumber(phone).get_id();
        } finally {
            db.close();
        }
    }

    /**
     * Adds a locator and lets the device answer the pairing SMS through the server with its
     * position ("G,lat,lng" or "C,mcc,mnc,lac,cellid"), as adding a locator does; the poll alarm
     * must be set (the app has started once). Returns its id.
     */
    public static long pairedLocator(String name, String phone, String position) throws Exception {
        long id = addedLocator(name, phone);
        smsResult(Activity.RESULT_OK);
        device(phone, "*#LRL,Q,85,1,0," + position);
        poll();
        await(() -> locator(id).getAuth_statusInt() != 0);
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // LocatorAdd's waiting screen: the user goes on from the app's start
        }
        return id;
    }

    /** The stored locator, as the app reads it now. */
    public static LocatorModel locator(long id) {
        DBMgr db = new DBMgr(app());
        try {
            return db.getLocatorModel(id);
        } finally {
            db.close();
        }
    }

    /** A form POST to the replacement server; returns the reply body. */
    public static String post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        if (c.getResponseCode() != 200) {
            throw new AssertionError("POST /" + path + " " + c.getResponseCode());
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A tracker device's reply SMS reaching the server. */
    public static void device(String from, String text) throws Exception {
        post("device", "from", from, "text", text);
    }

    /** The poll alarm goes off: the app fetches the devices' replies from the server and handles them to the end. */
    public static void poll() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        if (fireAlarms(LocatorTimerReceiver.class) == 0) {
            throw new AssertionError("no poll alarm: the app has not started");
        }
        runServices();
        await(() -> running.get() == 0);
        idle();
    }

    /** AsyncTask's serial background thread, counting the tasks not yet done. */
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    private static final Executor TASKS = task -> {
        running.incrementAndGet();
        serial.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    };

    /** Starts the app as its launcher icon does and lets the started services run. */
    public static Activity launch() throws Exception {
        Activity main = start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        runServices();
        return main;
    }

    /** Starts the app and the screen it chooses. */
    public static Activity home() throws Exception {
        launch();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return startNext();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's own threads run until the condition holds (10 s at most). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Starts the activity an intent names, through its whole start-up. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    public static Activity startNext() throws Exception {
        idle();
        Intent intent = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        return intent == null ? null : start(intent);
    }

    /** Runs every service the app has started, until none is left. */
    public static int runServices() throws Exception {
        int ran = 0;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ran++) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<? extends android.app.Service> cls = Class.forName(name).asSubclass(android.app.Service.class);
            android.app.Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = findOnHandleIntent(cls);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ran);
            }
            idle();
        }
        return ran;
    }

    private static Method findOnHandleIntent(Class<?> cls) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleIntent", Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("onHandleIntent");
    }

    /** Fires the scheduled alarms whose intent goes to the given receiver, as if they were due. */
    public static int fireAlarms(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        idle();
        return fired;
    }

    /** The last SMS the app sent, or null. */
    public static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Reports the last SMS as sent (Activity.RESULT_OK) or failed, as the radio would. */
    public static void smsResult(int resultCode) throws Exception {
        lastSms().getSentIntent().send(app(), resultCode, null);
        idle();
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
