package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedPagesTest {
    static final String PLAJE = "https://beltavo.ro/plaje/", DELTA = "https://beltavo.ro/delta/";

    // Robolectric's WebView writes no archive: the test writes it where saveWebArchive is pointed,
    // then calls the callback's step.
    static void save(MainActivity activity, String url) throws Exception {
        activity.web.loadUrl(url);
        BrowsingTest.button(activity, 5).performClick();
        Files.writeString(activity.store.pending(url).toPath(), "archive of " + url);
        activity.archived(url);
    }

    @Test
    public void savedPagesListRemoveAndOfflineCopy() throws Exception {
        MainActivity activity = LaunchTest.launch();
        save(activity, PLAJE);
        assertEquals(UiText.get("ro", 14), ShadowToast.getTextOfLatestToast());
        assertEquals(UiText.get("ro", 6), BrowsingTest.button(activity, 5).getText().toString());
        save(activity, DELTA);

        MainActivity again = LaunchTest.launch();
        BrowsingTest.button(again, 3).performClick();
        AlertDialog list = BrowsingTest.dialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals(DELTA, list.getListView().getAdapter().getItem(0));

        again.web.loadUrl(MainActivity.HOME);
        BrowsingTest.client(again).onReceivedError(again.web, LaunchTest.request(PLAJE), null);
        assertEquals(Uri.fromFile(again.store.file(PLAJE)).toString(), shadowOf(again.web).getLastLoadedUrl());
        assertEquals(UiText.get("ro", 25), ShadowToast.getTextOfLatestToast());

        assertTrue(BrowsingTest.open(again, LocalPolicy.ORIGIN + "/action/remove?url=" + Uri.encode(PLAJE)));
        AlertDialog ask = BrowsingTest.dialog();
        assertEquals(UiText.get("ro", 18), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.store.has(PLAJE));
        assertTrue(again.store.has(DELTA));
        assertEquals(Set.of(DELTA), again.saved());
        assertEquals(UiText.get("ro", 15), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoHundredAndFirstIsRefused() {
        Set<String> full = new HashSet<>();
        for (int i = 0; i < MainActivity.MAX_SAVED; i++) full.add("https://beltavo.ro/p" + i + "/");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("visit-dobrogea", 0)
                .edit().putStringSet("saved", full).commit();
        MainActivity activity = LaunchTest.launch();
        activity.web.loadUrl(PLAJE);
        BrowsingTest.button(activity, 5).performClick();
        assertEquals(UiText.get("ro", 24), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.store.pending(PLAJE).exists());
    }
}
