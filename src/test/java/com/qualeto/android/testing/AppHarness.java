package com.qualeto.android.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.config.ErrorSender;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.stub.server.Store;
import com.qualeto.stub.server.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.codehaus.jackson.JsonNode;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;
import roboguice.util.SafeAsyncTask;

/**
 * The shared harness of the app's Robolectric tests. Add it as a rule:
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class CommentsTest {
 *     &#64;Rule
 *     public final AppHarness app = new AppHarness();
 *
 *     &#64;Test
 *     public void postsAComment() throws Exception {
 *         app.login("lin@example.com");             // a seed user, logged in as LoginTask does
 *         CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
 *         ...click the real views...
 *         app.waitUntil("the comment is stored", () -> ...);  // e.g. a Store method of the area
 *     }
 * }
 * </pre>
 *
 * Before each test the stub server (stubs/server) runs at the app's server_address, started once
 * a JVM, with its seed data restored; and ACRA reports to it from this test's application (see
 * reinstallCrashReporter).
 * waitUntil lets the app's background work finish: RoboAsyncTask threads and what they post to
 * the paused main looper. get(...) gives the app's own singletons (HttpHelper, UserService...).
 */
public class AppHarness extends ExternalResource {
    private static final long TIMEOUT_MS = 10000;

    /**
     * Where ACRA hands an uncaught exception once it has reported it (the process would die
     * there); a test JVM goes on.
     */
    private static final Thread.UncaughtExceptionHandler AFTER_CRASH_REPORT = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            System.err.println("Uncaught in " + thread.getName() + " (reported through ACRA): " + e);
        }
    };

    private Application application;
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        application = RuntimeEnvironment.getApplication();
        startServer();
        server.reset();
        reinstallCrashReporter();
        forgetActionRecord();
    }

    /**
     * Lets the app's background tasks that are still running end with this test. RoboGuice's
     * SafeAsyncTask runs them on one fixed pool of threads for the whole JVM, and a task waits on
     * its thread until the main looper has run its results; the next test's looper would drop them
     * and keep that thread waiting for good, so that after enough tests no task would run at all.
     * A task counts from when it is queued, and none must be left for several checks in a row,
     * since a thread that has just taken a task counts only once it runs it.
     */
    @Override
    protected void after() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = pendingTasks() > 0 ? 0 : quiet + 1;
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long pendingTasks() {
        try {
            Field field = SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            return executor.getTaskCount() - executor.getCompletedTaskCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Application app() {
        return application;
    }

    public StubServer server() {
        return server;
    }

    public Store store() {
        return server.store();
    }

    /**
     * Stops the stub server: the app's calls then fail as they do when the server is down, until
     * startServer() starts it again with the same state.
     */
    public void stopServer() {
        server.stop();
    }

    public void startServer() {
        server = StubServer.start(application.getString(R.string.server_address));
    }

    /**
     * The app's own instance of a class, from its injector (HttpHelper, UserService...).
     */
    public <T> T get(Class<T> type) {
        return RoboGuice.getBaseApplicationInjector(application).getInstance(type);
    }

    /**
     * Runs the main looper and waits for the app's background threads until the condition holds;
     * fails after 10 s.
     */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, TIMEOUT_MS, condition);
    }

    /**
     * waitUntil with a time limit of its own, for what the app does on a timer.
     */
    public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Taps what shows this text on the screen, as a user does: the first clickable view that is or
     * holds a shown text view with exactly this text (a button, or the row of a label); fails when
     * none does.
     */
    public void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps as tap(Activity, String) does, in what root shows: a dialog's or a popup's views.
     */
    public void tap(View root, String text) {
        View view = findTapTarget(root, text);
        if (view == null) {
            fail("Nothing to tap shows " + text);
        }
        click(view);
    }

    /**
     * Taps what shows this text in a dialog, as tap(Activity, String) does on a screen.
     */
    public void tap(Dialog dialog, String text) {
        tap(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Taps what shows this text in the topmost window that shows it (a popup, a dialog or a
     * screen), as tap does; a row of a list is tapped as the list's item.
     */
    public void tapInWindow(String text) {
        List<View> roots = windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View target = findTapTarget(roots.get(i), text);
            if (target != null) {
                click(target);
                return;
            }
        }
        fail("No window shows " + text);
    }

    /**
     * Whether a window (a popup, a dialog or a screen) shows this text.
     */
    public boolean showsInWindow(String text) {
        for (View root : windowRoots()) {
            if (findText(root, text, true) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The root views of the windows shown now (laid out), the topmost last.
     */
    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<View>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the screen shows this text: a shown text view with exactly this text.
     */
    public boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text, true) != null;
    }

    /**
     * The screen that this one starts next, as Robolectric recorded it (waits for it), created and
     * shown; fails when it starts none, or one of another class.
     */
    public <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        waitUntil(type.getSimpleName() + " is started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected " + type.getSimpleName() + " to start, not " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The row of a list (a child of it) that is or holds a text view with exactly this text, shown
     * or not; null when none does.
     */
    public View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text, false) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The row of a list that shows this text, as row(ViewGroup, String) finds it, once there is one.
     */
    public View waitForRow(ViewGroup list, String text) throws InterruptedException {
        View[] found = new View[1];
        waitUntil("a row shows " + text, () -> (found[0] = row(list, text)) != null);
        return found[0];
    }

    /**
     * The text of the text view with this id in the screen.
     */
    public String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The text of the text view with this id in (or of) this view.
     */
    public String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Taps the item with this text in the popup menu that shows (the latest dialog, a grid or a
     * list of items), as the menu's item; fails when it has none.
     */
    public void tapInPopup(String text) throws InterruptedException {
        AdapterView<?> menu = popupMenu();
        int position = itemNames(menu).indexOf(text);
        if (position < 0) {
            fail("No " + text + " in the popup, which shows " + itemNames(menu));
        }
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    /**
     * The names of the items of the popup menu that shows, in order.
     */
    public List<String> popupItems() throws InterruptedException {
        return itemNames(popupMenu());
    }

    /**
     * The grid or list of the popup menu that shows, laid out as its window shows it.
     */
    private AdapterView<?> popupMenu() throws InterruptedException {
        waitUntil("a popup shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        View window = popup.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        View grid = popup.findViewById(R.id.menu_grid);
        return (AdapterView<?>) (grid != null ? grid : popup.findViewById(R.id.popup_list));
    }

    private List<String> itemNames(AdapterView<?> menu) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            names.add(text(menu.getChildAt(i), R.id.item_name));
        }
        return names;
    }

    /**
     * Picks the option at this position of the selection dialog that shows (its list's item).
     */
    public void pickOption(int position) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        shadowOf(options).performItemClick(position);
    }

    /**
     * The first text view that is or is in this view with exactly this text, shown on the screen
     * or (when shownOnly is false) not; null when none is.
     */
    private static TextView findText(View view, String text, boolean shownOnly) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (!shownOnly || view.isShown())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findTapTarget(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable() || target.getParent() instanceof AdapterView) {
                    return target;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTapTarget(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view a tap lands on: a row of a list or a grid as its item, another view itself.
     */
    private static void click(View view) {
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /**
     * The token of the session that the app's cookie ("sid=token") names (the stub server keeps a
     * visitor's state under it).
     */
    public String sessionToken() {
        String cookie = get(HttpHelper.class).getCookie();
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    /**
     * Logs a seed user in as LoginTask does: the login request without the old cookie, then the
     * answer's user, email and cookie kept by UserService.
     */
    public UserService.LoginUserInfo login(String email) throws Exception {
        Store.User user = store().userByEmail(email);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", user.email);
        params.put("password", user.password);
        HttpHelper httpHelper = get(HttpHelper.class);
        JsonNode result;
        httpHelper.setNoCookie(true);
        try {
            result = httpHelper.post("login", params);
        } finally {
            httpHelper.setNoCookie(false);
        }
        JacksonMapper jacksonMapper = get(JacksonMapper.class);
        UserService userService = get(UserService.class);
        UserService.LoginUserInfo info = new UserService.LoginUserInfo(
                jacksonMapper.fromJson(result, MobileUser.class, "loginUser"),
                jacksonMapper.fromJson(result, String.class, "email"),
                jacksonMapper.fromJson(result, String.class, "cookie"), userService.getDeviceId());
        userService.updateUserInfo(info);
        return info;
    }

    /**
     * ActionRecord (first launch, prompts) is a process-wide singleton, which Robolectric keeps from
     * one test to the next with that test's preferences; each test starts it anew from its own.
     */
    public static void forgetActionRecord() throws ReflectiveOperationException {
        Field instance = ActionRecord.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Robolectric keeps ACRA's static state from one test to the next, so that the ACRA.init of
     * AbsMainApplication.onCreate does nothing after the first test and ACRA would go on with the
     * first test's application. This forgets it and installs ACRA again as AbsMainApplication
     * does, for this test's application.
     */
    private void reinstallCrashReporter() throws ReflectiveOperationException {
        for (String name : new String[] {"mApplication", "errorReporterSingleton", "configProxy"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Thread.setDefaultUncaughtExceptionHandler(AFTER_CRASH_REPORT);
        ACRA.init(application);
        // ACRA reads the constants of android.os.Build through reflection, and chokes on the
        // instance field that Robolectric adds to the class, which drops the rest of the report
        // (custom data among it). The report leaves the BUILD field out.
        List<ReportField> fields = new ArrayList<ReportField>(Arrays.asList(ACRAConstants.DEFAULT_REPORT_FIELDS));
        fields.remove(ReportField.BUILD);
        ACRA.getConfig().setCustomReportContent(fields.toArray(new ReportField[0]));
        ACRA.getErrorReporter().setReportSender(new ErrorSender(application));
    }
}
