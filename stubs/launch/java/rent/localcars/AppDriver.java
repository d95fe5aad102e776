/*
 * The host's part (stands in for the device and its user): starts the app's launcher activity under Robolectric as a
 * tap on its icon does, then acts on the topmost window (a shown dialog first, then the top activity) step by step.
 * It follows the activities the app starts, hands their results back, answers outside apps (photo picker, store),
 * delivers push messages to the app's messaging service, prints toasts and the texts on screen, saves screenshots.
 * Used by LaunchApp (the start command) and by the tests.
 */
package rent.localcars;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import rent.localcars.server.StandInServer;
import rent.localcars.utils.AppMessagingService;

import static org.robolectric.Shadows.shadowOf;

public class AppDriver {
    /** One activity of the app's task, with the intent that started it. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        ShadowActivity.IntentForResult startedBy;
    }

    private final List<Entry> stack = new ArrayList<>();
    private ShadowActivity.IntentForResult outside;   // an outside app's activity waiting for an answer
    private int toastsSeen;
    private final Map<View, String[]> pages = new java.util.WeakHashMap<>();   // a WebView: the url it loaded, its text
    public static boolean print;

    /** Starts the server unless one answers, then the launcher activity with the given extras. */
    public static AppDriver launch(Map<String, String> extras) {
        StandInServer.ensureRunning();
        AppDriver d = new AppDriver();
        d.tapIcon(extras);
        d.settle();
        return d;
    }

