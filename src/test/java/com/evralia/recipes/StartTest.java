/*
 * Robolectric tests of app start-up on a phone and a tablet. Before each test, setUp starts a
 * RecipesService on empty data, and tearDown stops it. The phone test walks from the language
 * screen to the category list. The tablet test only checks which home screen opens. The last two
 * tests break into the start-up check partway through and expect it still to end on
 * PhoneNavigationActivity: one rebuilds the screen while a network request hangs, the other leaves
 * the app while a database write is blocked.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.TabletMainActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Shared by every test; it is replaced in setUp and stopped in tearDown, so call counts never
     * carry over from one test to the next.
     */
    private RecipesService service;

    @Before
    public void setUp() throws Exception {
        service = AppRun.service(AppRun.emptyData());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void phoneStartShowsLanguageChoiceThenCategories() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.illMainLanguage).getVisibility());

        Activity next = AppRun.launch();
        assertTrue(next instanceof PhoneNavigationActivity);
        // The category adapter fills after the activity starts, so the test polls rather than
        // asserting at once; more than one item means real categories have arrived.
        AppRun.waitFor(() -> {
            CategoryFragment f = (CategoryFragment) ((PhoneNavigationActivity) next).getSupportFragmentManager()
                    .findFragmentById(R.id.frame);
            if (f == null || f.getView() == null) return false;
            RecyclerView list = f.getView().findViewById(R.id.irvCategoryFragment);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        // The service counts the calls it receives; exactly one GetCountRecipes shows the start-up
        // asked for the recipe count once.
        assertEquals(1, service.calls("GetCountRecipes"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletStartOpensTabletHome() throws Exception {
        // The tablet qualifiers on this method alone make launch land on the tablet home instead
        // of the phone navigation.
        assertTrue(AppRun.launch() instanceof TabletMainActivity);
    }

    /** The screen turns while the start-up check waits for the service's answer: the turned screen goes on to the recipes. */
    @Test
    public void startUpGoesOnAfterTheScreenTurns() throws Exception {
        // Port 0 takes any free loopback port, with a backlog of one; this socket accepts the
        // request and never answers, which keeps the check waiting.
        try (ServerSocket slowService = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the http.proxyPort property at the silent socket, so the start-up check's
            // request arrives there, as the accept below expects.
            System.setProperty("http.proxyPort", String.valueOf(slowService.getLocalPort()));
            // Bounds accept to 20 seconds, so the test fails with a timeout instead of hanging if
            // no request ever arrives.
            slowService.setSoTimeout(20000);
            ActivityController<MainActivity> run = AppRun.freshMain();
            run.get().findViewById(R.id.ibContinue).performClick();
            Socket call = slowService.accept(); // the check now waits for the answer
            // Destroys and rebuilds the activity while the request is still open, as a screen turn
            // would.
            run.recreate();
            call.close(); // no answer: the check goes on without it
            MainActivity turned = run.get();
            // peek leaves the intent in place, so the assertion below can read the same one again.
            AppRun.waitFor(() -> shadowOf(turned).peekNextStartedActivity() != null);
            assertEquals(PhoneNavigationActivity.class.getName(),
                    shadowOf(turned).peekNextStartedActivity().getComponent().getClassName());
            assertTrue("the turned screen stays on the start-up", turned.isFinishing());
        }
    }

    /** The user leaves the app while the start-up check writes to the database: the check still ends on the recipes. */
    @Test
    public void startUpCheckGoesOnWhenTheUserLeaves() throws Exception {
        ActivityController<MainActivity> run = AppRun.freshMain();
        MainActivity main = run.get();
        // another connection holds the write lock a while, so the check waits inside its first write (a slow device)
        DBHelper other = new DBHelper(main);
        // beginTransactionNonExclusive takes SQLite's write lock on this second connection, so any
        // write by the check blocks until endTransaction.
        SQLiteDatabase db = other.getWritableDatabase();
        db.beginTransactionNonExclusive();
        main.findViewById(R.id.ibContinue).performClick();
        // Polls every thread's stack until the check's background task sits inside
        // updateWithOnConflict, which proves it is blocked in the write before the user leaves.
        AppRun.waitFor(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                .anyMatch(stack -> stack.contains("MainActivity$MyTask.doInBackground") && stack.contains("updateWithOnConflict")));
        // The user leaves while the write is still blocked; the lock is released only after the
        // activity has stopped.
        run.pause().stop();
        db.endTransaction();
        other.close();
        // Either outcome ends the wait: a started activity, or the loaded-recipe label being
        // filled; the message below shows which progress text was reached.
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                || text(main, R.id.itvMainNameRecipeLoaded).length() > 0);
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertNotNull("start-up ended on: " + text(main, R.id.itvMainProgressBarText) + " / "
                + text(main, R.id.itvMainNameRecipeLoaded), next);
        assertEquals(PhoneNavigationActivity.class.getName(), next.getComponent().getClassName());
    }
}
