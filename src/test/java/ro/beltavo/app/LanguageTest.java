package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    static void choose(MainActivity activity, int language) {
        assertTrue(BrowsingTest.open(activity, LocalPolicy.ORIGIN + "/action/settings"));
        AlertDialog dialog = BrowsingTest.dialog();
        shadowOf(dialog).clickOnItem(language);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenLanguageRelabelsAndStays() {
        MainActivity activity = LaunchTest.launch();
        choose(activity, 1);
        assertEquals("en", activity.getSharedPreferences("visit-dobrogea", 0).getString("lang", null));
        assertEquals(UiText.get("en", 0), BrowsingTest.button(activity, 0).getText().toString());
        MainActivity again = LaunchTest.launch();
        assertEquals(UiText.get("en", 3), BrowsingTest.button(again, 3).getText().toString());
        choose(again, 3);
        assertEquals(UiText.get("de", 7), BrowsingTest.button(again, 6).getText().toString());
    }

    @Test
    public void mapAndExploreOpenSections() {
        MainActivity activity = LaunchTest.launch();
        assertTrue(BrowsingTest.open(activity, LocalPolicy.ORIGIN + "/action/map"));
        assertEquals(MainActivity.SECTIONS[MainActivity.MAPS], shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(BrowsingTest.open(activity, LocalPolicy.ORIGIN + "/action/explore"));
        assertEquals(MainActivity.SECTIONS[MainActivity.EXPLORE], shadowOf(activity.web).getLastLoadedUrl());
    }
}
