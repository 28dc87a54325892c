package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static MainActivity launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ro.beltavo.app.test");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().windowFocusChanged(true).get();
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchShowsSplashThenLocalHome() throws Exception {
        MainActivity activity = launch();
        ViewGroup root = (ViewGroup) activity.web.getRootView().findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof BrandSplash);
        ShadowLooper.idleMainLooper(BrandSplash.DURATION_MS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, frame.getChildCount());
        assertEquals(MainActivity.HOME, shadowOf(activity.web).getLastLoadedUrl());

        MainActivity.Client client = (MainActivity.Client) shadowOf(activity.web).getWebViewClient();
        WebResourceResponse home = client.shouldInterceptRequest(activity.web, request(MainActivity.HOME));
        assertEquals("text/html", home.getMimeType());
        assertTrue(new String(home.getData().readAllBytes(), "UTF-8").contains("/action/settings"));
        WebResourceResponse other = client.shouldInterceptRequest(activity.web,
                request(LocalPolicy.ORIGIN + "/assets/secret.txt"));
        assertEquals(404, other.getStatusCode());
        assertEquals(-1, other.getData().read());
        assertNull(client.shouldInterceptRequest(activity.web, request("https://beltavo.ro/")));
    }
}
