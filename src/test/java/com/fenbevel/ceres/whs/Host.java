/*
 * Runs the app under Robolectric and plays the part of its page and user. start() sets up the
 * phone: the Wi-Fi connection and its address, mounted external storage and an installed package
 * entry. It then launches the splash activity. call() parses one text line and sends it to page(),
 * echo() or one of the UI helpers, then idles. idle() advances the main looper in 20 ms steps and
 * calls report() after each step. report() drains everything new into seen and the print stream:
 * the javascript: URLs recorded by the Page shadow, toasts, dialogs, and started and finished
 * activities. Started activities are launched with controllers, and finished ones hand their
 * result to whs. The static Page.calls list is the only state shared with the shadow, and both
 * sides lock it.
 */
package com.fenbevel.ceres.whs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host and the page under Robolectric: starts the app from its launcher, keeps the looper
 * turning, makes the calls the page makes (native.X(...), Echo action arg) and prints what comes
 * back: return values, plugin results, page callbacks, toasts, dialogs and started activities.
 * Tests (with @Config(shadows = Host.Page.class)) and the start both use it.
 */
public class Host {

    /** Records every javascript: call the app makes on its web view. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it collects calls from every WebView, and report() empties it under the same
         * lock.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // The shadow's own loadUrl runs first, so the URL is recorded after the WebView's
            // normal handling.
            super.loadUrl(url, headers);
            record(url);
        }

        /** The page takes no key: the view's own dispatch runs (its key listener, onKeyDown/Up), as in a WebView. */
        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            // The reflector with @Direct calls View.dispatchKeyEvent on the real WebView and skips
            // the shadow's version, so key listeners and onKeyDown/Up run.
            return reflector(ViewKeys.class, real).dispatchKeyEvent(event);
        }

        @RealObject
        private WebView real;

        @ForType(View.class)
        interface ViewKeys {
            @Direct
            boolean dispatchKeyEvent(KeyEvent event);
        }

        private static void record(String url) {
            synchronized (calls) {
                // "javascript:" is 11 characters long, so "javascript:f()" is recorded as "page
                // f()"; any other URL becomes "load <url>".
                calls.add(url.startsWith("javascript:") ? "page " + url.substring(11) : "load " + url);
            }
        }
    }

    /**
     * Every reported line in order; say() and await() lock it, and tests clear it to wait only for
     * new lines.
     */
    public final List<String> seen = new ArrayList<String>();
    /**
     * Launched activities in launch order; top() scans from the end, and report() removes the
     * finished ones.
     */
    public final List<Activity> activities = new ArrayList<Activity>();
    /** The started activities' intents that name no class (e.g. the installer's), in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    private final PrintStream out;
    /**
     * Each activity's controller, used by home() and to stop and destroy finished activities.
     */
    final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
    /**
     * How many toasts and dialogs have been reported so far; they are indexes into the shadow's
     * lists, so each one is reported once.
     */
    private int toasts, dialogs;
    /**
     * The Wi-Fi info of the phone's own network, restored when the app enables a network it has
     * not configured.
     */
    private WifiInfo home;
    /**
     * The phone's address, also given to any network the phone joins.
     */
    private InetAddress phone;
    /**
     * The last enabled-network pair that join() acted on; it is compared by identity.
     */
    private Pair<Integer, Boolean> joined;
    public WHS whs;

    public Host(PrintStream out) {
        this.out = out;
    }

    /** The phone: Wi-Fi on the stand-in LAN, an SD card, the push service; then the launcher, as the host starts it. */
    public Host start() {
        synchronized (Page.calls) {
            // The list is static, so calls left over from an earlier Host in the same JVM are
            // dropped.
            Page.calls.clear();
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // the phone's address on the stand-in LAN ($NET.1 of whs.lan.broadcast's network)
        String lan = System.getProperty("whs.lan.broadcast", "10.77.0.255");
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            // The address ends in .1 of the broadcast's network: the text up to the last dot is
            // kept, so a property value of a.b.c.255 gives a.b.c.1.
            shadowOf(info).setInetAddress(phone = InetAddress.getByName(lan.substring(0, lan.lastIndexOf('.')) + ".1"));
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        shadowOf(wifiManager()).setConnectionInfo(home = info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty package entry under this name makes package lookups for it succeed.
        PackageInfo gcm = new PackageInfo();
        gcm.packageName = "com.google.android.gcm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gcm);
        launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        // 3.5 s of idling gives the splash time to start its next activity. report() launches that
        // activity and stores it in whs if it is a WHS.
        idle(3500);
        return this;
    }

    /** One line as the page (or the user) gives it; the answer is printed and returned. */
    public String call(String line) throws Exception {
        line = line.trim();
        String answer;
        if (line.startsWith("native.")) {
            // Example: native.addGateway("Home","X","p") gives the name addGateway and the JSON
            // array ["Home","X","p"], made from the text between the first '(' and the last ')'.
            int open = line.indexOf('(');
            String name = line.substring(7, open);
            JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
            answer = String.valueOf(page(name, args));
        } else if (line.startsWith("Echo ")) {
            // The split limit of 3 keeps a JSON argument with spaces in one piece; without an
            // argument, the Echo action gets "".
            String[] parts = line.split(" ", 3);
            answer = String.valueOf(echo(parts[1], parts.length > 2 ? parts[2] : ""));
        } else if (line.equals("back")) {
            // Only an ACTION_UP back key is sent to the app's web view, with no ACTION_DOWN first.
            answer = String.valueOf(whs.getAppView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        } else if (line.startsWith("menu ")) {
            answer = String.valueOf(shadowOf(top()).clickMenuItem(Integer.parseInt(line.substring(5))));
        } else if (line.startsWith("button ")) {
            answer = String.valueOf(button(Integer.parseInt(line.substring(7))));
        } else if (line.startsWith("draw ")) {
            answer = String.valueOf(draw(line.substring(5).trim()));
        } else if (line.equals("home")) {
            home();
            answer = "back from home";
        } else if (line.startsWith("type ")) {
            // The limit of 3 lets the typed text contain spaces, and a missing text sets "".
            String[] p = line.split(" ", 3);
            View v = view(p[1]);
            if (v instanceof TextView) {
                ((TextView) v).setText(p.length > 2 ? p[2] : "");
            }
            answer = String.valueOf(v instanceof TextView);
        } else if (line.startsWith("click ")) {
            View v = view(line.substring(6).trim());
            answer = String.valueOf(v != null && v.performClick());
        } else if (line.startsWith("select ")) {
            String[] p = line.split(" ");
            View v = view(p[1]);
            if (v instanceof AdapterView) {
                ((AdapterView<?>) v).setSelection(Integer.parseInt(p[2]));
            }
            answer = String.valueOf(v instanceof AdapterView);
        } else if (line.startsWith("show ")) {
            answer = show(view(line.substring(5).trim()));
        } else if (line.startsWith("wifi ")) {
            answer = String.valueOf(wifi(line.substring(5).trim().split(" +")));
        } else if (line.startsWith("wait ")) {
            // wait prints nothing, returns "" and skips the extra 300 ms idle at the end.
            idle(Long.parseLong(line.substring(5)));
            return "";
        } else {
            answer = "unknown call: " + line;
        }
        // The 300 ms idle after printing lets the call's effects be reported before the answer is
        // returned.
        say("= " + answer);
        idle(300);
        return answer;
    }

    /** native.X(args): the page's call on the object WHS registered as "native". */
    public Object page(String name, JSONArray args) throws Exception {
        // This is the object WHS registered with addJavascriptInterface under the name "native".
        Object nativeObject = shadowOf(whs.getAppView()).getJavascriptInterface("native");
        for (Method m : nativeObject.getClass().getMethods()) {
            // The first public method with the same name and argument count is used; getMethods
            // gives no fixed order, so overloads with the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    // JSON null becomes a Java null, and every other value is turned into a
                    // string, so a number 0 is passed as "0".
                    values[i] = args.isNull(i) ? null : String.valueOf(args.get(i));
                }
                return m.invoke(nativeObject, values);
            }
        }
        return "no such page call: " + name;
    }

    /** cordova.exec(ok, fail, "Echo", action, [arg]) through the plugin manager. */
    public boolean echo(String action, String arg) throws Exception {
        CordovaPlugin echo = whs.getAppView().pluginManager.getPlugin("Echo");
        CallbackContext callback = new CallbackContext("Echo" + action, whs.getAppView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Any status other than OK is printed as "fail". String messages are printed as
                // they are, and other messages through getMessage().
                String kind = result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok" : "fail";
                say("plugin " + kind + ": " + (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? result.getStrMessage() : result.getMessage()));
            }
        };
        // The argument goes in as the only element of the array; the boolean is execute's answer
        // for the action.
        return echo.execute(action, new JSONArray().put(arg), callback);
    }

    /** The access points the phone's Wi-Fi scans find from now on (e.g. a camera's own HD-... network); their number. */
    public int wifi(String... ssids) {
        List<ScanResult> found = new ArrayList<ScanResult>();
        for (int i = 0; i < ssids.length; i++) {
            // Each result gets a BSSID made from its index, WPA2 security, a level of -50 and a
            // frequency of 2437.
            found.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK-CCMP]", -50, 2437));
        }
        shadowOf(wifiManager()).setScanResults(found);
        return found.size();
    }

    /** The phone joins the network the app enabled last: one the app configured, else its own network again. */
    private void join() {
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager()).getLastEnabledNetwork();
        // Nothing changes until the app enables a network again, which gives a new pair object.
        if (enabled == null || enabled == joined) {
            return;
        }
        joined = enabled;
        WifiInfo info = home;
        // If the enabled id matches a configured network, the phone takes that network's SSID
        // without quotes and keeps its own address; otherwise it returns to home.
        for (WifiConfiguration c : wifiManager().getConfiguredNetworks()) {
            if (c.networkId == enabled.first) {
                info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(c.SSID.replace("\"", ""));
                shadowOf(info).setNetworkId(c.networkId);
                shadowOf(info).setInetAddress(phone);
            }
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE -1, NEGATIVE -2, NEUTRAL -3) of the newest dialog. */
    public boolean button(int which) {
        // Only the newest dialog is used. It returns false when that dialog is not an AlertDialog
        // or has no button of that kind.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog)) {
            return false;
        }
        Button b = ((AlertDialog) dialog).getButton(which);
        return b != null && b.performClick();
    }

    /** The view with this id name (R.id) or number in the newest dialog still showing, else in the top activity; null if none. */
    public View view(String name) {
        // getIdentifier returns 0 for an unknown name, and an id of 0 always gives null.
        int id = name.matches("\\d+") ? Integer.parseInt(name) : RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog is searched only while it is showing; if it is not, or the id is not found in
        // it, the top activity is searched.
        View v = id == 0 || d == null || !d.isShowing() ? null : d.findViewById(id);
        return v != null || id == 0 ? v : top().findViewById(id);
    }

    /** What a view shows: a list's selected item, a check box's state, a text. */
    public static String show(View v) {
        if (v instanceof AdapterView) {
            return String.valueOf(((AdapterView<?>) v).getSelectedItem());
        } else if (v instanceof CompoundButton) {
            return String.valueOf(((CompoundButton) v).isChecked());
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : "no such view";
    }

    /** The user draws a pattern on the top activity's lock_pattern view: one stroke through the dots given as row * 3 + column. */
    public boolean draw(String cells) {
        View v = top().findViewById(com.sollera.unidenhome.R.id.lock_pattern);
        if (v == null) {
            return false;
        }
        // The 3 × 3 grid uses the shorter side and is centred. For example, in a 300 × 600 view
        // the side is 100 and the vertical offset is 150, so cell 5 (row 1, column 2) is touched
        // at x 250, y 300.
        float side = Math.min(v.getWidth(), v.getHeight()) / 3f;
        float x = 0, y = 0;
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '0';
            x = (v.getWidth() - 3 * side) / 2 + side * (c % 3 + 0.5f);
            y = (v.getHeight() - 3 * side) / 2 + side * (c / 3 + 0.5f);
            // The event time is the index in milliseconds; the first dot gets DOWN, the others get
            // MOVE, and UP is sent at the last dot and its result returned.
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        return v.dispatchTouchEvent(MotionEvent.obtain(0, cells.length(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user leaves the app with the home key and comes back: the top activity stops while the app's process is in the background, then starts again. */
    public void home() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 0, null);
        // While the activity is paused and stopped, the app's process is listed as cached, and it
        // is foreground again before the restart, so the app's process checks see it in the
        // background.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(p));
        ActivityController<? extends Activity> c = controllers.get(top());
        c.pause().stop();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        c.restart().resume();
    }

    /** Keeps the main looper turning for ms of looper time (and at least as much real time), printing what happens. */
    public void idle(long ms) {
        // Each 20 ms of looper time is matched by a 20 ms sleep so the app's other threads also
        // get real time; an interrupt ends the wait early without the final report.
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            report();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        report();
    }

    /** Waits (looper turning) until a line containing text is seen; false after ms. */
    public boolean await(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (seen) {
                // Lines seen before the call match too, which is why tests clear seen before
                // waiting for a fresh line.
                for (String s : seen) {
                    if (s.contains(text)) {
                        return true;
                    }
                }
            }
            idle(50);
        }
        return false;
    }

    public Activity top() {
        // The newest activity that is not finishing; whs if every one is finishing or none was
        // launched.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return whs;
    }

    private void report() {
        // join() runs first, so a network change made by the app takes effect before the lines are
        // printed.
        join();
        List<String> calls;
        synchronized (Page.calls) {
            // The lines are copied and cleared under the lock, and printed outside it, so the
            // WebView shadow is not kept waiting.
            calls = new ArrayList<String>(Page.calls);
            Page.calls.clear();
        }
        for (String c : calls) {
            say(c);
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast text is read from the toast shadow's field named "text" by reflection.
            say("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (; dialogs < ds.size(); dialogs++) {
            Dialog d = ds.get(dialogs);
            if (d instanceof AlertDialog) {
                // An AlertDialog is printed as "dialog <title> | <message>", any other dialog by
                // its class name.
                say("dialog " + shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage());
            } else {
                say("dialog " + d.getClass().getSimpleName());
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent that names no class is recorded in started and printed, but not launched.
            if (intent.getComponent() == null) {
                say("activity " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
                started.add(intent);
                continue;
            }
            say("activity " + intent.getComponent().getClassName() + " " + intent.getExtras());
            launch(intent);
        }
        // A copy is iterated so finished activities can be removed from the list inside the loop.
        for (Activity a : new ArrayList<Activity>(activities)) {
            if (a.isFinishing()) {
                activities.remove(a);
                say("finished " + a.getClass().getSimpleName() + " " + shadowOf(a).getResultCode());
                try {
                    // The finished activity's result goes to whs as the answer to its start;
                    // receiveResult throws when the activity was not started for a result, and
                    // that case is ignored.
                    shadowOf(whs).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result to hand back
                }
                // The finished activity's controller is removed and the activity destroyed, except
                // for whs.
                if (a != whs) {
                    controllers.remove(a).pause().stop().destroy();
                }
            }
        }
    }

    private void launch(Intent intent) {
        try {
            // The activity class is loaded by name; a name that cannot be loaded is printed as "no
            // activity" and nothing is launched.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume before it is listed.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            Activity a = controller.get();
            activities.add(a);
            if (a instanceof WHS) {
                whs = (WHS) a;
            }
            controllers.put(a, controller);
        } catch (ClassNotFoundException e) {
            say("no activity " + intent.getComponent());
        }
    }

    /**
     * The line is added under the lock and printed at once with a flush, so the output follows
     * events as they happen.
     */
    public void say(String s) {
        synchronized (seen) {
            seen.add(s);
        }
        out.println(s);
        out.flush();
    }
}
