package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    static MainActivity.Client client(MainActivity activity) {
        return (MainActivity.Client) shadowOf(activity.web).getWebViewClient();
    }

    static boolean open(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(activity.web, LaunchTest.request(url));
    }

    static Button button(MainActivity activity, int i) {
        ViewGroup column = (ViewGroup) activity.web.getParent();
        return (Button) ((ViewGroup) column.getChildAt(0)).getChildAt(i + 1);
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void linksAreRoutedByPolicy() {
        MainActivity activity = LaunchTest.launch();
        assertFalse(open(activity, "https://beltavo.ro/plaje/"));
        assertTrue(open(activity, "tel:+40241000000"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(open(activity, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(open(activity, "https://user@beltavo.ro/"));
        assertTrue(open(activity, "http://beltavo.ro/"));
        assertTrue(open(activity, LocalPolicy.ORIGIN + "/action/other"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(open(activity, "geo:44.17,28.63"));
        assertEquals(UiText.get("ro", 23), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barAndMenuAct() {
        MainActivity activity = LaunchTest.launch();
        assertEquals(UiText.get("ro", 1), button(activity, 1).getText().toString());
        button(activity, 2).performClick();
        assertEquals(MainActivity.SECTIONS[MainActivity.EVENTS], shadowOf(activity.web).getLastLoadedUrl());

        button(activity, 6).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        ShadowPopupMenu popup = shadowOf(menu);
        popup.getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(8));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.web.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        popup.getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(9));
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());
        popup.getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(10));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backStepsThenAsksToClose() {
        MainActivity activity = LaunchTest.launch();
        activity.section(MainActivity.MAPS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.web.clearHistory();
        activity.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals(UiText.get("ro", 17), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadAndCertificateErrors() {
        MainActivity activity = LaunchTest.launch();
        client(activity).onReceivedError(activity.web, LaunchTest.request("https://beltavo.ro/plaje/"), null);
        AlertDialog error = dialog();
        assertEquals(UiText.get("ro", 11), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());

        boolean[] cancelled = {false};
        client(activity).onReceivedSslError(activity.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(UiText.get("ro", 21), shadowOf(dialog()).getMessage().toString());
    }
}
