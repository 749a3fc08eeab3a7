package com.dravitix.md;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start under Robolectric: opens the launcher as a user would, runs the actions given in
 * the "actions" property (';'-separated, see README) and prints what the screen shows after each,
 * with a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int step;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        push(Robolectric.buildActivity(HomeActivity.class).setup());
        show("start");
        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            if (!action.trim().isEmpty()) {
                act(action.trim());
                show(action.trim());
            }
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.push(controller);
    }

    private void act(String action) throws Exception {
        int eq = action.indexOf('=');
        String verb = eq < 0 ? action : action.substring(0, eq);
        String arg = eq < 0 ? "" : action.substring(eq + 1);
        switch (verb) {
            case "open":
                clickRow(rowWithText(arg));
                break;
            case "tap":
                clickRow(Integer.parseInt(arg) - 1);
                break;
            case "long":
                String[] parts = arg.split("/", 2);
                rowView(Integer.parseInt(parts[0]) - 1).performLongClick();
                settle();
                if (parts.length > 1) {
                    pick(parts[1]);
                }
                break;
            case "menu":
                MenuItem item = menuItem(arg);
                if (item == null) {
                    throw new IllegalArgumentException("no menu entry " + arg);
                }
                top().onOptionsItemSelected(item);
                break;
            case "press":
                View view = top().findViewById(id(arg));
                if (view == null) {
                    throw new IllegalArgumentException("no view " + arg);
                }
                view.performClick();
                break;
            case "dialog":
                pick(arg);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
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
        settle();
    }

    /** Runs what is due on the main thread and follows the activities that were started or finished. */
    private void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        }
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("started outside the app: " + next + " " + next.getExtras());
                continue;
            }
            String name = next.getComponent().getClassName();
            boolean onStack = false;
            for (ActivityController<? extends Activity> c : stack) {
                onStack |= c.get().getClass().getName().equals(name);
            }
            if (onStack && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (!top().getClass().getName().equals(name)) {
                    stack.pop().pause().stop().destroy();
                }
                stack.peek().newIntent(next).restart().resume();
                continue;
            }
            try {
                stack.peek().pause().stop();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
                push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
        }
    }

    private int id(String name) {
        Context c = top();
        int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
        return id != 0 ? id : c.getResources().getIdentifier(name, "id", "android");
    }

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
            recycler.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            return recycler.findViewHolderForAdapterPosition(position).itemView;
        }
        AbsListView absList = (AbsListView) list;
        absList.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return absList.getChildAt(position - absList.getFirstVisiblePosition());
    }

    private void clickRow(int position) {
        View list = list(top().getWindow().getDecorView());
        if (list instanceof AbsListView) {
            AbsListView absList = (AbsListView) list;
            absList.performItemClick(rowView(position), position, absList.getItemIdAtPosition(position));
        } else {
            rowView(position).performClick();
        }
    }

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

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the button or list entry with this text in the open dialog. */
    private void pick(String text) throws Exception {
        Dialog dialog = openDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog open");
        }
        View target = find(dialog.getWindow().getDecorView(), text);
        if (target == null) {
            throw new IllegalArgumentException("no dialog entry " + text);
        }
        if (target.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        settle();
    }

    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView)) {
                row = (View) row.getParent();
            }
            return row.getParent() instanceof AbsListView ? row : view;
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

    private Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private Menu menu() {
        Toolbar toolbar = find(top().getWindow().getDecorView(), Toolbar.class);
        return toolbar != null ? toolbar.getMenu() : null;
    }

    private MenuItem menuItem(String title) {
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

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

    private void show(String action) throws Exception {
        Activity activity = top();
        System.out.println("== " + action);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        describe(activity.getWindow().getDecorView(), "  ");
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu: " + menu.getItem(i).getTitle());
            }
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            describe(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        screenshot(activity, dialog);
    }

    private void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            List<String> rows = rows(view);
            for (int i = 0; i < rows.size(); i++) {
                System.out.println(indent + "row " + (i + 1) + ": " + rows.get(i));
            }
            return;
        }
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            System.out.println(indent + "bar " + name + ": " + bar.getProgress() + "/" + bar.getMax());
        } else if (view instanceof Button || view instanceof ImageButton
                || (view instanceof ImageView && view.isClickable() && !name.isEmpty())) {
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
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", step++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + png);
    }
}
