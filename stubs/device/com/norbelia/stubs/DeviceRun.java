// Device stand-in: the program's start. Robolectric hosts the app as a phone would: mounted
// storage at -Dvideos, the manifest's permissions granted, the stand-in servers up, TPlayerApp and
// MainActivity started from the launcher (or -Duri as "open with"), every started activity
// followed, the user steps of -Dsteps played, then the screen printed and saved as a PNG.
// Run with: mvn -B -Prun test -Dvideos=DIR [-Duri=file:///...] [-Dsteps="tap:Text;key:BACK;wait:3"]
package com.norbelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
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

    @Test
    public void run() throws Exception
    {
        if (Boolean.getBoolean("log"))
        {
            ShadowLog.stream = System.out;
        }
        String videos = prepareStorage(System.getProperty("videos", ""));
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
            // The app stopped, as a device would say; the screen is still shown below.
            System.out.println("[device] the app stopped:");
            e.printStackTrace(System.out);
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
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        ReflectionHelpers.callInstanceMethod(instrumentation, "grantPermissions",
                ReflectionHelpers.ClassParameter.from(String[].class, names.toArray(new String[0])));
        System.out.println("[device] granted " + names.size() + " permissions");
    }

    void startServers(String videos)
    {
        List<String> entries = new ArrayList<>(java.util.Arrays.asList(SERVERS));
        entries.addAll(java.util.Arrays.asList(System.getProperty("servers", "").split(",")));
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

    Intent launchIntent(String uri)
    {
        Intent intent;
        if (uri.isEmpty())
        {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        else
        {
            Uri data = Uri.parse(uri);
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
        }
        // Open-with goes to the launcher activity too, which hands the URI to the player.
        intent.setClassName(app, LAUNCHER);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
            name = intent.getComponent().getClassName();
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
            System.out.println("[device] outside the app, not followed: " + intent);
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
        boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            ActivityController<?> old = stack.get(i);
            if (old.get().getClass() == cls && !old.get().isFinishing() && (clearTop || (singleTop && old.get() == top())))
            {
                for (int j = stack.size() - 1; j > i; j--)
                {
                    stack.get(j).get().finish();
                }
                follow();
                if (mode != ActivityInfo.LAUNCH_MULTIPLE || singleTop)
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
        done.pause().stop().destroy();
        stack.remove(done);
        Activity caller = callers.remove(activity);
        Integer requestCode = requestCodes.remove(activity);
        if (caller != null && controllerOf(caller) != null)
        {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(caller).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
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
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** Runs the device for ms of time: the main looper in device time, other threads for real. */
    void run(long ms) throws Exception
    {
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
        Activity top = top();
        View base = top == null ? null : top.getWindow().peekDecorView();
        int from = base == null ? 0 : Math.max(0, all.indexOf(base));
        for (View v : all.subList(from, all.size()))
        {
            if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow())
            {
                shown.add(v);
            }
        }
        if (base != null && !shown.contains(base))
        {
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
        Activity activity = top();
        System.out.println("==== foreground: " + (activity == null ? "(none: home screen)" : activity.getClass().getName()));
        for (View w : windows())
        {
            List<String> texts = new ArrayList<>();
            texts(w, texts);
            String kind = activity != null && w == activity.getWindow().peekDecorView() ? "screen"
                    : w.getClass().getSimpleName().contains("Popup") ? "popup" : "dialog";
            System.out.println("---- " + kind + ": " + String.join(" | ", texts));
        }
        for (Toast toast : shadowOf(app).getShownToasts())
        {
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("---- toast: " + String.valueOf(text).replace('\n', ' '));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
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
            System.out.println("---- notification: " + String.join(" | ", texts));
        }
        if (activity != null && shot != null)
        {
            screenshot(activity, new File(shot));
        }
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
