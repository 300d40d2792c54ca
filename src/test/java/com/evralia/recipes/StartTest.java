package com.evralia.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.TabletMainActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.stub.RecipesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
        AppRun.waitFor(() -> {
            CategoryFragment f = (CategoryFragment) ((PhoneNavigationActivity) next).getSupportFragmentManager()
                    .findFragmentById(R.id.frame);
            if (f == null || f.getView() == null) return false;
            RecyclerView list = f.getView().findViewById(R.id.irvCategoryFragment);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        assertEquals(1, service.calls("GetCountRecipes"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletStartOpensTabletHome() throws Exception {
        assertTrue(AppRun.launch() instanceof TabletMainActivity);
    }
}
