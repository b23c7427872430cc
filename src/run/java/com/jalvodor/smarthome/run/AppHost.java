package com.jalvodor.smarthome.run;

import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvodor.smarthome.activity.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Hosts the app under Robolectric as a device would: creates the screens it starts, runs the main looper while
 * background threads work, loads the page, hands page calls to the plug-ins and plays the device's side.
 */
public class AppHost {

    private static final long STEP = 10;
    /** How long a line that acts on or prints the screen waits for it to be shown and still. */
    private static final long SHOWN_WITHIN = 3000;
    /** Permissions granted only at run time; Android grants the manifest's other ones at install. */
    private static final String RUNTIME = ".*(CALENDAR|CAMERA|CONTACTS|ACCOUNTS|LOCATION|RECORD_AUDIO|PHONE|CALL|SMS"
            + "|MMS|SENSORS|EXTERNAL_STORAGE|READ_MEDIA|NOTIFICATIONS|NEARBY|SYSTEM_ALERT|WRITE_SETTINGS).*";

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Screens opened and closed, intents for other apps (dialer, browser): for the runner to print. */
    public final List<String> events = new ArrayList<>();
    private final Map<WebView, String> loaded = new WeakHashMap<>();
    /** The web view's bridge thread ("JavaBridge", a thread with a looper), on which the page's calls arrive. */
    private final android.os.Handler bridge;
    /** Per screen, the last permission request seen, and the one the system shows (the first not answered yet). */
    private final Map<Activity, ShadowActivity.PermissionsRequest> requestSeen = new WeakHashMap<>(), requestShown = new WeakHashMap<>();
    private Toast toastSeen;
    private int ids, keyboard;

    private AppHost() {
        HandlerThread t = new HandlerThread("JavaBridge");
        t.setDaemon(true);
        t.start();
        bridge = new android.os.Handler(t.getLooper());
    }

    /** Starts the manifest's launcher activity (or MainActivity) and lets it settle. */
    public static AppHost start(boolean mainActivity) {
        AppHost h = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage is mounted
        // and it has a default ringtone that a MediaPlayer can play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        PackageManager pm = h.app.getPackageManager();
        String[] asked = unchecked(() -> pm.getPackageInfo(h.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String p : asked == null ? new String[0] : asked) {
            if (!p.matches(RUNTIME)) shadowOf(h.app).grantPermissions(p);
        }
        Intent launch = mainActivity ? new Intent(h.app, MainActivity.class) : pm.getLaunchIntentForPackage(h.app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest names no launcher activity");
        h.open(launch);
        h.idle(200);
        return h;
    }

    public void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the app until cond holds (checked after each step) or ms pass; true if it held. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
        }
    }

    /** One slice: main looper (clock advanced), screens, background threads (real time), frames drawn. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        sync();
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        sync();
        // a device draws each frame; scrolling and view animations (drawer, dialogs) advance in draw()
        for (View v : new View[]{screens.isEmpty() ? null : foreground().getWindow().getDecorView(),
                dialog() == null ? null : dialog().getWindow().getDecorView()}) {
            if (v != null && v.isDirty()) onWindowThread(v, false, () -> v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))));
        }
    }

    /** Runs r on the thread owning v's window (a dialog shown from a thread with its own Looper has its own), as input would. */
    private void onWindowThread(View v, boolean wait, Runnable r) {
        android.os.Handler wh = v.getHandler();
        if (wh == null || wh.getLooper() == Looper.myLooper()) {
            r.run();
            return;
        }
        FutureTask<Void> t = new FutureTask<>(r, null);
        wh.post(t);
        if (!wait) return;
        if (!waitFor(t::isDone, 5000)) throw new IllegalStateException("the window's thread is busy");
        unchecked(t::get);
    }

