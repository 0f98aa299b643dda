/*
 * Tests GalroVo under Robolectric against a local MockWebServer. GalroVo's static fields are
 * reached by reflection, so setUp can reset them by name to a blank process state. Each test
 * queues canned answers, calls init or loadConfig, and pumps the main looper until a listener
 * result or log line shows up. Here init sends an analytics report, and any settings requests
 * follow it in the server's queue.
 */
package com.galrovo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.sdk.callback.exception.LoadException;

import com.galrovo.sdk.rest.ApiClient;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalroVoTest {

    public static class Settings {
        String title = "default";
    }

    /**
     * A new server runs for each test and is shut down after it, so nothing queued or recorded
     * leaks between tests.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    private Activity activity;
    private final AtomicReference<Settings> loaded = new AtomicReference<>();

    /**
     * Sets a static field by name, overriding access checks. The null receiver works only for
     * static fields, and a name GalroVo does not declare throws NoSuchFieldException.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // Retrofit hands its callbacks to the main looper, as on a device, only on the Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik");
        // The shadowed native method turns this property into ApiClient's base URL. The retrofit
        // reset below forces a client for this port.
        System.setProperty("keys.url", server.url("/").toString());
        // A new process: nothing cached, nothing sent yet.
        reset(ApiClient.class, "retrofit", null);
        reset(GalroVo.class, "initialized", false);
        // These names must match GalroVo's declared fields exactly, or setUp fails.
        for (String name : new String[] {"context", "apiKey", "appKey", "config"}) {
            reset(GalroVo.class, name, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("GalroVo").stream().anyMatch(l -> message.equals(l.msg));
    }

    /**
     * Waits first for the request to arrive and then for the main looper to drain, so the answer's
     * callback has run before the test continues. The success message itself is not checked.
     */
    private void initAnswered() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"message\":\"ok\"}"));
        GalroVo.init(activity, "api", "app");
        await(() -> server.getRequestCount() == 1);
        await(() -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    private Settings load(String language, boolean forceRequest) throws InterruptedException {
        loaded.set(null);
        GalroVo.loadConfig(language, Settings.class, loaded::set, forceRequest);
        await(() -> loaded.get() != null);
        return loaded.get();
    }

    @Test
    public void initSendsAnalyticsOncePerProcess() throws Exception {
        initAnswered();
        RecordedRequest request = server.takeRequest();
        assertEquals("/analytics.php", request.getPath());
        // The body shows the exact fields and their order.
        assertEquals("apiKey=api&appKey=app&newClient=false", request.getBody().readUtf8());
        // Repeating init in the same process adds no request.
        GalroVo.init(activity, "api", "app");
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void initLogsARefusalOrANon2xxAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"message\":\"unknown app\"}"));
        GalroVo.init(activity, "api", "app");
        await(() -> logged("Error while initializing: unknown app"));

        reset(GalroVo.class, "initialized", false);
        // A 403 is logged with the same Connection failure text as the 500 case elsewhere.
        server.enqueue(new MockResponse().setResponseCode(403));
        GalroVo.init(activity, "api", "app");
        await(() -> logged("Error while initializing: Connection failure"));
    }

    @Test
    public void loadConfigFetchesCachesAndFallsBack() throws Exception {
        // No keys have been set yet, so the call throws before any request.
        assertThrows(LoadException.class, () -> GalroVo.loadConfig(Settings.class, loaded::set));
        initAnswered();
        server.enqueue(new MockResponse().setBody("{\"title\":\"Hallo\"}"));
        Settings settings = load("de", false);
        assertEquals("Hallo", settings.title);
        assertSame(settings, GalroVo.getConfig());
        // Cached: another language with forceRequest false gives the same object without a
        // request. The takes below skip the init report and read the one fetch.
        assertSame(settings, load("en", false));
        server.takeRequest();
        assertEquals("apiKey=api&appKey=app&hl=de", server.takeRequest().getBody().readUtf8());

        // A forced reload that fails still answers with the saved config, and its request went out
        // with the default language.
        server.enqueue(new MockResponse().setResponseCode(500));
        loaded.set(null);
        GalroVo.loadConfig(Settings.class, loaded::set, true);
        await(() -> loaded.get() != null);
        assertEquals("Hallo", loaded.get().title);
        assertTrue(server.takeRequest().getBody().readUtf8().endsWith("&hl=" + Locale.getDefault().getLanguage()));

        // Wrong keys are logged, and the saved config answers.
        server.enqueue(new MockResponse().setBody(""));
        // Forced so the request is really sent; the empty body is what marks the keys as wrong.
        assertEquals("Hallo", load("de", true).title);
        assertTrue(logged("Error while initializing: Wrong Api/App key"));
    }

    @Test
    public void aFailureWithNothingSavedGivesTheDefaults() throws Exception {
        initAnswered();
        // With the server down and nothing saved, the listener gets a new instance holding its
        // field initializers.
        server.shutdown();
        assertEquals("default", load("en", false).title);
    }
}
