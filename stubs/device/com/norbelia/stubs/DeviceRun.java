// Device stand-in: the program's start. Robolectric hosts the app as a phone would: mounted
// storage at -Dvideos, the manifest's permissions granted, the stand-in servers up, TPlayerApp and
// MainActivity started from the launcher (or -Duri as "open with"), every started activity
// followed, the user steps of -Dsteps played, then the screen printed and saved as a PNG. The app's
// data is kept between runs, the network is Wi-Fi or mobile, the battery state is there.
// Run with: mvn -B -Prun test -Dvideos=DIR [-Duri=file:///...] [-Dsteps="tap:Text;key:BACK;wait:3"] (README)
package com.norbelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.app.ActivityThread;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF) // as MailHost says
public class DeviceRun
{
    /**
     * Stand-in servers started with the device, before the app: "class [args]", {videos} standing
     * for the storage folder. A class without args that has start() (static, or on a new instance)
     * gets that call and stop() at the end; otherwise its main(args) runs. Classes not built yet
     * are skipped. -Dservers=a.B,c.D adds more.
     */
    static final String[] SERVERS = {
        "com.norbelia.stubs.UpdateServiceHost 1.0 target/resources.ap_",
        "com.norbelia.stubs.MailHost",
        "com.norbelia.stubs.FileDownloadHost {videos} 80",
        "com.norbelia.stubs.FileDownloadHost {videos} 443",
        "com.norbelia.stubs.RemoteTv",
    };

    static final String LAUNCHER = "com.norbelia.android.player.app.main.MainActivity";

    /** Device time run after each step, in ms. */
    static final int SETTLE_MS = 500;

    final List<ActivityController<?>> stack = new ArrayList<>();
    final Map<Activity, Integer> requestCodes = new HashMap<>();
    final Map<Activity, Activity> callers = new HashMap<>();
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final List<Object> servers = new ArrayList<>();
    Application app;
    /** The activity another app started (-Daction/-Dcomponent): its result is printed. */
    Activity external;
    /** After HOME: the app's activities are stopped, the home screen shows. */
    boolean background;

