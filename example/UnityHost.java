/*
 * Drives the SDK from a calls file the way a Unity host would. It gathers extras from every
 * @launch line and starts UnityPlayerActivity once with them, then replays the other lines in
 * order: lines starting with '@' go to android(), and the rest go to call(), which finds a public
 * SDKManager method and invokes it by reflection. After every line, settle() moves the main
 * looper's clock and real time forward, then prints any new UnityPlayer.sentMessages entries and
 * any activities started since. The field printed is the shared cursor that stops a message being
 * printed twice.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.push.NotificationCenter;
import lansavan.cd.sdk.storage.GalleryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part, and Android's where a calls file asks for it: builds the game screen, then
 * calls SDKManager's methods by name as Unity's AndroidJavaObject does. It asserts nothing.
 *
 * Each line is followed by 200 ms of the app's time (posted work runs, background work finishes).
 * Calls file (-Dcalls=PATH): one call a line, fields separated by tabs; '#' starts a comment.
 *   Method  arg  arg ...      a byte[] argument names a file whose bytes are passed
 *   @result REQUEST RESULT key=value ...   a started screen returns (RESULT: OK, CANCELED or a number)
 *   @permission REQUEST PERMISSION granted|denied
 *   @launch key=value ...     (anywhere) the game screen is started with these extras
 *   @intent key=value ...     a new launch intent reaches the game screen (onNewIntent)
 *   @touch X Y   @pause   @resume   @destroy   @wait MS
 *   @notify TITLE TEXT        NotificationCenter shows a local notification; @tap taps the last one
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.WallpaperShadow.class)
public class UnityHost {
    private ActivityController<UnityPlayerActivity> controller;
    /**
     * Number of UnityPlayer.sentMessages entries already printed; settle() prints from here to the
     * end and moves it forward.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "example/calls.txt");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class);
        // All lines are read first because @launch extras must reach the launch intent before the
        // activity exists, wherever those lines sit.
        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("@launch")) {
                // The -1 limit keeps empty trailing fields; extras start after the tag, so
                // "@launch\tmode=test" adds the String extra mode=test.
                putExtras(launch, line.split("\t", -1), 1);
            }
        }
        // setup() runs create, start, postCreate, resume and visible, so the first settle sees a
        // running screen; controller must exist before any settle or android() call.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        System.out.println("== game screen started");
        settle(200);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("@launch")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            System.out.println("> " + String.join(" ", f));
            try {
                if (f[0].startsWith("@")) {
                    android(f);
                } else {
                    // For "SendProperty\tu_gold\t7\t1" the method name is SendProperty, and the
                    // strings u_gold, 7 and 1 are converted to its parameter types.
                    Object ret = call(f[0], Arrays.copyOfRange(f, 1, f.length));
                    // NO_VALUE marks a void method, so a method that really returns null still
                    // prints "returns: null".
                    if (ret != NO_VALUE) {
                        System.out.println("  returns: " + ret);
                    }
                }
            } catch (Exception e) {
                // Method.invoke wraps what the SDK throws in InvocationTargetException, so the
                // cause is printed; the loop then continues, and a failing line still gets its
                // settle.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("  throws: " + cause);
            }
            settle(200);
        }
    }

    /**
     * Compared by identity only, so it can never equal a value an SDK method returns.
     */
    private static final Object NO_VALUE = new Object();

    /**
     * Candidates match on name and argument count among SDKManager's public methods. They are
     * tried in toString() order, so the choice does not depend on getMethods() order, and the
     * first whose parameters all accept the strings is invoked. For overloads Foo(int) and
     * Foo(java.lang.String) with "abc", the int one sorts first, fails to parse and is passed
     * over, so the String one runs; with "5" the int one runs.
     */
    private Object call(String name, String[] args) throws Exception {
        List<Method> methods = new ArrayList<>();
        for (Method m : SDKManager.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                methods.add(m);
            }
        }
        methods.sort(Comparator.comparing(Method::toString));
        for (Method m : methods) {
            Object[] values = convert(m.getParameterTypes(), args);
            if (values != null) {
                Object ret = m.invoke(SDKManager.getInstance(), values);
                return m.getReturnType() == void.class ? NO_VALUE : ret;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments of these types");
    }

    /**
     * Returns null as soon as one argument does not fit, which tells call() to try the next
     * candidate. A boolean takes only the exact text true or false, because Boolean.parseBoolean
     * would read any other text as false and let a boolean overload match every string. A byte[]
     * argument is a file path read whole; unlisted parameter types never match.
     */
    private static Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        try {
            for (int i = 0; i < args.length; i++) {
                Class<?> t = types[i];
                String a = args[i];
                if (t == String.class) values[i] = a;
                else if (t == int.class) values[i] = Integer.parseInt(a);
                else if (t == long.class) values[i] = Long.parseLong(a);
                else if (t == float.class) values[i] = Float.parseFloat(a);
                else if (t == double.class) values[i] = Double.parseDouble(a);
                else if (t == boolean.class && (a.equals("true") || a.equals("false"))) values[i] = Boolean.parseBoolean(a);
                else if (t == byte[].class) values[i] = Files.readAllBytes(Paths.get(a));
                else return null;
            }
        } catch (Exception e) {
            // A bad number or an unreadable file counts as a mismatch, so it surfaces as
            // NoSuchMethodException rather than as the parse or I/O error.
            return null;
        }
        return values;
    }

    /**
     * Missing fields make this throw, and run() prints the error; unknown tags throw
     * IllegalArgumentException.
     */
    private void android(String[] f) throws Exception {
        UnityPlayerActivity activity = controller.get();
        switch (f[0]) {
            case "@result": {
                Intent data = putExtras(new Intent(), f, 3);
                // "@result\t7\tCANCELED\tpath=a" delivers request code 7 with RESULT_CANCELED and
                // the extra path=a; a number such as -1 is passed as is, and -1 equals RESULT_OK.
                int result = f[2].equals("OK") ? Activity.RESULT_OK
                        : f[2].equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(f[2]);
                // Delivered straight to onActivityResult, whether or not a matching screen was
                // started.
                shadowOf(activity).callOnActivityResult(Integer.parseInt(f[1]), result, data);
                break;
            }
            case "@permission": {
                // Any word other than granted counts as denied.
                int granted = f[3].equals("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    // Granted before the callback so a permission check inside the handler already
                    // sees it; a denial does not revoke an earlier grant.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(f[2]);
                }
                activity.onRequestPermissionsResult(Integer.parseInt(f[1]), new String[] {f[2]}, new int[] {granted});
                break;
            }
            case "@intent": {
                controller.newIntent(putExtras(new Intent(activity, UnityPlayerActivity.class), f, 1));
                break;
            }
            case "@touch": {
                long now = SystemClock.uptimeMillis();
                // Only an ACTION_DOWN is sent, with no ACTION_UP, with down and event time both
                // now and no meta state.
                MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                        Float.parseFloat(f[1]), Float.parseFloat(f[2]), 0);
                activity.dispatchTouchEvent(ev);
                break;
            }
            case "@pause": controller.pause(); break;
            case "@resume": controller.resume(); break;
            case "@destroy": controller.pause().stop().destroy(); break;
            case "@wait": settle(Long.parseLong(f[1])); break;
            case "@notify":
                NotificationCenter.ShowNotification(RuntimeEnvironment.getApplication(), f[1], f[2]);
                System.out.println("  notifications: " + notifications().size());
                break;
            case "@tap": {
                List<Notification> posted = notifications();
                // Taps the notification posted last; with none posted, get(-1) throws and run()
                // prints it.
                PendingIntent tap = posted.get(posted.size() - 1).contentIntent;
                tap.send();
                System.out.println("  tapped: " + describe(shadowOf(tap).getSavedIntent()));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown line " + f[0]);
        }
    }

    /**
     * Each field from index from onward is split at its first '=' only: "url=a=b" gives key url
     * and value a=b, and a field with no '=' gets an empty String value.
     */
    private static Intent putExtras(Intent intent, String[] f, int from) {
        for (int i = from; i < f.length; i++) {
            String[] kv = f[i].split("=", 2);
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return intent;
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Lets posted and background work finish, then prints what reached Unity and what started. */
    private void settle(long ms) throws InterruptedException {
        // Each 10 ms step advances the looper clock and sleeps the same real time, so background
        // threads progress and what they post runs; 200 ms is 20 steps, and 15 ms rounds up to 2.
        for (long waited = 0; waited < ms; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (UnityPlayer.sentMessages) {
            for (; printed < UnityPlayer.sentMessages.size(); printed++) {
                // Split into at most three parts at '|'; the second is printed as the method and
                // the third, with further '|' kept, as its arguments: "a|OnX|1|2" prints OnX(1|2).
                String[] m = UnityPlayer.sentMessages.get(printed).split("\\|", 3);
                System.out.println("  to Unity: " + m[1] + "(" + m[2] + ")");
            }
        }
        List<Intent> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        // Draining the queue prints each start once; a negative request code means no result was
        // asked for, and that start is left to the loop below.
        while ((forResult = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) {
                forResults.add(forResult.intent);
                System.out.println("  started for result " + forResult.requestCode + ": " + describe(forResult.intent));
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Starts already printed with their request code are skipped.
            if (!forResults.contains(started)) {
                System.out.println("  started: " + describe(started));
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.toString());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object v = intent.getExtras().get(key);
                // Extras that are Intents are described recursively; key order follows the
                // Bundle's keySet.
                sb.append(" ").append(key).append("=").append(v instanceof Intent ? describe((Intent) v) : v);
            }
        }
        return sb.toString();
    }
}
