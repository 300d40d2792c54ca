/*
 * Prints the visible text of the first screen and of the screen that the start-up opens, with the
 * app running against the recipes service on the stubs/service-data folder. Setting the system
 * property tablet first switches to a large landscape configuration. Views are walked depth first,
 * and each non-empty TextView's text is printed trimmed under a line naming the activity.
 */
package com.evralia.recipes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.stub.RecipesService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command (not part of the test run): the app on a fresh install, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("tablet")) RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
        RecipesService service = AppRun.service(new File("stubs/service-data"));
        // The first screen is built and printed here, and then AppRun.launch builds a second
        // MainActivity of its own for the start-up, so two MainActivity instances exist.
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        Activity next = AppRun.launch();
        long settled = System.currentTimeMillis() + 3000; // lets the screen's own tasks finish
        AppRun.waitFor(() -> System.currentTimeMillis() > settled);
        show(next);
        service.stop();
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so only what is on screen
        // gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