    @Test
    public void run() throws Exception
    {
        if (Boolean.getBoolean("log"))
        {
            ShadowLog.stream = System.out;
        }
        String videos = prepareStorage(System.getProperty("videos", ""));
        keepAppData(System.getProperty("data", "").isEmpty() ? videos + ".appdata" : System.getProperty("data"));
        grantManifestPermissions();
        startServers(videos);
        Throwable crash = null;
        try
        {
            app = RuntimeEnvironment.getApplication();
            System.out.println("[device] storage " + Environment.getExternalStorageDirectory()
                    + " " + Environment.getExternalStorageState() + ", app " + app.getClass().getName());
            ShadowStatFs.registerStats(app.getDataDir(), 4194304, 2097152, 2097152);
            DeviceMediaStore.install();
            network(System.getProperty("network", "mobile"));
            // The battery state the system keeps (sticky): 80 of 100, discharging.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            // A crash on one of the app's threads goes to the app's own handler (which ends the
            // process, as on a device); it is shown first.
            Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
            {
                System.out.println("[device] the app stopped (thread " + thread.getName() + "):");
                e.printStackTrace(System.out);
                if (appHandler != null)
                {
                    appHandler.uncaughtException(thread, e);
                }
            });
            if (!System.getProperty("qualifiers", "").isEmpty())
            {
                RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
            }
            Intent start = launchIntent(System.getProperty("uri", ""));
            System.out.println("[device] start " + start);
            startActivity(start, -1, null);
            external = System.getProperty("action", "").isEmpty() && System.getProperty("component", "").isEmpty()
                    ? null : top();
            String steps = System.getProperty("steps", "");
            for (String step : (steps.trim().isEmpty() ? "wait:5" : steps).split(";"))
            {
                if (!step.trim().isEmpty())
                {
                    step(step.trim());
                }
            }
        }
        catch (Throwable e)
        {
            // As on a device, an exception on the main thread goes to the thread's default handler
            // (the app's, which ends the process); without one the screen is still shown below.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null)
            {
                handler.uncaughtException(Thread.currentThread(), e);
            }
            else
            {
                System.out.println("[device] the app stopped:");
                e.printStackTrace(System.out);
            }
            crash = e;
        }
        try
        {
            if (app != null)
            {
                report(System.getProperty("shot", "target/screen.png"));
            }
        }
        finally
        {
            stopServers();
        }
        if (crash != null)
        {
            throw new AssertionError("the app stopped", crash);
        }
    }

    // ---- the device ------------------------------------------------------------------------

    String prepareStorage(String folder)
    {
        File dir = new File(folder.isEmpty() ? "target/sdcard" : folder).getAbsoluteFile();
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 16 GB card with 8 GB free (4 KB blocks), and the same for the internal data.
        ShadowStatFs.registerStats(dir, 4194304, 2097152, 2097152);
        return dir.getPath();
    }

    /**
     * The app's data folder (shared_prefs, files, databases) is the folder given, so what one run
     * keeps the next one finds, as on a phone.
     */
    void keepAppData(String folder) throws Exception
    {
        File kept = new File(folder).getAbsoluteFile();
        kept.mkdirs();
        java.nio.file.Path data = RuntimeEnvironment.getTempDirectory().getBasePath()
                .resolve("com.norbelia.android.player.app-dataDir");
        Files.deleteIfExists(data);
        Files.createSymbolicLink(data, kept.toPath());
        System.out.println("[device] app data kept in " + kept);
    }

    /** The active network: Wi-Fi or mobile, connected; the system tells the app with CONNECTIVITY_ACTION. */
    boolean network(String kind)
    {
        boolean wifi = kind.equalsIgnoreCase("wifi");
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        System.out.println("[device] network " + (wifi ? "Wi-Fi" : "mobile"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        return true;
    }

    /** Grants what the manifest asks for, as an install does (before the app starts). */
    void grantManifestPermissions() throws Exception
    {
        String manifest = new String(Files.readAllBytes(new File("AndroidManifest.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("<uses-permission[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        List<String> names = new ArrayList<>();
        while (m.find())
        {
            names.add(m.group(1));
        }
        // Every permission the manifest names is granted at once, runtime ones included, where a
        // device asks the user for those before granting them.
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        ReflectionHelpers.callInstanceMethod(instrumentation, "grantPermissions",
                ReflectionHelpers.ClassParameter.from(String[].class, names.toArray(new String[0])));
        System.out.println("[device] granted " + names.size() + " permissions");
    }

    void startServers(String videos)
    {
        // A server named in -Dservers replaces its default.
        String[] more = System.getProperty("servers", "").split(",");
        List<String> entries = new ArrayList<>();
        for (String entry : SERVERS)
        {
            boolean replaced = false;
            for (String m : more)
            {
                replaced |= m.trim().split("\\s+")[0].equals(entry.split(" ")[0]);
            }
            if (!replaced)
            {
                entries.add(entry);
            }
        }
        entries.addAll(java.util.Arrays.asList(more));
        for (String entry : entries)
        {
            String[] words = entry.trim().replace("{videos}", videos).split("\\s+");
            if (words[0].isEmpty())
            {
                continue;
            }
            try
            {
                Class<?> cls = Class.forName(words[0], true, DeviceRun.class.getClassLoader());
                java.lang.reflect.Method start = words.length == 1 ? findMethod(cls, "start") : null;
                if (start != null)
                {
                    Object target = java.lang.reflect.Modifier.isStatic(start.getModifiers()) ? null
                            : cls.getDeclaredConstructor().newInstance();
                    start.invoke(target);
                    servers.add(target != null ? target : cls);
                }
                else
                {
                    cls.getMethod("main", String[].class).invoke(null,
                            (Object) java.util.Arrays.copyOfRange(words, 1, words.length));
                }
                System.out.println("[device] server " + entry.trim() + " started");
            }
            catch (ClassNotFoundException e)
            {
                System.out.println("[device] server " + words[0] + " not built, skipped");
            }
            catch (Exception e)
            {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("[device] server " + entry.trim() + " failed: " + cause);
            }
        }
    }

    static java.lang.reflect.Method findMethod(Class<?> cls, String name)
    {
        try
        {
            return cls.getMethod(name);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    void stopServers()
    {
        for (Object target : servers)
        {
            try
            {
                Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
                cls.getMethod("stop").invoke(target instanceof Class ? null : target);
            }
            catch (Exception e)
            {
                // a server without stop() ends with the run
            }
        }
    }

    /** The launcher's intent, "open with" (-Duri), or another app's (-Daction, -Dtype, -Dextras, -Dcomponent). */
    Intent launchIntent(String uri)
    {
        Intent intent;
        String action = System.getProperty("action", "");
        String type = System.getProperty("type", "");
        String component = System.getProperty("component", "");
        if (uri.isEmpty() && action.isEmpty())
        {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        else
        {
            Uri data = uri.isEmpty() ? null : Uri.parse(uri);
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
            type = !type.isEmpty() ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
            intent = new Intent(action.isEmpty() ? Intent.ACTION_VIEW : action).setDataAndType(data, type);
        }
        putExtras(intent, System.getProperty("extras", ""));
        if (!component.isEmpty())
        {
            intent.setClassName(app, component.startsWith(".") ? app.getPackageName() + component : component);
        }
        else if (action.isEmpty())
        {
            // Open-with goes to the launcher activity too, which hands the URI to the player.
            intent.setClassName(app, LAUNCHER);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Extras "key:type=value,..." (type int, long, bool, or string when left out). */
    static void putExtras(Intent intent, String extras)
    {
        for (String extra : extras.split(","))
        {
            int eq = extra.indexOf('=');
            if (eq < 0)
            {
                continue;
            }
            String[] key = extra.substring(0, eq).trim().split(":");
            String value = extra.substring(eq + 1);
            switch (key.length > 1 ? key[1] : "string")
            {
                case "int":
                    intent.putExtra(key[0], Integer.parseInt(value));
                    break;
                case "long":
                    intent.putExtra(key[0], Long.parseLong(value));
                    break;
                case "bool":
                    intent.putExtra(key[0], Boolean.parseBoolean(value));
                    break;
                default:
                    intent.putExtra(key[0], value);
            }
        }
    }

    Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    void startActivity(Intent intent, int requestCode, Activity caller) throws Exception
    {
        String name = null;
        if (intent.getComponent() != null)
        {
            name = app.getPackageName().equals(intent.getComponent().getPackageName())
                    ? intent.getComponent().getClassName() : null;
        }
        else
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName))
            {
                name = info.activityInfo.name;
            }
        }
        if (name == null)
        {
            // An intent that leads outside the app is only printed here; a device would start the
            // other app's activity, or throw ActivityNotFoundException when nothing matches it.
            System.out.println("[device] started outside the app (not followed): " + intent
                    + (intent.getData() == null ? "" : " " + intent.getData()));
            return;
        }
        Class<? extends Activity> cls = Class.forName(name, true, DeviceRun.class.getClassLoader())
                .asSubclass(Activity.class);
        // launchMode and flags: an activity already in the stack may be brought back instead.
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try
        {
            mode = app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            System.out.println("[device] " + name + " is not in the manifest");
        }
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // singleTask and singleInstance are handled as a clear-top within the one stack kept here,
        // where a device can put such an activity in a task of its own.
        boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        // An activity of the class in the stack that is brought back; it keeps the intent as a new one
        // unless a standard launch clears it to start afresh.
        Predicate<ActivityController<?>> reused = old -> old.get().getClass() == cls && !old.get().isFinishing()
                && (clearTop || (singleTop && old.get() == top()));
        boolean newIntent = mode != ActivityInfo.LAUNCH_MULTIPLE || singleTop;
        if (background && !stack.isEmpty())
        {
            // A started activity brings the app back to the front. A top activity that takes the
            // intent as a new one hears it while stopped, before it starts again, as on a phone.
            background = false;
            ActivityController<?> last = stack.get(stack.size() - 1);
            if (reused.test(last) && newIntent)
            {
                System.out.println("[device] new intent to " + name);
                last.newIntent(intent).restart().resume().visible();
                return;
            }
            last.restart().resume().visible();
        }
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            ActivityController<?> old = stack.get(i);
            if (reused.test(old))
            {
                for (int j = stack.size() - 1; j > i; j--)
                {
                    stack.get(j).get().finish();
                }
                follow();
                if (newIntent)
                {
                    System.out.println("[device] new intent to " + name);
                    old.pause().newIntent(intent).resume();
                    return;
                }
                old.get().finish();
                follow();
                break;
            }
        }
        Activity below = top();
        if (below != null && !below.isFinishing())
        {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        if (requestCode >= 0 && caller != null)
        {
            requestCodes.put(controller.get(), requestCode);
            callers.put(controller.get(), caller);
        }
        System.out.println("[device] activity " + name);
        controller.setup();
        if (below != null && !below.isFinishing())
        {
            stack.get(stack.indexOf(controllerOf(below))).stop();
        }
    }

    ActivityController<?> controllerOf(Activity activity)
    {
        for (ActivityController<?> c : stack)
        {
            if (c.get() == activity)
            {
                return c;
            }
        }
        return null;
    }

    /** Starts what the app asked for and removes what finished, as the system does. */
    void follow() throws Exception
    {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        // A call stops after 50 rounds of starting or finishing, so a longer chain waits for the
        // next call; a device has no such limit.
        for (int guard = 0; guard < 50; guard++)
        {
            ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instrumentation,
                    "getNextStartedActivityForResult");
            if (next != null)
            {
                startActivity(next.intent, next.requestCode, top());
                continue;
            }
            Intent service = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedService");
            if (service != null)
            {
                startService(service);
                continue;
            }
            ActivityController<?> done = null;
            for (ActivityController<?> c : stack)
            {
                if (c.get().isFinishing())
                {
                    done = c;
                    break;
                }
            }
            if (done == null)
            {
                return;
            }
            finishActivity(done);
        }
    }

    void finishActivity(ActivityController<?> done)
    {
        boolean wasTop = done.get() == top();
        Activity activity = done.get();
        System.out.println("[device] finished " + activity.getClass().getName());
        // The finished activity is paused, stopped and destroyed before its caller gets the result
        // and resumes; on a device the caller gets onActivityResult and resumes first, and the
        // finished one is stopped and destroyed after that.
        done.pause().stop().destroy();
        stack.remove(done);
        Activity caller = callers.remove(activity);
        Integer requestCode = requestCodes.remove(activity);
        if (caller != null && controllerOf(caller) != null)
        {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(caller).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (activity == external)
        {
            Intent data = shadowOf(activity).getResultIntent();
            Bundle extras = data == null ? null : data.getExtras();
            List<String> values = new ArrayList<>();
            for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet()))
            {
                values.add(key + "=" + extras.get(key));
            }
            System.out.println("[device] result to the caller: code " + shadowOf(activity).getResultCode() + ", data "
                    + (data == null ? null : data.getData()) + ", extras " + values);
        }
        if (wasTop && !stack.isEmpty())
        {
            stack.get(stack.size() - 1).restart().resume().visible();
            System.out.println("[device] back to " + top().getClass().getName());
        }
    }

    void startService(Intent intent) throws Exception
    {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null)
        {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            name = info == null ? null : info.serviceInfo.name;
        }
        if (name == null)
        {
            System.out.println("[device] no service for " + intent);
            return;
        }
        ServiceController<?> controller = services.get(name);
        if (controller == null)
        {
            Class<? extends Service> cls = Class.forName(name, true, DeviceRun.class.getClassLoader())
                    .asSubclass(Service.class);
            controller = Robolectric.buildService(cls, intent).create();
            services.put(name, controller);
            System.out.println("[device] service " + name);
        }
        // The start id is the number of services started so far, where a device gives each start
        // request of a service the next id for that service.
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** Runs the device for ms of time: the main looper in device time, other threads for real. */
    void run(long ms) throws Exception
    {
        // Main-looper time moves in 20 ms slices between real sleeps, with follow() after each
        // slice, where device time runs on without steps.
        long step = 20;
        for (long t = 0; t < ms; t += step)
        {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    // ---- user steps ------------------------------------------------------------------------

    void step(String step) throws Exception
    {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon).trim();
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        boolean done = true;
        switch (verb)
        {
            case "wait":
                run((long) (Double.parseDouble(arg) * 1000));
                break;
            case "tap":
            case "long":
                View view = find(arg);
                done = view != null ? (verb.equals("tap") ? tap(view) : longPress(view))
                        : verb.equals("tap") && tapListItem(arg);
                break;
            case "key":
                done = key(arg.trim().toUpperCase());
                break;
            case "type":
            case "clear":
                done = type(verb.equals("type") ? arg : null);
                break;
            case "pick":
                done = pick(arg);
                break;
            case "show":
                report(null);
                break;
            case "press":
                done = press(arg.split(","));
                break;
            case "swipe":
                done = swipe(arg.split(","));
                break;
            case "seek":
                done = seek(arg.split(","));
                break;
            case "home":
                done = top() != null && !background;
                if (done)
                {
                    controllerOf(top()).userLeaving().pause().stop();
                    background = true;
                }
                break;
            case "front":
                done = background;
                background = false;
                if (done)
                {
                    controllerOf(top()).restart().resume().visible();
                }
                break;
            case "notification":
                done = tapNotification(arg);
                break;
            case "network":
                done = network(arg.trim());
                break;
            case "broadcast":
                done = broadcast(arg.trim().split("\\s+"));
                break;
            default:
                done = false;
        }
        System.out.println("[step] " + step + (done ? "" : "  (nothing to do it on)"));
        run(SETTLE_MS);
    }

    /** The windows a user sees: the foreground activity's and those above it, topmost last. */
    List<View> windows()
    {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> shown = new ArrayList<>();
        if (background)
        {
            return shown;
        }
        Activity top = top();
        View base = top == null ? null : top.getWindow().peekDecorView();
        int from = base == null ? 0 : Math.max(0, all.indexOf(base));
        for (int i = 0; i < all.size(); i++)
        {
            // Those above the activity's window, and its own dialogs shown before that window was up.
            View v = all.get(i);
            Context owner = v.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper)
            {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if ((i >= from || owner == top) && v.getVisibility() == View.VISIBLE && v.isAttachedToWindow())
            {
                shown.add(v);
            }
        }
        if (base != null)
        {
            shown.remove(base);
            shown.add(0, base);
        }
        return shown;
    }

    /** A view by id name or by its visible text (exact, then containing), topmost window first. */
    View find(String what)
    {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(what.trim(), "id", app.getPackageName());
        for (int pass = 0; pass < 3; pass++)
        {
            for (int i = windows.size() - 1; i >= 0; i--)
            {
                View found = pass == 0 ? (id != 0 ? windows.get(i).findViewById(id) : null)
                        : findText(windows.get(i), what, pass == 2);
                if (found != null && found.isShown())
                {
                    return found;
                }
            }
        }
        return null;
    }

    View findText(View v, String text, boolean partial)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (v instanceof TextView)
        {
            String t = String.valueOf(((TextView) v).getText()).trim();
            if (partial ? t.contains(text) : t.equals(text))
            {
                return v;
            }
        }
        if (text.equals(String.valueOf(v.getContentDescription())))
        {
            return v;
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                View found = findText(g.getChildAt(i), text, partial);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    boolean tap(View view)
    {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
        {
            ViewParent parent = v.getParent();
            if (v.isClickable() || v.hasOnClickListeners())
            {
                // A tap here is a performClick on the first clickable view up the tree, with no
                // touch events; on a device a tap is a down and an up MotionEvent sent through the
                // window.
                return v.performClick() || true;
            }
            if (parent instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return view.performClick();
    }

    boolean longPress(View view)
    {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
        {
            ViewParent parent = v.getParent();
            if (v.isLongClickable())
            {
                return v.performLongClick();
            }
            if (parent instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                if (l != null && l.onItemLongClick(list, v, position, list.getItemIdAtPosition(position)))
                {
                    return true;
                }
                return list.showContextMenuForChild(v);
            }
        }
        return view.performLongClick();
    }

    /** A finger on root's window: down at (x1, y1), moving over ms of device time, up at (x2, y2). */
    boolean drag(View root, float x1, float y1, float x2, float y2, long ms) throws Exception
    {
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (long t = 20; t < ms; t += 20)
        {
            run(20);
            touch(root, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * t / ms, y1 + (y2 - y1) * t / ms);
        }
        run(20);
        touch(root, down, MotionEvent.ACTION_UP, x2, y2);
        return true;
    }

    static void touch(View root, long down, int action, float x, float y)
    {
        // The event goes straight to the root view's dispatchTouchEvent with one pointer, not
        // through the window's input queue as on a device.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** press:VIEW[,SECONDS]: down on the view's middle, held (0.1 s unless given), then up. */
    boolean press(String[] arg) throws Exception
    {
        View view = find(arg[0]);
        if (view == null)
        {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        return drag(view.getRootView(), x, y, x, y, arg.length > 1 ? (long) (Double.parseDouble(arg[1]) * 1000) : 100);
    }

    /** swipe:X1,Y1,X2,Y2[,SECONDS]: fractions of the screen, over 0.3 s unless given. */
    boolean swipe(String[] arg) throws Exception
    {
        View screen = top() == null || background ? null : top().getWindow().peekDecorView();
        if (screen == null || arg.length < 4)
        {
            return false;
        }
        float[] f = new float[4];
        for (int i = 0; i < 4; i++)
        {
            f[i] = Float.parseFloat(arg[i].trim()) * (i % 2 == 0 ? screen.getWidth() : screen.getHeight());
        }
        return drag(screen, f[0], f[1], f[2], f[3], arg.length > 4 ? (long) (Double.parseDouble(arg[4]) * 1000) : 300);
    }

    /** seek:[VIEW,]FRACTION: drags a seek bar's thumb (the topmost shown one, or VIEW) to the fraction. */
    boolean seek(String[] arg) throws Exception
    {
        List<View> bars = new ArrayList<>();
        for (View w : windows())
        {
            collect(w, AbsSeekBar.class, bars);
        }
        View named = arg.length > 1 ? find(arg[0]) : null;
        View found = named != null ? named : bars.isEmpty() ? null : bars.get(bars.size() - 1);
        if (!(found instanceof AbsSeekBar))
        {
            return false;
        }
        AbsSeekBar bar = (AbsSeekBar) found;
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float left = at[0] + bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = at[1] + bar.getHeight() / 2f;
        float to = Float.parseFloat(arg[arg.length - 1].trim());
        return drag(bar.getRootView(), left + width * bar.getProgress() / Math.max(1, bar.getMax()), y, left + width * to, y, 300);
    }

    /** A tap on the notification whose texts hold text: its contentIntent is sent, as the system does. */
    boolean tapNotification(String text) throws Exception
    {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications())
        {
            Notification n = sbn.getNotification();
            if (String.join(" | ", texts(n)).contains(text) && n.contentIntent != null)
            {
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                {
                    nm.cancel(sbn.getTag(), sbn.getId());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * broadcast:ACTION [URI] [EXTRAS]: as the system sends it, to the manifest's receivers and the
     * registered ones; ACTION may leave out "android.intent.action.". The battery state is kept (sticky).
     */
    boolean broadcast(String[] words)
    {
        Intent intent = new Intent(words[0].contains(".") ? words[0] : "android.intent.action." + words[0]);
        for (int i = 1; i < words.length; i++)
        {
            if (words[i].contains("://"))
            {
                intent.setData(Uri.parse(words[i]));
            }
            else
            {
                putExtras(intent, words[i]);
            }
        }
        // Robolectric registers the manifest's receivers by action alone: those whose filter takes the
        // data are sent it by name.
        for (ResolveInfo r : intent.getData() == null ? new ArrayList<ResolveInfo>()
                : app.getPackageManager().queryBroadcastReceivers(intent, 0))
        {
            app.sendBroadcast(new Intent(intent).setClassName(app, r.activityInfo.name));
        }
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
        {
            // The system sets the call state before it tells of it.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
                    TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                    : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
                    : TelephonyManager.CALL_STATE_IDLE);
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            app.sendStickyBroadcast(intent);
        }
        else
        {
            app.sendBroadcast(intent);
        }
        return true;
    }

    /** A list item scrolled out of sight, found in the list's adapter, topmost window first. */
    boolean tapListItem(String text)
    {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--)
        {
            List<View> lists = new ArrayList<>();
            collect(windows.get(i), AdapterView.class, lists);
            for (View v : lists)
            {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++)
                {
                    View item = list.getAdapter().getView(pos, null, list);
                    if (findText(item, text, false) != null || findText(item, text, true) != null)
                    {
                        list.setSelection(pos);
                        return list.performItemClick(item, pos, list.getAdapter().getItemId(pos));
                    }
                }
            }
        }
        return false;
    }

    static void collect(View v, Class<?> type, List<View> out)
    {
        if (type.isInstance(v) && v.isShown())
        {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** A key press (down and up) to the topmost window: a popup, a dialog or the activity. */
    boolean key(String name)
    {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        List<View> windows = windows();
        if (code == KeyEvent.KEYCODE_UNKNOWN || windows.isEmpty())
        {
            return false;
        }
        // Keys go to the topmost window that takes focus (popups mostly do not).
        View target = windows.get(0);
        for (View w : windows)
        {
            if (!(w.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) w.getLayoutParams()).flags
                            & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
            {
                target = w;
            }
        }
        long now = SystemClock.uptimeMillis();
        // Both events go straight to the window's dispatchKeyEvent, where on a device they pass
        // through the view root and an input method may take them first.
        boolean down = target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        boolean up = target.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        return down || up;
    }

    boolean type(String text)
    {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--)
        {
            View focus = windows.get(i).findFocus();
            EditText edit = focus instanceof EditText ? (EditText) focus : firstEdit(windows.get(i));
            if (edit != null)
            {
                // Typing goes to the end of the field; "clear" empties it first.
                edit.requestFocus();
                if (text == null)
                {
                    edit.getText().clear();
                }
                else
                {
                    // The text is appended to the field's Editable with no input method and no key
                    // events, unlike typing on a device's keyboard.
                    edit.getText().append(text);
                }
                return true;
            }
        }
        return false;
    }

    EditText firstEdit(View v)
    {
        List<View> edits = new ArrayList<>();
        collect(v, EditText.class, edits);
        return edits.isEmpty() ? null : (EditText) edits.get(0);
    }

    /** A dialog, popup or list item by text; else the activity's options menu item. */
    boolean pick(String text)
    {
        View view = find(text);
        if (view != null)
        {
            return tap(view);
        }
        if (tapListItem(text))
        {
            return true;
        }
        Activity activity = top();
        if (activity == null)
        {
            return false;
        }
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).contains(text))
            {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        return false;
    }

    // ---- what the screen shows -------------------------------------------------------------

    void report(String shot) throws Exception
    {
        Activity activity = background ? null : top();
        System.out.println("==== foreground: " + (activity == null ? "(none: home screen)" : activity.getClass().getName()));
        for (View w : windows())
        {
            List<String> texts = new ArrayList<>();
            texts(w, texts);
            String kind = activity != null && w == activity.getWindow().peekDecorView() ? "screen"
                    : w.getClass().getSimpleName().contains("Popup") ? "popup" : "dialog";
            System.out.println("---- " + kind + ": " + String.join(" | ", texts));
        }
        // Every toast shown since the start is listed, though on a device a toast goes away after
        // its short or long duration.
        for (Toast toast : shadowOf(app).getShownToasts())
        {
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("---- toast: " + String.valueOf(text).replace('\n', ' '));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            System.out.println("---- notification: " + String.join(" | ", texts(n)));
        }
        if (activity != null && shot != null)
        {
            screenshot(activity, new File(shot));
        }
    }

    List<String> texts(Notification n)
    {
        List<String> texts = new ArrayList<>();
        for (String key : new String[] { Notification.EXTRA_TITLE, Notification.EXTRA_TEXT })
        {
            if (n.extras.getCharSequence(key) != null)
            {
                texts.add(String.valueOf(n.extras.getCharSequence(key)));
            }
        }
        if (n.contentView != null)
        {
            try
            {
                texts(n.contentView.apply(app, null), texts);
            }
            catch (RuntimeException e)
            {
                texts.add("(custom view: " + e + ")");
            }
        }
        if (n.tickerText != null && n.tickerText.length() > 0)
        {
            texts.add(0, n.tickerText.toString());
        }
        return texts;
    }

    void texts(View v, List<String> out)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
            out.add(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t : t);
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity and the windows above it where the window manager places them. */
    void screenshot(Activity activity, File file) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Only the app's windows are drawn, on black, with no status or navigation bar, unlike a
        // device's screen.
        canvas.drawColor(Color.BLACK);
        for (View w : windows())
        {
            WindowManager.LayoutParams lp = w.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) w.getLayoutParams() : new WindowManager.LayoutParams();
            if (w != decor && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
            {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int g = Gravity.getAbsoluteGravity(lp.gravity, View.LAYOUT_DIRECTION_LTR);
            int x = (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (width - w.getWidth()) / 2 + lp.x
                    : (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? width - w.getWidth() - lp.x : lp.x;
            int y = (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (height - w.getHeight()) / 2 + lp.y
                    : (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - w.getHeight() - lp.y : lp.y;
            canvas.save();
            canvas.translate(w == decor ? 0 : x, w == decor ? 0 : y);
            w.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== screenshot: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
