package com.e3d.e3dplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric as a user would: starts the launcher from the manifest, follows each activity the app starts, reads and taps what is on screen. */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Screens covered by another (paused and stopped). */
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /** Screens of this app started for a result, with the screen that asked and the intent it asked with. */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> resultFor = new java.util.HashMap<>();
    /** Requests for a result from screens that are not this app's (the system's album, its permission dialogs): the screen that asked and the intent. */
    private final List<Object[]> systemAsks = new ArrayList<>();
    /** The services the app has started, by class, as Android keeps one instance of each. */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private int startId;
    /** How many of the app's toasts have been handed out by newToasts. */
    private int toastsSeen;
    /** The system's accessibility settings page, which the app opens for the user to turn its service on. */
    private static final android.content.ComponentName ACCESSIBILITY_SETTINGS =
            new android.content.ComponentName("com.android.settings", "com.android.settings.Settings$AccessibilitySettingsActivity");
    /** Called with each screen as it opens. */
    public java.util.function.Consumer<Activity> onScreen = a -> { };

    /** The previous test's driver: its screens are closed when the next test begins, as the app's process would end. */
    private static AppDriver last;
    private static java.nio.file.Path sdcard;

    public AppDriver() throws java.io.IOException {
        if (last != null) last.closeAll();
        last = this;
        // the device's shared storage, where the app keeps its library, calibration and downloads; one for the
        // test run, as the app's constants hold its path from the first start on
        if (sdcard == null) sdcard = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(com.e3d.e3dplayer.params.ParamConstant.BASE_PATH));
        // each test's device holds only the files that test makes (the app's own folders stay)
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(sdcard)) {
            all.filter(java.nio.file.Files::isRegularFile).forEach(f -> f.toFile().delete());
        }
        // and an empty play list (the app's database helpers live as long as the test JVM)
        com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteAll();
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.addExternalDir(sdcard.toString());
        // the device's settings app has its accessibility page, as the app's fix for its missing service expects
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ACCESSIBILITY_SETTINGS);
        android.content.IntentFilter accessibility = new android.content.IntentFilter(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        accessibility.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(ACCESSIBILITY_SETTINGS, accessibility);
    }

    public Activity start() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        String name = launchers.get(0).activityInfo.name;
        main.setClassName(app, name);
        AppE3D.isGoUnAuthDiaphragmActivity = false;  // a new process of the app
        return open(main);
    }

    /** Builds and shows the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = top();
        if (below != null && stopped.add(below)) below.pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        idle();
        onScreen.accept(controller.get());
        return controller.get();
    }

    /** Opens, one after the other, the activities the app has started, and runs the services it has started; returns the screen on top. */
    public Activity follow() throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            boolean forResult = requestCode(next) >= 0;
            Activity asking = current();
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                // the accessibility settings page is where the user turns the app's service on, and comes back
                boolean answered = forResult || android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(next.getAction());
                System.out.println("[start] the app asked for " + next + " (no screen of this app)"
                        + (answered ? "; answer with allow, deny or pick <file>" : ""));
                if (answered) systemAsks.add(new Object[]{asking, next, forResult});
                continue;
            }
            open(next);
            if (forResult) resultFor.put(stack.get(stack.size() - 1), new Object[]{asking, next});
        }
        runServices();
        closeFinished();
        return current();
    }

    /** The request code the app started an intent with (-1: not for a result), as Robolectric's instrumentation logged it. */
    private static int requestCode(Intent intent) {
        try {
            java.lang.reflect.Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("intentRequestCodeMap");
            f.setAccessible(true);
            Object logged = ((java.util.Map<?, ?>) f.get(org.robolectric.shadow.api.Shadow.extract(
                    ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()))).get(new Intent.FilterComparison(intent));
            if (logged == null) return -1;
            java.lang.reflect.Field code = logged.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(logged);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a result to the screen that asked for it, as Android does when the screen it started closes. */
    private static void deliver(Object[] ask, int resultCode, Intent data) {
        Activity asking = (Activity) ask[0];
        if (asking == null || asking.isDestroyed()) return;
        shadowOf(asking).receiveResult((Intent) ask[1], resultCode, data);
    }

    /**
     * What the user does in the system screen the app has asked for a result last (the one on top): a permission dialog or a
     * settings page for all-files access or installs (allowed when resultCode is RESULT_OK, else refused), the
     * album or the screen capture prompt (which hand back resultCode and data), the accessibility settings page (where
     * allowing turns the app's service on, and the user comes back to the app). Returns the intent answered.
     */
    public Intent answer(int resultCode, Intent data) {
        if (systemAsks.isEmpty()) throw new AssertionError("no system screen is waiting for the user; on screen: " + texts());
        Object[] ask = systemAsks.remove(systemAsks.size() - 1);
        Intent asked = (Intent) ask[1];
        if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            String[] names = asked.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] grants = new int[names.length];
            boolean allow = resultCode == Activity.RESULT_OK;
            java.util.Arrays.fill(grants, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(app).grantPermissions(names);
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        } else if (resultCode == Activity.RESULT_OK && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.getAction())) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (resultCode == Activity.RESULT_OK && android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(asked.getAction())) {
            app.getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        } else if (resultCode == Activity.RESULT_OK && android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(asked.getAction())) {
            enableAccessibilityServices();
        }
        if ((Boolean) ask[2]) deliver(ask, resultCode, data);
        else leaveAndReturn();
        idle();
        return asked;
    }

    /** Turns the app's accessibility services on in the system's settings and binds them, as the system does then. */
    @SuppressWarnings("unchecked")
    private void enableAccessibilityServices() {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(android.accessibilityservice.AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        List<String> names = new ArrayList<>();
        for (ResolveInfo r : found) names.add(new android.content.ComponentName(r.serviceInfo.packageName, r.serviceInfo.name).flattenToString());
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", names));
        android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        try {
            java.lang.reflect.Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            for (ResolveInfo r : found) {
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
                        Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(r.serviceInfo.name)).create().bind();
                connected.invoke(service.get());
                services.put(r.serviceInfo.name, service);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates each service the app has started (once, as Android does), runs its start command and ends the ones stopped. */
    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                System.out.println("[start] service " + name + " ran its start command");
            } catch (RuntimeException | LinkageError e) {
                // what needs the device's native media stops here, as the screens do
                System.out.println("[start] service " + name + " stopped: " + e);
                services.remove(name);
            }
            idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null && services.containsKey(intent.getComponent().getClassName())) {
                services.remove(intent.getComponent().getClassName()).destroy();
            }
        }
        services.values().removeIf(s -> {
            if (!shadowOf(s.get()).isStoppedBySelf()) return false;
            System.out.println("[start] service " + s.get().getClass().getName() + " stopped itself");
            s.destroy();
            return true;
        });
    }

    private ActivityController<? extends Activity> top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return stack.get(i);
        }
        return null;
    }

    /** Follows the screens the app starts until one of the type shows (work on other threads may start it). */
    public <T extends Activity> T awaitScreen(Class<T> type, long millis) throws InterruptedException {
        await(() -> {
            try {
                return type.isInstance(follow());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }, millis);
        Activity a = current();
        if (!type.isInstance(a)) throw new AssertionError("no " + type.getSimpleName() + " but " + a + ": " + texts());
        return type.cast(a);
    }

    /** How many screens have opened so far. */
    public int opened() {
        return stack.size();
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    public void idle() {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (network) to come back to the main thread. */
    public boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** The root of what the user sees: a showing popup (not a field's error bubble), else the latest dialog if one shows, else the top activity. */
    public View screen() {
        android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
        // a field's error bubble (EditText.setError) sits beside the field and leaves the screen to the user
        if (p != null && p.isShowing() && !p.getClass().getName().endsWith("$ErrorPopup")) return p.getContentView();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        Activity a = current();
        return a == null ? null : a.getWindow().getDecorView();
    }

    /** What shows the text or id; waits up to 10 s for it, as a user waits for a loading dialog to go. */
    public View find(String textOrId) {
        View[] found = new View[1];
        try {
            await(() -> (found[0] = find(screen(), textOrId)) != null, 10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        View v = found[0];
        if (v == null) throw new AssertionError("nothing shows \"" + textOrId + "\"; on screen: " + texts());
        return v;
    }

    private View find(View v, String key) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() != View.NO_ID) {
            try {
                if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        if (v instanceof androidx.recyclerview.widget.RecyclerView) {
            // a row out of sight: the user scrolls the list to it
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v;
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            for (int row = 0; row < rows && list.getChildCount() < rows; row++) {
                list.scrollToPosition(row);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View f = find(list.getChildAt(i), key);
                    if (f != null) return f;
                }
            }
        }
        return null;
    }

    /** When the last tap was made: a user's taps are over half a second apart, as the app's double-tap guards expect. */
    private static long lastTap;

    public void click(String textOrId) {
        View v = find(textOrId);
        long wait = lastTap + 550 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTap = System.currentTimeMillis();
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
            // a row of a list: the tap chooses it, as a touch on it does
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        idle();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    /** The user leaves the top screen (for the system settings, say) and comes back to it. */
    private void leaveAndReturn() {
        leave();
        comeBack();
    }

    /** The user leaves the app (home) with the top screen open: it pauses and stops. */
    public void leave() {
        ActivityController<? extends Activity> top = top();
        if (top != null) top.pause().stop();
    }

    /** The user comes back to the screen left with leave(). */
    public void comeBack() {
        ActivityController<? extends Activity> top = top();
        if (top != null) top.restart().start().resume();
        idle();
    }

    /** Takes finished screens through pause, stop and destroy, as Android does after they close, and brings back the screen below. */
    public void closeFinished() {
        List<Runnable> results = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                if (stopped.remove(c)) c.destroy();
                else c.pause().stop().destroy();
                Object[] ask = resultFor.remove(c);
                if (ask != null) results.add(() -> deliver(ask, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent()));
            }
        }
        // the screen that asked gets the result as it comes back, before it resumes
        ActivityController<? extends Activity> top = top();
        if (top != null && stopped.remove(top)) {
            top.restart().start();
            results.forEach(Runnable::run);
            top.resume();
        } else {
            results.forEach(Runnable::run);
        }
        idle();
    }

    /** Ends every screen still open (they stay registered on the app's event bus and other static hooks until then). */
    private void closeAll() {
        for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> s : services.values()) {
            try {
                s.destroy();
            } catch (RuntimeException e) {
                // it went with the previous test's application
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isDestroyed()) continue;
            try {
                if (stopped.contains(c)) c.destroy();
                else c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // its receivers went with the previous test's application; it leaves the event bus at least
                leaveEventBus(c.get());
            }
        }
    }

    private static void leaveEventBus(Object o) {
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(o)) org.greenrobot.eventbus.EventBus.getDefault().unregister(o);
        if (o instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) o).getSupportFragmentManager().getFragments()) leaveEventBus(f);
        } else if (o instanceof androidx.fragment.app.Fragment && ((androidx.fragment.app.Fragment) o).isAdded()) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.Fragment) o).getChildFragmentManager().getFragments()) leaveEventBus(f);
        }
    }

    public void back() {
        Activity a = current();
        if (a != null) a.onBackPressed();
        idle();
        closeFinished();
    }

    /** The texts of the toasts the app has shown since the last call, in order. */
    public List<String> newToasts() {
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        List<String> out = new ArrayList<>();
        for (android.widget.Toast t : shown.subList(Math.min(toastsSeen, shown.size()), shown.size())) {
            try {
                java.lang.reflect.Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
                text.setAccessible(true);
                Object s = text.get(shadowOf(t));
                if (s != null) out.add(s.toString());
                else collect(t.getView(), out);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        toastsSeen = shown.size();
        return out;
    }

    /** Share a file from another app (the system's share sheet, ACTION_SEND with the file's type): opens the app's screen that takes it. */
    public Activity share(File file) throws ClassNotFoundException {
        Intent share = new Intent(Intent.ACTION_SEND).setType(java.net.URLConnection.guessContentTypeFromName(file.getName()))
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file));
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(share, 0);
        if (targets.isEmpty()) throw new AssertionError("no screen of the app takes " + share.getType());
        share.setClassName(app, targets.get(0).activityInfo.name);
        return open(share);
    }

    /** Visible texts of the screen, in order; a field's error follows the field's text. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(screen(), out);
        return out;
    }

    private void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
            CharSequence error = ((TextView) v).getError();
            if (error != null) out.add("[error] " + error);
        }
        if (v instanceof android.webkit.WebView) {
            String url = ((android.webkit.WebView) v).getUrl();
            if (url != null) out.add("[web " + url + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Saves a picture of the screen (Robolectric's native graphics). */
    public File snapshot(File dir, String name) throws Exception {
        View v = screen();
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
