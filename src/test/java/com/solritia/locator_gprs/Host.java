package com.solritia.locator_gprs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