    /** Starts the launcher activity with extras, as a tap on the icon or on a notification does. */
    private void tapIcon(Map<String, String> extras) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (Map.Entry<String, String> e : extras.entrySet()) launch.putExtra(e.getKey(), e.getValue());
        start(launch, null);
    }

    public static AppDriver launch() {
        return launch(new HashMap<String, String>());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, ShadowActivity.IntentForResult startedBy) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Entry e = new Entry();
            e.startedBy = startedBy;
            if (!stack.isEmpty()) top().controller.pause();
            e.controller = Robolectric.buildActivity(cls, intent).setup();
            Entry below = stack.isEmpty() ? null : top();
            stack.add(e);
            if (below != null && !below.controller.get().isFinishing()) below.controller.stop();
            StringBuilder ids = new StringBuilder();   // the documents handed on, e.g. a booking's _id for a push
            if (intent.getExtras() != null)
                for (String k : intent.getExtras().keySet())
                    if (intent.getExtras().get(k) instanceof rent.localcars.model.Collection) {
                        rent.localcars.model.Id id = ((rent.localcars.model.Collection) intent.getExtras().get(k)).getId();
                        if (id != null) ids.append(" ").append(k).append("._id=").append(id.get$oid());
                    }
            log("-> " + cls.getSimpleName() + ids);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    public Activity activity() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** The intent of the outside app (photo picker, store) waiting for an answer, or null. */
    public Intent outsideApp() {
        return outside == null ? null : outside.intent;
    }

    /** The topmost shown dialog, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Runs the main looper and waits until the app, its requests and started activities are quiet. */
    public void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            // A shown progress dialog means a request or a background job is still running: a user waits for it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || dialog() instanceof android.app.ProgressDialog;
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            busy |= follow() | (activity() != null && loadPages(root())) | requestOnItsWay();
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 400) return;
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    /** True while a request of the app is on its way (a Volley network thread at work), as a user waits for it. */
    private static boolean requestOnItsWay() {
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            if (threads[i] instanceof com.android.volley.NetworkDispatcher && threads[i].getState() == Thread.State.RUNNABLE) return true;
        return false;
    }

    /** Opens what the top activity started and closes what finished; true when something changed. */
    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent i = next.intent;
            ComponentName c = i.getComponent();
            if (c == null) {
                ResolveInfo r = activity().getPackageManager().resolveActivity(i, 0);
                if (r != null && r.activityInfo != null && r.activityInfo.packageName.equals(activity().getPackageName()))
                    c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            }
            if (c != null && !c.getClassName().startsWith("android.")) {
                start(new Intent(i).setComponent(c), next);
            } else {
                outside = next;
                log("-> outside app: " + i.getAction() + " " + (i.getData() != null ? i.getData() : i.getType()));
            }
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            Entry done = stack.get(k);
            Activity a = done.controller.get();
            if (!a.isFinishing()) continue;
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            int code = shadowOf(a).getResultCode();
            Intent data = shadowOf(a).getResultIntent();
            if (wasTop) done.controller.pause();
            done.controller.stop().destroy();
            log("<- " + a.getClass().getSimpleName() + (wasTop ? " result " + code : ""));
            changed = true;
            if (!wasTop || stack.isEmpty()) continue;
            top().controller.restart();
            if (done.startedBy != null && done.startedBy.requestCode >= 0)
                shadowOf(top().controller.get()).receiveResult(done.startedBy.intent, code, data);
            top().controller.resume();
            k = stack.size();
        }
        return changed;
    }

    /** The device's WebView: loads the page a WebView on screen was given and tells its client; true when one loaded. */
    private boolean loadPages(View v) {
        boolean loaded = false;
        if (v instanceof android.webkit.WebView) {
            android.webkit.WebView w = (android.webkit.WebView) v;
            String url = shadowOf(w).getLastLoadedUrl();
            if (url != null && (pages.get(w) == null || !url.equals(pages.get(w)[0]))) {
                String text;
                try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url.replace(" ", "%20")).openStream(), "UTF-8")) {
                    text = in.useDelimiter("\\A").next().replaceAll("(?s)<head.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                } catch (Exception e) {
                    text = "Webpage not available";
                }
                pages.put(w, new String[]{url, text});
                if (shadowOf(w).getWebViewClient() != null) shadowOf(w).getWebViewClient().onPageFinished(w, url);
                loaded = true;
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) loaded |= loadPages(((ViewGroup) v).getChildAt(i));
        return loaded;
    }

    /** Runs one step, e.g. click:ID, text:ID=VALUE; see README. */
    public void step(String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        String key = arg, value = null;
        int eq = arg.indexOf('=');
        if (eq >= 0) { key = arg.substring(0, eq); value = arg.substring(eq + 1); }
        log("== " + step);
        switch (verb) {
            case "click": click(key, value); break;
            case "text": type(key, value); break;
            case "select": ((Spinner) view(key)).setSelection(Integer.parseInt(value)); break;
            case "check": ((CompoundButton) view(key)).setChecked(Boolean.parseBoolean(value)); break;
            case "rate": ((RatingBar) view(key)).setRating(Float.parseFloat(value)); break;
            case "tab": ((TabLayout) find(root(), TabLayout.class)).getTabAt(Integer.parseInt(arg)).select(); break;
            case "item": clickItem(key, Integer.parseInt(value)); break;
            case "scroll": scroll(view(key), value); break;
            case "tap": tap(view(key), value.split(";")); break;
            case "date": answerDate(arg); break;
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "rotate": top().controller.recreate(); break;   // the top activity is made anew, as a rotation does
            case "pick": answerOutside(arg); break;
            case "cancel": answerOutside(null); break;
            case "push": push(arg); break;
            case "launch": tapIcon(arg.isEmpty() ? new HashMap<String, String>() : pairs(arg)); break;
            case "wait": sleep(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
        if (print) report();   // (a report takes the new toasts, which a test reads itself)
    }

    /** A list scrolls to the row; any other view is scrolled into sight, as a user's swipe up the page does. */
    private void scroll(View v, String row) {
        if (v instanceof RecyclerView) ((RecyclerView) v).scrollToPosition(Integer.parseInt(row));
        else v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
    }

    /** As a user types: a tap in the field gives it the focus (Robolectric's getCurrentFocus reads only the shadow). */
    private void type(String name, String value) {
        View v = view(name);
        v.requestFocus();
        if (dialog() == null) shadowOf(activity()).setCurrentFocus(v);
        ((TextView) v).setText(value);
    }

    private void click(String name, String rowValue) {
        if (rowValue != null) {          // click:CHILD=LIST@N  clicks CHILD inside row N of LIST
            String[] p = rowValue.split("@");
            View row = row(p[0], Integer.parseInt(p[1]));
            View v = row.findViewById(id(name));
            if (v == null) throw new IllegalArgumentException("no " + name + " in row");
            v.performClick();
            return;
        }
        View v = findView(name);
        if (v != null) {
            if (!v.isEnabled()) throw new IllegalStateException(name + " is disabled");
            v.performClick();
            return;
        }
        menu(name);
    }

    private void menu(String name) {
        int id = id(name);
        BottomNavigationView nav = dialog() == null ? (BottomNavigationView) find(root(), BottomNavigationView.class) : null;
        if (nav != null && nav.getMenu().findItem(id) != null) {
            nav.setSelectedItemId(id);
            return;
        }
        if (!shadowOf(activity()).clickMenuItem(id)) throw new IllegalArgumentException("no view or menu item " + name);
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else activity().onBackPressed();
    }

    private void clickItem(String list, int position) {
        View lv = view(list);
        if (lv instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) lv;
            av.performItemClick(row(list, position), position, av.getItemIdAtPosition(position));
        } else {
            row(list, position).performClick();
        }
    }

    /** Row N of a RecyclerView, ListView or GridView, brought into view. */
    public View row(String list, int position) {
        View lv = view(list);
        if (lv instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) lv;
            rv.scrollToPosition(position);
            layout(rv);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
            if (h == null) throw new IllegalArgumentException("no row " + position + " in " + list);
            return h.itemView;
        }
        AdapterView<?> av = (AdapterView<?>) lv;
        av.setSelection(position);
        layout(av);
        View row = av.getChildAt(position - av.getFirstVisiblePosition());
        if (row == null) throw new IllegalArgumentException("no row " + position + " in " + list);
        return row;
    }

    private void layout(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** tap:ID=X;Y touches the view at the point X,Y (pixels from its top left corner), as a finger does. */
    private void tap(View v, String[] xy) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void answerDate(String ymd) {
        String[] p = ymd.split("-");
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Answers the outside app (photo picker) with files, or cancels it when files is null. */
    private void answerOutside(String files) {
        if (outside == null) throw new IllegalStateException("no outside app is open");
        ShadowActivity.IntentForResult o = outside;
        outside = null;
        Intent data = null;
        if (files != null) {
            String[] f = files.split(";");
            data = new Intent().setData(Uri.fromFile(new File(f[0]).getAbsoluteFile()));
            if (f.length > 1) {
                ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(f[0]).getAbsoluteFile()));
                for (int i = 1; i < f.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(f[i]).getAbsoluteFile())));
                data.setClipData(clip);
            }
        }
        if (o.requestCode >= 0)
            shadowOf(activity()).receiveResult(o.intent, files == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Delivers a data message (KEY=VALUE;KEY=VALUE) to the app's messaging service, as FCM would. */
    public void push(String pairs) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : pairs(pairs).entrySet()) message.putExtra(e.getKey(), e.getValue());
        Robolectric.buildService(AppMessagingService.class, message).create().startCommand(0, 1).destroy();
    }

    private static Map<String, String> pairs(String pairs) {
        Map<String, String> map = new HashMap<>();
        for (String kv : pairs.split(";")) {
            int eq = kv.indexOf('=');
            map.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return map;
    }

    private void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
    }

    public void shot(String file) {
        View root = root();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        sleep(500);
        bmp.eraseColor(0);
        Dialog d = dialog();
        if (d != null) {   // the activity under the dialog, then the dialog in the middle
            View under = activity().getWindow().getDecorView();
            bmp = Bitmap.createBitmap(under.getWidth(), under.getHeight(), Bitmap.Config.ARGB_8888);
            under.draw(new Canvas(bmp));
            Canvas c = new Canvas(bmp);
            c.drawARGB(120, 0, 0, 0);
            c.translate((under.getWidth() - root.getWidth()) / 2f, (under.getHeight() - root.getHeight()) / 2f);
            root.draw(c);
        } else {
            root.draw(new Canvas(bmp));
        }
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        log("saved " + out);
    }

    // ---- looking things up on screen

    /** The topmost window's root view. */
    public View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    public int id(String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        return id;
    }

    /** A view by id name, tag or text, in the topmost window; fails when none. */
    public View view(String name) {
        View v = findView(name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on " + where());
        return v;
    }

    public View findView(String name) {
        View root = root();
        int id = id(name);
        View v = id != 0 ? shown(root, c -> c.getId() == id) : null;
        if (v == null) v = root.findViewWithTag(name);
        if (v == null) v = shown(root, c -> c instanceof TextView && !(c instanceof EditText)
                && name.equalsIgnoreCase(((TextView) c).getText().toString()));
        return v;
    }

    /** The first shown view (on the shown page of a pager) that matches. */
    private static View shown(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (offPage(g, g.getChildAt(i))) continue;
                View f = shown(g.getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A page of a ViewPager other than the one shown (the pager keeps its neighbours laid out beside it). */
    private static boolean offPage(ViewGroup g, View child) {
        return g instanceof ViewPager && !((ViewPager.LayoutParams) child.getLayoutParams()).isDecor
                && (int) ReflectionHelpers.getField(child.getLayoutParams(), "position") != ((ViewPager) g).getCurrentItem();
    }


    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    // ---- what a user sees

    public String where() {
        Dialog d = dialog();
        return (activity() == null ? "no activity" : activity().getClass().getSimpleName()) + (d != null ? " + dialog" : "");
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<android.widget.Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = toastsSeen; i < all.size(); i++)
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(all.get(i)), "text")));
        toastsSeen = all.size();
        return texts;
    }

    /** The texts shown in the topmost window, one "id: text" per line. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        if (dialog() == null && activity() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) activity()).getSupportActionBar();
            if (bar != null && bar.getTitle() != null) sb.append("title: ").append(bar.getTitle()).append('\n');
        }
        texts(root(), sb);
        return sb.toString();
    }

    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = v.getId() > 0 ? idName(v.getId()) : "";
                sb.append(id.isEmpty() ? "" : id + ": ").append(t.toString().replace('\n', ' '))
                        .append(v.isEnabled() ? "" : " (disabled)").append('\n');
            }
        } else if (pages.containsKey(v)) {
            String t = pages.get(v)[1];
            sb.append(idName(v.getId())).append(": ").append(t.length() > 80 ? t.substring(0, 80) + "..." : t).append('\n');
        } else if (v instanceof RatingBar) {
            sb.append(idName(v.getId())).append(": rating ").append(((RatingBar) v).getRating()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (!offPage(g, g.getChildAt(i))) texts(g.getChildAt(i), sb);
        }
    }

    private String idName(int id) {
        try {
            return activity().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    public void report() {
        for (String t : newToasts()) log("toast: " + t);
        String menu = dialog() == null && activity() != null ? " menu " + menuTitles() : "";
        log("[" + where() + "]" + menu + "\n" + screenText());
    }

    private void log(String s) {
        if (print) System.out.println(s);
    }

    /** Titles of the top activity's options menu items, as it builds them. */
    public List<String> menuTitles() {
        List<String> t = new ArrayList<>();
        android.view.Menu m = new androidx.appcompat.view.menu.MenuBuilder(activity());
        if (activity().onCreateOptionsMenu(m)) activity().onPrepareOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item.isVisible()) t.add(String.valueOf(item.getTitle()));
        }
        return t;
    }
}
