/*
 * Drives the app under Robolectric, one textual action at a time, and prints what each screen
 * shows. start() prepares the environment, binds the two services and launches HomeActivity; act()
 * parses a "verb=arg" action, performs it and then settles. Settling idles the main looper and
 * calls follow(), which delivers started services' intents and keeps a stack of activity
 * controllers in step with what the app started or finished. The stack's head is always the screen
 * the other methods read. show() prints that screen, its menu, dialog, toasts, default sounds and
 * notifications, then saves a PNG; stop() ends the run.
 */
package com.dravitix.md;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs the app under Robolectric as a user would, from its launcher: it takes the actions of the
 * start command (see README) and tells what the screen shows. The services the app starts or binds
 * run here too, and the stub server runs when the app's data points at it.
 */
final class AppDriver {
    /**
     * Managed dialogs as on a device: Robolectric prepares a dialog only when it creates it, and
     * its removeDialog forgets a dialog without dismissing it.
     */
    @Implements(Activity.class)
    public static class DialogShadow extends ShadowActivity {
        /**
         * The activity this shadow stands behind, injected by Robolectric so the prepare hook can
         * be called on it.
         */
        @RealObject
        private Activity activity;

        /**
         * For a dialog already created under this id, runs onPrepareDialog again before showing
         * it, as a device does on every show; a new id is left to the superclass, which creates
         * and prepares it.
         */
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog == null) {
                return super.showDialog(id, args);
            }
            // onPrepareDialog is protected on Activity, so it is reached by reflection; any
            // reflection failure ends the run as an IllegalStateException.
            try {
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(activity, id, dialog, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            dialog.show();
            return true;
        }

        /**
         * Dismisses the dialog first: otherwise it would stay showing after being forgotten, and
         * openDialog, which looks only at showing dialogs, would still pick it.
         */
        @Override
        @Implementation
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /**
     * Controllers of the open screens, head first: push and peek work on the head, so the head is
     * the visible screen and HomeActivity sits at the bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Service controllers keyed by fully qualified class name, built lazily by service() and
     * removed when a service stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id of the last startCommand each service got, compared with the id it passes to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private Application app;
    /**
     * Null when no track points at the local stub server, and again after stopServer.
     */
    private StubServer stub;
    /**
     * Number of the next screenshot file; it grows only when a PNG is written.
     */
    private int step;
    /**
     * How many toasts show() has printed, so that each call prints only a toast shown since the
     * last one.
     */
    private int toastsSeen;
    /**
     * One counter for every service, raised before each delivery: the first start gets 1, the next
     * 2, whichever service they go to.
     */
    private int startId;
    /**
     * Zero-based track index to put on the next in-app activity intent, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /** The active network that network=off took away, for network=on. */
    private NetworkInfo network;
    /** The last activity started outside the app, such as a share. */
    Intent startedOutside;

    /** Starts the services the screens bind, the stub server if the data needs it, and the launcher. */
    void start() throws Exception {
        // The application Robolectric created for this test, from which every system service below
        // is taken.
        app = RuntimeEnvironment.getApplication();
        // The registry of cache indexes is the process's; an earlier run's map points at its own files.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // MediaHost is installed here, before the remote track URLs are registered with it a few
        // steps below.
        MediaHost.install();
        // Background work of AsyncTasks runs on threads of its own, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Robolectric's own media store follows scoped storage and refuses the file path that the
        // app (target SDK 28) registers a sound with; without it, inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a new device, the app may not change system settings until the user allows it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // A stub server is started only when the data points at it; with none, stopServer does
        // nothing.
        stub = dataNeedsStubServer() ? StubServer.start() : null;
        for (String url : remoteTracks()) {
            MediaHost.register(url);
        }
        // A bind reaches the cache service when it names it alone, and the audio service otherwise.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class.getName()).onBind(new Intent()));
        // The binder is registered for this exact intent, so only a bind with an equal intent gets
        // the cache service; service() has already run its onCreate.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class.getName()).onBind(cache));
        // setup() takes HomeActivity through create, start and resume, and it becomes the stack's
        // only entry.
        stack.push(Robolectric.buildActivity(HomeActivity.class).setup());
    }

    /** Stops the stub server, as when the machine it runs on goes away; the app goes on. */
    void stopServer() {
        if (stub != null) {
            stub.stop();
            stub = null;
        }
    }

    /**
     * Ends the run: the stub server stops and the screens and services close, so that no receiver
     * of theirs stays with the support library's process-wide broadcast manager to hear a later
     * test's broadcasts.
     */
    void stop() {
        stopServer();
        // Only the head is resumed, so only it is paused and stopped; follow() already paused and
        // stopped the screens beneath it when they were covered.
        if (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
        // The map is cleared as well, so a later service() builds new instances instead of handing
        // back destroyed ones.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The options-menu entry with this title, as the menu shows it when opened. */
    MenuItem menuItem(String title) {
        // The menu is prepared first so that titles and visibility match what an opened menu would
        // show; a screen without a toolbar yields no entry.
        top().onPrepareOptionsMenu(menu());
        return menuItem(menu(), title);
    }

    /** True when a track of the data is on this machine's stub server. */
    private boolean dataNeedsStubServer() throws Exception {
        // Walks every generated array resource whose name ends in "_track_files" and stops at the
        // first entry on 127.0.0.1.
        for (Field field : R.array.class.getFields()) {
            if (field.getName().endsWith("_track_files")) {
                for (String file : app.getResources().getStringArray(field.getInt(null))) {
                    if (file.startsWith("http://127.0.0.1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The data's remote tracks (not live streams), whose tags the track info reads. */
    private List<String> remoteTracks() throws Exception {
        List<String> urls = new ArrayList<>();
        for (Field field : R.array.class.getFields()) {
            if (field.getName().endsWith("_track_files")) {
                String[] files = app.getResources().getStringArray(field.getInt(null));
                // Each files array pairs by index with the array named with "_types" instead of
                // "_files", so "rock_track_files" pairs with "rock_track_types"; that array must
                // exist and be at least as long.
                String[] types = app.getResources().getStringArray(R.array.class.getField(field.getName().replace("_files", "_types")).getInt(null));
                for (int i = 0; i < files.length; i++) {
                    if (types[i].equals("REMOTE")) {
                        urls.add(files[i]);
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Valid between start and stop, when the stack has a head.
     */
    Activity top() {
        return stack.peek().get();
    }

    /**
     * The action splits at its first '=', and the argument at its first '/' into at most two
     * parts: "long=3/Delete" gives verb "long", row "3" and entry "Delete". Row numbers in actions
     * count from 1 and become 0-based here.
     */
    void act(String action) throws Exception {
        int eq = action.indexOf('=');
        String verb = eq < 0 ? action : action.substring(0, eq);
        String arg = eq < 0 ? "" : action.substring(eq + 1);
        String[] parts = arg.split("/", 2);
        switch (verb) {
            case "open":
                // Clicks the first row whose text contains the argument, then waits for the opened
                // screen's list to fill.
                clickRow(rowWithText(arg));
                awaitRows();
                break;
            case "autoplay":
                // "autoplay=Rock/2" stores index 1, then opens the row containing "Rock"; follow()
                // puts that index on the screen it starts. The argument needs both parts.
                autoPlayTrack = Integer.parseInt(parts[1]) - 1;
                clickRow(rowWithText(parts[0]));
                awaitRows();
                break;
            case "tap":
                // A tap does not wait for rows, since it need not open a screen.
                clickRow(Integer.parseInt(arg) - 1);
                break;
            case "long":
                rowView(Integer.parseInt(parts[0]) - 1).performLongClick();
                // Settles before picking so that the dialog the long click opens is showing.
                settle();
                if (parts.length > 1) {
                    pick(parts[1]);
                }
                break;
            case "menu":
                // Unlike menuItem(String), this does not prepare the menu first.
                MenuItem item = menuItem(menu(), arg);
                if (item == null) {
                    throw new IllegalArgumentException("no menu entry " + arg);
                }
                top().onOptionsItemSelected(item);
                break;
            case "up":
                shadowOf(top()).clickMenuItem(android.R.id.home);
                break;
            case "press":
                // The argument is a view id's resource entry name, looked up on the visible
                // screen.
                view(arg).performClick();
                break;
            case "seek":
                SeekBar bar = (SeekBar) view(parts[0]);
                // setProgress alone reports the change as not from the user, so the listener is
                // also called with fromUser true, as a drag would; the progress passed is the
                // bar's, after any clamping.
                bar.setProgress(Integer.parseInt(parts[1]));
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
                break;
            case "dialog":
                pick(arg);
                break;
            case "back":
                // A screen that finishes here is popped by the next follow().
                top().onBackPressed();
                break;
            case "rotate":
                // recreate() hands back a controller for the new instance, which replaces the old
                // one at the head.
                ActivityController<? extends Activity> controller = stack.pop();
                stack.push(controller.recreate());
                awaitRows();
                break;
            case "settings":
                // "allow" turns the write-settings op on before the result arrives, so a check the
                // screen makes on RESULT_OK sees it granted; any other argument returns
                // RESULT_CANCELED and leaves it refused.
                ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
                if (arg.equals("allow")) {
                    writeSettings(AppOpsManager.MODE_ALLOWED);
                }
                shadowOf(top()).receiveResult(request.intent, arg.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "permission":
                ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                int[] results = new int[asked.requestedPermissions.length];
                // Every requested permission gets the same answer, and "allow" also grants them to
                // the application before the callback, so later permission checks agree with the
                // result.
                Arrays.fill(results, arg.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (arg.equals("allow")) {
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                }
                top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            case "slow":
                // Throttles the stub server to this many bytes per second.
                stub.setBytesPerSecond(Integer.parseInt(arg));
                break;
            case "notification":
                // Sends the content intent of the first notification that has one, as tapping it
                // would; follow() then opens the screen it starts.
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    if (n.contentIntent != null) {
                        n.contentIntent.send();
                        break;
                    }
                }
                break;
            case "noisy":
                // The broadcast the system sends when headphones are unplugged.
                app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "focus":
                // Another app takes the focus: the system tells the listener that holds it.
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                    .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
                break;
            case "network":
                // The system reports no active network, then the one it had before.
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (arg.equals("off")) {
                    // Only "off" saves the current network; "on" restores the saved one, or null
                    // when no "off" came before.
                    network = connectivity.getActiveNetworkInfo();
                }
                shadowOf(connectivity).setActiveNetworkInfo(arg.equals("off") ? null : network);
                break;
            case "wait":
                // The looper clock moves 100 ms per step while the same real time passes, so
                // delayed posts fire; "wait=0.25" gives 250 ms, stepped at 0, 100 and 200, so 300
                // ms pass.
                long millis = (long) (Double.parseDouble(arg) * 1000);
                for (long t = 0; t < millis; t += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    follow();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action settles before returning, so its effects are on screen for the next action
        // or show().
        settle();
    }

    private void writeSettings(int mode) {
        // Sets the op for this process's uid and the app's package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private View view(String idName) {
        // An unknown name resolves to id 0, finds no view and throws below.
        View view = top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    /** Settles until the opened screen shows its rows: an expandable playlist comes from its manager's background work. */
    private void awaitRows() throws Exception {
        // At most 50 settles of about 300 ms each, roughly 15 s; when rows never appear it returns
        // quietly and a later row lookup throws.
        for (int i = 0; i < 50; i++) {
            settle();
            View list = list(top().getWindow().getDecorView());
            if (list != null && ((ViewGroup) list).getChildCount() > 0) {
                return;
            }
        }
    }

    /** Runs what is due on the main thread, lets background work go on, and follows what was started. */
    private void settle() throws Exception {
        // Ten rounds of 30 ms let AsyncTask threads finish and post back; idle() runs only what is
        // due without moving the clock, and follow() after each round takes up any start those
        // posts made.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        }
    }

    /**
     * Builds and creates a service by class name on first use and hands back the same instance
     * until it is removed; a class that does not load gives null, which follow() uses to skip the
     * intent.
     */
    @SuppressWarnings("unchecked")
    Service service(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(name, controller);
        }
        return controller.get();
    }

    /** Delivers started services' intents and follows the activities that were started or finished. */
    private void follow() {
        // Drains every intent started since the last call, binds included.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the screens' binds among the started services: the cache service's
            // bind names no action, the audio service's bind is START.
            boolean bind = started.getAction() == null ? AudioCacheService.class.getName().equals(started.getComponent().getClassName())
                : started.getAction().equals("com.dravitix.md.audio.action.START");
            // Implicit intents and binds are not delivered; others reach the named service with
            // flags 0 and the next start id.
            if (!bind && started.getComponent() != null && service(started.getComponent().getClassName()) != null) {
                services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
                lastStartIds.put(started.getComponent().getClassName(), startId);
            }
        }
        // A service that stopped itself after its last start ends, as on a device.
        for (String name : new ArrayList<>(services.keySet())) {
            // The map is changed inside the loop, so it walks a copy of the names; a stopSelf for
            // an older start, while a newer one was delivered, keeps the service alive.
            if (lastStartIds.containsKey(name) && shadowOf(services.get(name).get()).getStopSelfId() == lastStartIds.get(name)) {
                // The system takes a dead service's notification away (an IntentService's
                // onDestroy does not reach Robolectric's, which would).
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shadowOf(services.get(name).get()).getLastForegroundNotificationId());
                // Removing the controller means the next start builds a fresh instance, as a
                // restarted service.
                services.remove(name).destroy();
                lastStartIds.remove(name);
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents and those for other packages are not launched; only the last is
            // kept for checks.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  started outside the app: " + next + " " + next.getExtras());
                startedOutside = next;
                continue;
            }
            String name = next.getComponent().getClassName();
            boolean onStack = false;
            for (ActivityController<? extends Activity> c : stack) {
                onStack |= c.get().getClass().getName().equals(name);
            }
            // With CLEAR_TOP and the target on the stack, every screen above it is destroyed and
            // the target gets the intent through newIntent; without the flag a second instance is
            // pushed.
            if (onStack && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (!top().getClass().getName().equals(name)) {
                    stack.pop().pause().stop().destroy();
                }
                stack.peek().newIntent(next).restart().resume();
                continue;
            }
            // The index goes only onto the first in-app screen started after an autoplay action.
            if (autoPlayTrack >= 0) {
                next.putExtra("AutoPlayTrack", autoPlayTrack);
                autoPlayTrack = -1;
            }
            try {
                // The covered screen is paused and stopped before the new one is set up, so only
                // one screen is resumed.
                stack.peek().pause().stop();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
                stack.push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Finished screens come off the head and the one beneath is restarted and resumed; the
        // last screen is never popped.
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
        }
    }

    /**
     * Depth first, the first visible RecyclerView or AbsListView; a hidden list yields null so its
     * siblings are searched, and a list's own children are never searched for another list.
     */
    private View list(View root) {
        if (root instanceof RecyclerView || root instanceof AbsListView) {
            return root.getVisibility() == View.VISIBLE ? root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View rowView(int position) {
        View list = list(top().getWindow().getDecorView());
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            // Scrolling and idling lay the row out, so a view holder exists for that adapter
            // position.
            recycler.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            return recycler.findViewHolderForAdapterPosition(position).itemView;
        }
        AbsListView absList = (AbsListView) list;
        absList.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // AbsListView children count from the first visible row: position 12 with row 9 first
        // visible is child 3.
        return absList.getChildAt(position - absList.getFirstVisiblePosition());
    }

    private void clickRow(int position) {
        View list = list(top().getWindow().getDecorView());
        // An AbsListView needs performItemClick to reach its item listener with position and id; a
        // RecyclerView row handles clicks on its own view.
        if (list instanceof AbsListView) {
            AbsListView absList = (AbsListView) list;
            absList.performItemClick(rowView(position), position, absList.getItemIdAtPosition(position));
        } else {
            rowView(position).performClick();
        }
    }

    /**
     * The first row whose joined text contains the argument wins; only the rows laid out as
     * children are searched.
     */
    private int rowWithText(String text) {
        List<String> rows = rows(list(top().getWindow().getDecorView()));
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    private List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(group.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Hidden subtrees add nothing; texts join with " | ", and an image with a drawable and an id
     * adds its entry name in brackets, as in "Title | [star]".
     */
    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() > 0) {
            out.append(out.length() > 0 ? " | " : "").append("[").append(view.getResources().getResourceEntryName(view.getId())).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the button or list entry with this text in the open dialog. */
    private void pick(String text) throws Exception {
        // Tries the open dialog's list first, matching an item's string form exactly, then any
        // visible text view with exactly this text, buttons included.
        Dialog dialog = openDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog open");
        }
        AbsListView list = find(dialog.getWindow().getDecorView(), AbsListView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        View target = find(dialog.getWindow().getDecorView(), text);
        if (target == null) {
            throw new IllegalArgumentException("no dialog entry " + text);
        }
        target.performClick();
        settle();
    }

    /**
     * Depth first over visible views only, matching the whole text.
     */
    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The most recently shown dialog that is still showing, or null.
     */
    private Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The first Toolbar in the screen's views; null when there is none, which both menu walks
     * treat as an empty menu.
     */
    private Menu menu() {
        Toolbar toolbar = find(top().getWindow().getDecorView(), Toolbar.class);
        return toolbar != null ? toolbar.getMenu() : null;
    }

    /** The entry with this title, in the menu or one of its submenus. */
    private MenuItem menuItem(Menu menu, String title) {
        // Depth first: an item's submenu is searched before the items after it.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = title.contentEquals(item.getTitle()) ? item : menuItem(item.getSubMenu(), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth first, the root included and visibility ignored, unlike the text search.
     */
    @SuppressWarnings("unchecked")
    private <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void show() throws Exception {
        Activity activity = top();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        describe(activity.getWindow().getDecorView(), "  ");
        // The menu is prepared only when the screen has one, so the printed entries reflect the
        // current state.
        if (menu() != null) {
            activity.onPrepareOptionsMenu(menu());
        }
        describe(menu(), "  ");
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            describe(dialog.getWindow().getDecorView(), "    ");
        }
        // Only the latest toast's text prints, even when several came since the last show().
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        String[] kinds = { "ringtone", "notification sound", "alarm sound" };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            // A default sound prints only when one is set for that type.
            if (RingtoneManager.getActualDefaultRingtoneUri(app, types[i]) != null) {
                System.out.println("  default " + kinds[i] + ": " + RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            }
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The screenshot comes last, after everything printed.
        screenshot(activity, dialog);
    }

    private void describe(Menu menu, String indent) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden entries and their submenus are skipped; submenu entries indent two more
            // spaces.
            if (item.isVisible()) {
                System.out.println(indent + "menu: " + item.getTitle() + (item.isChecked() ? " (checked)" : "")
                        + (item.isActionViewExpanded() ? " (spinning)" : ""));
                describe(item.getSubMenu(), indent + "  ");
            }
        }
    }

    private void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A list prints as numbered rows and its views are not walked further.
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            List<String> rows = rows(view);
            for (int i = 0; i < rows.size(); i++) {
                System.out.println(indent + "row " + (i + 1) + ": " + rows.get(i));
            }
            return;
        }
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // A SeekBar is a ProgressBar too, so one named seek at 30 of 100 prints "bar seek:
            // 30/100".
            System.out.println(indent + "bar " + name + ": " + (bar.isIndeterminate() ? "spinning" : bar.getProgress() + "/" + bar.getMax()));
        } else if (view instanceof Button || view instanceof ImageButton
                || (view instanceof ImageView && view.isClickable() && !name.isEmpty())) {
            // A Button is a TextView and prints its text; an ImageButton, or a clickable ImageView
            // with an id, prints only its name.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
            System.out.println(indent + "button " + name + (text.length() > 0 ? ": " + text : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text" + (name.isEmpty() ? "" : " " + name) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void screenshot(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A screen not yet laid out has width 0 and gets no file, and the step number stays.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            // Half-transparent black dims the screen, then the dialog is centred: a 1080-wide
            // screen and a 900-wide dialog shift it by 90.
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        File dir = new File("target/start");
        dir.mkdirs();
        // Names run 00.png, 01.png and so on under target/start, relative to the working
        // directory.
        File png = new File(dir, String.format("%02d.png", step++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + png);
    }
}