    /** Destroys finished screens, creates the ones the app started, and loads their pages. */
    private void sync() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (!c.get().isFinishing()) continue;
            boolean top = i == screens.size() - 1;
            if (top) c.pause().stop();
            c.destroy();
            screens.remove(i);
            events.add("screen closed: " + c.get().getClass().getSimpleName());
            if (top && !screens.isEmpty()) top().restart().resume();
        }
        Intent it;
        while ((it = shadowOf(app).getNextStartedActivity()) != null) open(it);
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() instanceof CordovaActivity) load(c.get());
            request(c.get());
        }
    }

    /** A new permission request of a is shown if none is; else Android cancels it at once (empty results). */
    private void request(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == requestSeen.put(a, r)) return;
        if (requestShown.containsKey(a)) a.onRequestPermissionsResult(r.requestCode, new String[0], new int[0]);
        else requestShown.put(a, r);
    }

    private void open(Intent it) {
        if (it.getComponent() == null || !it.getComponent().getPackageName().equals(app.getPackageName())) {
            events.add("intent for another app: " + it.getAction() + " " + (it.getData() == null ? "" : it.getData()));
            return;
        }
        Class<? extends Activity> cls = unchecked(() -> Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class));
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : top();
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, it);
        screens.add(c);
        c.setup();
        if (below != null) below.stop();
        events.add("screen opened: " + cls.getSimpleName());
    }

    /**
     * The web view's part of a page load: Robolectric's WebView loads nothing and lays out in no frame. Reports
     * each new URL started and finished (so Cordova's load timeout does not fire) and gives the view its frame.
     */
    private void load(Activity a) {
        CordovaWebView cwv = (CordovaWebView) get(a, CordovaActivity.class, "appView");
        if (cwv == null || !(cwv.getView() instanceof WebView)) return;
        WebView wv = (WebView) cwv.getView();
        if (!loaded.containsKey(wv)) frame(wv);
        String url = wv.getUrl();
        if (url == null || url.equals(loaded.get(wv))) return;
        loaded.put(wv, url);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
    }

    private static void frame(WebView v) {
        WebViewProvider p = (WebViewProvider) get(v, WebView.class, "mProvider");
        WebView.PrivateAccess access = v.new PrivateAccess();
        WebViewProvider.ViewDelegate d = p.getViewDelegate();
        Object delegate = proxy(WebViewProvider.ViewDelegate.class, (m, a) -> m.getName().equals("setFrame")
                ? access.super_setFrame((int) a[0], (int) a[1], (int) a[2], (int) a[3]) : m.invoke(d, a));
        Object provider = proxy(WebViewProvider.class, (m, a) -> m.getName().equals("getViewDelegate") ? delegate : m.invoke(p, a));
        unchecked(() -> {
            field(WebView.class, "mProvider").set(v, provider);
            return null;
        });
        v.requestLayout();
    }

    private ActivityController<? extends Activity> top() {
        if (screens.isEmpty()) throw new IllegalStateException("no screen open");
        return screens.get(screens.size() - 1);
    }

    /** The top screen. */
    public Activity foreground() {
        return top().get();
    }

    /** The topmost Cordova activity (whose plug-ins the page calls). */
    public CordovaActivity activity() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get() instanceof CordovaActivity) return (CordovaActivity) screens.get(i).get();
        }
        throw new IllegalStateException("no Cordova screen open");
    }

    /** The open screens, bottom first. */
    public List<Activity> screens() {
        List<Activity> l = new ArrayList<>();
        for (ActivityController<? extends Activity> c : screens) l.add(c.get());
        return l;
    }

    /** The top dialog while it shows, else null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The call handed over (see send), then one slice of the app's work. */
    public Call call(String service, String action, String jsonArgs) {
        Call c = send(service, action, jsonArgs);
        step();
        return c;
    }

    /**
     * Hands the call to the plug-in as PluginManager.exec does (it makes its own context), with a recording one,
     * from the bridge thread as the web view does; returns once execute has, and the bridge thread has run what it
     * queued there (within a few seconds). The main looper runs only when the host steps it, so the plug-in's
     * runOnUiThread bodies run after execute returns.
     */
    public Call send(String service, String action, String jsonArgs) {
        CordovaWebView wv = (CordovaWebView) get(activity(), CordovaActivity.class, "appView");
        Call c = new Call(this, service, action, service + (++ids), wv);
        CordovaPlugin plugin = wv.getPluginManager().getPlugin(service);
        FutureTask<Void> t = new FutureTask<>(() -> {
            try {
                if (plugin == null) c.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
                else if (!plugin.execute(action, jsonArgs, c)) c.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            } catch (JSONException e) {
                c.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            } catch (Exception e) {
                e.printStackTrace();
                c.error(e.getMessage());
            }
        }, null);
        FutureTask<Void> queued = new FutureTask<>(() -> { }, null);
        bridge.post(() -> {
            t.run();
            bridge.post(queued);
        });
        try {
            queued.get(5, TimeUnit.SECONDS);
            t.get();
        } catch (TimeoutException e) {
            // execute still works (or waits for the main looper): the page goes on, and later steps run the looper
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    /** A push message arriving (the push stand-in's delivery). */
    public void push(String title, String content, String json) {
        standin.PushDelivery.deliver(app, title, content, json);
        step();
    }

    public void wifi(String ssid, String bssid) {
        setWifi(ssid, bssid);
        step();
    }

    /** The device on Wi-Fi ssid/bssid, or (null) on mobile data; usable before start. */
    public static void setWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean on = ssid != null;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (cm.getActiveNetwork() != null) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (on) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setNetworkId(1);
        }
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Fingerprint hardware with (or without) an enrolled finger; usable before start (the side menu reads it). */
    public static void setFingerprint(boolean enrolled) {
        ShadowFingerprintManager s = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(enrolled ? 1 : 0);
    }

    /** Answers the permission request shown by the topmost screen that shows one, as the system does. */
    public void permission(boolean grant) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            ShadowActivity.PermissionsRequest r = requestShown.remove(a);
            if (r == null) continue;
            if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
            else shadowOf(app).denyPermissions(r.requestedPermissions);
            int[] res = new int[r.requestedPermissions.length];
            Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res);
            Method m = unchecked(() -> Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class));
            m.setAccessible(true);
            unchecked(() -> m.invoke(a, r.requestCode, data));
            step();
            return;
        }
        throw new IllegalStateException("no permission request pending");
    }

    /**
     * Soft keyboard of heightPx over the bottom of the screen (0: hidden), then the global layout the window sees.
     * Robolectric's View.getWindowVisibleDisplayFrame gives the default display's rect (not the window's frames),
     * so the keyboard's height is taken off the display's; after a rotation (new qualifiers) that rect is the app
     * bounds of the resources' display adjustments, so it is taken off those too.
     */
    public void keyboard(int heightPx) {
        Display d = ShadowDisplay.getDefaultDisplay();
        Rect r = new Rect();
        d.getRectSize(r);
        shadowOf(d).setHeight(r.height() + keyboard - heightPx);
        Rect bounds = app.getResources().getDisplayAdjustments().getConfiguration().windowConfiguration.getAppBounds();
        if (bounds != null) bounds.bottom = bounds.top + r.height() + keyboard - heightPx;
        keyboard = heightPx;
        foreground().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        step();
    }

    /** The screen's rotation: the top screen gets the new configuration; recreated for it, the new one is shown. */
    public void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Activity before = foreground();
        top().configurationChange(new Configuration(app.getResources().getConfiguration()));
        if (foreground() != before) top().visible();
        step();
    }

    private int id(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + idName);
        return id;
    }

    /** The view with that id name in the top dialog, else in the foreground screen. */
    public View view(String idName) {
        int id = id(idName);
        View root = dialog() == null ? foreground().getWindow().getDecorView() : dialog().getWindow().getDecorView();
        View v = shown(root, id);
        if (v == null) v = root.findViewById(id);
        if (v == null && dialog() != null) v = foreground().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
        return v;
    }

    /** The first view with that id that is shown on the screen (list rows repeat ids; a shown one is taken first). */
    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the view with that id name shown on the screen in the top dialog, else in the foreground screen, once it
     * is shown and no animation runs (within a few seconds), as a finger does.
     */
    public void tap(String idName) {
        int id = id(idName);
        View v = settled(() -> shown(topView(), id));
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
        onWindowThread(v, true, v::performClick);
        step();
    }

    /** Taps row i of the first list shown in the top dialog or screen. */
    public void tapRow(int i) {
        settled(() -> {
            AdapterView<?> l = list(topView());
            return l == null ? null : l.getChildAt(i - l.getFirstVisiblePosition());
        });
        AdapterView<?> list = list(topView());
        if (list == null) throw new IllegalStateException("no list shown");
        onWindowThread(list, true, () -> list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i)));
        step();
    }

    private static AdapterView<?> list(View v) {
        if (!v.isShown() || v instanceof AdapterView) return v.isShown() ? (AdapterView<?>) v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The back key: to the top dialog if one shows (cancels it if cancelable), else to the top screen. */
    public void back() {
        Dialog d = dialog();
        if (d != null) onWindowThread(d.getWindow().getDecorView(), true, d::onBackPressed);
        else foreground().onBackPressed();
        step();
    }

    /** Runs the app until the top dialog or screen is shown and no animation runs, within a few seconds. */
    public void awaitStill() {
        settled(() -> topView().isShown() ? topView() : null);
    }

    /** Runs the app until find gives a view and no animation runs, within a few seconds; that view, else null. */
    private View settled(Supplier<View> find) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find.get()) != null && !animating(topView()) && !animatorRunning(), SHOWN_WITHIN);
        return found[0];
    }

    /** True while a view animation or a drawer's slide runs in v's tree (endless ones aside). */
    private static boolean animating(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        Animation a = v.getAnimation();
        if (a != null && !a.hasEnded() && a.getRepeatCount() != Animation.INFINITE) return true;
        if (v instanceof DrawerLayout && (int) get(v, DrawerLayout.class, "mDrawerState") != DrawerLayout.STATE_IDLE) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (animating(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** True while an animator of the main thread runs (endless ones aside). */
    private static boolean animatorRunning() {
        for (Object f : (List<?>) get(AnimationHandler.getInstance(), AnimationHandler.class, "mAnimationCallbacks")) {
            if (f instanceof ValueAnimator && ((ValueAnimator) f).getTotalDuration() != ValueAnimator.DURATION_INFINITE) return true;
        }
        return false;
    }

    private View topView() {
        return dialog() != null ? dialog().getWindow().getDecorView() : foreground().getWindow().getDecorView();
    }

    /** Text of the top dialog, or of the foreground screen (with its side drawer), plus a new toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (dialog() != null) sb.append("dialog ").append(dialog().getClass().getSimpleName()).append('\n');
        else sb.append(screens.isEmpty() ? "no screen" : "screen " + foreground().getClass().getSimpleName()).append('\n');
        if (dialog() != null || !screens.isEmpty()) dump(topView(), sb, "  ", false);
        String t = newToast();
        if (t != null) sb.append("toast ").append(t).append('\n');
        return sb.toString();
    }

    /** The latest toast's text if not reported yet, else null. */
    public String newToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t == toastSeen) return null;
        toastSeen = t;
        return ShadowToast.getTextOfLatestToast();
    }

    private void dump(View v, StringBuilder sb, String in, boolean hidden) {
        if (v.getVisibility() == View.GONE || (v.getVisibility() != View.VISIBLE && !hidden)) return;
        String id = name(v);
        if (v instanceof DrawerLayout) {
            DrawerLayout dl = (DrawerLayout) v;
            int mode = dl.getDrawerLockMode(Gravity.START);
            sb.append(in).append("drawer ").append(mode == DrawerLayout.LOCK_MODE_UNLOCKED ? "unlocked"
                    : mode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? "locked closed" : "locked open")
                    .append(dl.isDrawerOpen(Gravity.START) ? ", open" : ", closed").append('\n');
            for (int i = 0; i < dl.getChildCount(); i++) {
                View c = dl.getChildAt(i);
                boolean drawer = ((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != Gravity.NO_GRAVITY;
                dump(c, sb, drawer ? in + "menu: " : in, hidden || drawer);
            }
        } else if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            sb.append(in).append("list ").append(id).append('\n');
            for (int i = 0; a != null && i < a.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                View laid = ((AdapterView<?>) v).getChildAt(i - ((AdapterView<?>) v).getFirstVisiblePosition());
                dump(laid != null ? laid : a.getView(i, null, (ViewGroup) v), row, "", true);
                sb.append(in).append("  row ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (v instanceof WebView) {
            sb.append(in).append("web ").append(((WebView) v).getUrl())
                    .append(v.getTranslationY() != 0 ? " (moved up " + -v.getTranslationY() + ")\n" : "\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb, in, hidden);
        } else if (v instanceof TextView || v instanceof Checkable) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            if (text.isEmpty() && !(v instanceof Checkable)) return;
            sb.append(in).append(v instanceof Checkable ? v.getClass().getSimpleName() : v instanceof EditText ? "edit"
                    : v instanceof Button ? "button" : "text").append(' ').append(id);
            if (!text.isEmpty()) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
            sb.append(v.isEnabled() ? "\n" : " (disabled)\n");
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            ProgressBar p = (ProgressBar) v;
            sb.append(in).append("progress ").append(id).append(' ').append(p.getProgress()).append('/').append(p.getMax()).append('\n');
        }
    }

    private static String name(View v) {
        int pkg = v.getId() >>> 24;
        return v.getId() == View.NO_ID ? "-" : pkg != 0x7f && pkg != 1 ? "#" + v.getId() : v.getResources().getResourceEntryName(v.getId());
    }

    private interface Handler {
        Object invoke(Method m, Object[] a) throws Exception;
    }

    private static Object proxy(Class<?> type, Handler h) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            try {
                return h.invoke(m, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private interface Risky<T> {
        T get() throws Exception;
    }

    private static <T> T unchecked(Risky<T> r) {
        try {
            return r.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> cls, String name) {
        Field f = unchecked(() -> cls.getDeclaredField(name));
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, Class<?> cls, String name) {
        return unchecked(() -> field(cls, name).get(o));
    }
}
