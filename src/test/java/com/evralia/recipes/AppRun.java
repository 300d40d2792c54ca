package com.evralia.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.stub.RecipesService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app as a user does: the launcher's MainActivity, real clicks, the Intents the code sends. */
public final class AppRun {
    private AppRun() {
    }

    /** The recipes service replacement on a new data folder, with the code's service hosts pointed at it. */
    public static RecipesService service(File data) throws Exception {
        // The service is given the same password string the app reads from its own resources.
        RecipesService service = RecipesService.start(data,
                RuntimeEnvironment.getApplication().getString(R.string.password));
        // Plain-HTTP connections opened through the JDK's URL classes read these JVM-wide
        // properties, so the code's requests reach the local service whatever host they name. The
        // properties stay set until the next service() call replaces the port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        return service;
    }

    public static File emptyData() throws Exception {
        return Files.createTempDirectory("service-data").toFile();
    }

    public static void waitFor(BooleanSupplier done) {
        // 2000 rounds with a 20 ms sleep each give about 40 s, plus idling time, before the wait
        // fails.
        for (int i = 0; i < 2000; i++) {
            // Idling the main looper runs posted callbacks and delivered results, so a condition
            // set on the main thread can turn true. Background threads move on during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts the activity that {@code from} started last, as Android would, and checks its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // The returned intent is removed from the queue, so a later call does not see it again. If
        // nothing was started, the intent is null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher's start on a fresh install: MainActivity and Continue, until the start-up task opens a screen. */
    public static MainActivity startUp() throws Exception {
        MainActivity main = freshMain().get();
        main.findViewById(R.id.ibContinue).performClick();
        // Peeking leaves the intent queued for follow() or launch() to consume.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /** MainActivity as the launcher starts it on a fresh install, with its controller, before Continue. */
    public static ActivityController<MainActivity> freshMain() throws Exception {
        // Statics keep their values between tests in the same class loader. Resetting both flags
        // makes MainActivity work out the tablet mode again, as it does on a new start.
        for (String flag : new String[] {"bTabletModeDetermined", "bTabletMode"}) { // a new process
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage (Robolectric says "removed")
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** {@link #startUp()}, then the activity that the start-up task opens. */
    public static Activity launch() throws Exception {
        MainActivity main = startUp();
        Intent next = shadowOf(main).peekNextStartedActivity();
        // The class is read from the intent, so one call serves whichever screen the start-up task
        // picked.
        return follow(main, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
    }

    /** The ads stand-in keeps its fills in statics: a fill a test asked for and no screen used must not reach the next test. */
    public static void dropAdFills() throws Exception {
        for (Class<?> ad : new Class<?>[] {com.google.android.gms.ads.AdView.class,
                com.google.android.gms.ads.rewarded.RewardedAd.class}) {
            java.lang.reflect.Field fills = ad.getDeclaredField("fills");
            fills.setAccessible(true);
            // Setting the count to 0 drops fills no screen took. Each class must declare a static
            // int named "fills", or getDeclaredField throws.
            fills.setInt(null, 0);
        }
    }

    /** A finger's tap on the list's row at position: down and up on its view, as the screens' touch listeners read them. */
    public static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no double tap with an earlier one
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // This is the row's centre in the list's coordinates, which is what the list's
        // dispatchTouchEvent takes. For example, top 200 and height 100 give y = 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share downTime t, so they form one gesture. The up comes 50 ms after the
        // down, which is well under the long-press timeout, so it reads as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A condition that is already true idles the main looper exactly once, running what the
        // tap posted.
        waitFor(() -> true);
    }

    /** The finger comes down on the row at position again at once after {@link #tap}: a quick double tap's second tap. */
    public static void tapAgainAtOnce(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // waitFor's idling does not move SystemClock, so t is 100 ms after the first tap's down
        // and 50 ms after its up. Unlike tap(), no second is idled first, so the two taps are
        // close enough to count as a double tap.
        long t = SystemClock.uptimeMillis() + 100;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /** The user leaves the screen and comes back to it. */
    public static void comeBack(Activity activity) {
        // Pause and resume run without stop, so only the onPause and onResume paths run again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        waitFor(() -> true);
    }
}
