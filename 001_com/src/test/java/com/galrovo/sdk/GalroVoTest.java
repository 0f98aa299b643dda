/*
 * Drives GalroVo under Robolectric against a local MockWebServer, whose URL becomes the SDK's base
 * URL through the keys.url property. Each test resets GalroVo's static state so it starts like a
 * fresh process. It then queues canned answers, calls init or loadConfig, and pumps the main
 * looper until a listener result or log line appears. The server hands out recorded requests in
 * arrival order, so a test drains the init report before it inspects a settings request.
 */
package com.galrovo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.sdk.callback.exception.LoadException;

import com.galrovo.sdk.rest.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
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
        int level;
    }

    /**
     * As a rule, a new server starts before each test and shuts down after it, so queued answers
     * and recorded requests never carry over.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    private Activity activity;
    private final AtomicReference<Settings> loaded = new AtomicReference<>();

    @Before
    public void setUp() {
        // Retrofit hands its callbacks to the main looper, as on a device, only on the Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik");
        // ApiClient's base URL comes from this property through the shadow of its native method.
        // Clearing retrofit below makes the next call build a client for this test's port instead
        // of reusing one built for an earlier server.
        System.setProperty("keys.url", server.url("/").toString());
        // A new process: nothing cached, nothing sent yet.
        ApiClient.retrofit = null;
        // Must be cleared, or init would send nothing, since it reports only once per process.
        GalroVo.initialized = false;
        GalroVo.config = null;
        GalroVo.apiKey = GalroVo.appKey = null;
        GalroVo.appContext = null;
        // setup() takes the activity through create, start and resume, giving init a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s). Idling the main looper runs any Retrofit
     * callback already posted there, and the final assert fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True once GalroVo has logged exactly this message under its tag; ShadowLog keeps every Log
     * call made during the test.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("GalroVo").stream().anyMatch(l -> message.equals(l.msg));
    }

    /**
     * Waits for the answer's message to be logged, so the init report has been both received and
     * handled before the test goes on. It leaves that request first in the server's queue.
     */
    private void initAnswered() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"message\":\"hello\"}"));
        GalroVo.init(activity, "api", "app");
        await(() -> logged("hello"));
    }

    /**
     * Clears the slot first, so the wait ends only on this call's result and not on an earlier
     * one.
     */
    private Settings load(String language, boolean reset) throws InterruptedException {
        loaded.set(null);
        GalroVo.loadConfig(language, Settings.class, loaded::set, reset);
        await(() -> loaded.get() != null);
        return loaded.get();
    }

    @Test
    public void initSendsTheDeviceReportOncePerProcessAndMarksTheDay() throws Exception {
        initAnswered();
        RecordedRequest report = server.takeRequest();
        assertEquals("/init.php", report.getPath());
        String body = report.getBody().readUtf8();
        // The prefix pins the field order and the first-run flags: with empty preferences the
        // report carries firstOpening=true and newDate=true.
        assertTrue(body, body.startsWith("apiKey=api&appKey=app&sdkVersion=1.1.0&firstOpening=true&newDate=true&"));
        assertTrue(body, body.contains("&language=" + Locale.getDefault().getLanguage() + "&"));

        // The stored day is formatted as dd.MM.yyyy in GMT+03:00, so the expected string is built
        // the same way.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        SharedPreferences prefs = activity.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
        // The default true passed here would make the check fail if init had written nothing.
        assertFalse(prefs.getBoolean("first_opening", true));
        assertEquals(day.format(new Date()), prefs.getString("last_opening", null));

        // A second init in the same process still replaces the keys but sends nothing, so the
        // count stays at one.
        GalroVo.init(activity, "api2", "app2");
        assertEquals("api2", GalroVo.apiKey);
        assertEquals(1, server.getRequestCount());

        // The next process on the same day is neither a first opening nor a new day.
        GalroVo.initialized = false;
        initAnswered();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("&firstOpening=false&newDate=false&"));
    }

    @Test
    public void initLogsARefusalOrANon2xxAnswer() throws Exception {
        // Both a success:false body and a 500 status end in a log line rather than an exception.
        // The 500 case logs the fixed text Connection failure, not a server message.
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"message\":\"unknown app\"}"));
        GalroVo.init(activity, "api", "app");
        await(() -> logged("Error while initializing: unknown app"));

        // Cleared so the second init sends again.
        GalroVo.initialized = false;
        server.enqueue(new MockResponse().setResponseCode(500));
        GalroVo.init(activity, "api", "app");
        await(() -> logged("Error while initializing: Connection failure"));
    }

    @Test
    public void loadConfigFetchesParsesCachesAndSaves() throws Exception {
        // Before init no keys are set, so loadConfig throws. With nothing saved, getSavedData
        // gives the empty object {}.
        assertThrows(LoadException.class, () -> GalroVo.loadConfig("en", Settings.class, loaded::set));
        assertEquals("{}", GalroVo.getSavedData());

        initAnswered();
        String json = "{\"title\":\"Bonjour\",\"level\":3}";
        server.enqueue(new MockResponse().setBody(json));
        Settings settings = load("fr", false);
        // The first request taken is the init report; the second is the settings fetch, with the
        // language sent as hl.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/getDetails.php", request.getPath());
        assertEquals("apiKey=api&appKey=app&hl=fr", request.getBody().readUtf8());
        assertEquals("Bonjour", settings.title);
        assertEquals(3, settings.level);
        // getConfig returns the very object passed to the listener, and the raw body is saved
        // verbatim.
        assertSame(settings, GalroVo.getConfig());
        assertEquals(json, GalroVo.getSavedData());
    }

    @Test
    public void theCacheAnswersUntilAReset() throws Exception {
        initAnswered();
        server.enqueue(new MockResponse().setBody("{\"title\":\"one\"}"));
        Settings first = load("en", false);
        // With reset false the cached object answers even for another language, so only the init
        // report and one fetch reach the server.
        assertSame(first, load("de", false));
        assertEquals(2, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("{\"title\":\"two\"}"));
        loaded.set(null);
        // Without a language argument, the device's default language is sent as hl.
        GalroVo.loadConfig(Settings.class, loaded::set, true);
        await(() -> loaded.get() != null);
        assertEquals("two", loaded.get().title);
        // Skips the init report and the first fetch.
        server.takeRequest();
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().endsWith("&hl=" + Locale.getDefault().getLanguage()));
    }

    @Test
    public void anEmptyBodyMeansWrongKeysAndFallsBackToTheSavedConfig() throws Exception {
        initAnswered();
        server.enqueue(new MockResponse().setBody("{\"title\":\"saved\"}"));
        load("en", false);
        // An empty 200 body is logged as wrong keys. The listener still gets the saved config, and
        // the saved JSON is not overwritten.
        server.enqueue(new MockResponse().setBody(""));
        assertEquals("saved", load("en", true).title);
        assertTrue(logged("Error while initializing: Wrong Api/App key"));
        assertEquals("{\"title\":\"saved\"}", GalroVo.getSavedData());
    }

    @Test
    public void failuresFallBackToTheSavedConfigOrDefaults() throws Exception {
        initAnswered();
        // A 500 with nothing saved gives a new instance whose fields keep their initializers.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("default", load("en", false).title);

        server.enqueue(new MockResponse().setBody("{\"title\":\"saved\"}"));
        load("en", true);
        // With the server down the forced request fails, and the previously saved JSON answers.
        server.shutdown();
        assertEquals("saved", load("en", true).title);

        // A new client built from a URL that cannot be parsed also ends in the saved config rather
        // than an exception.
        ApiClient.retrofit = null;
        System.setProperty("keys.url", "not a url");
        assertEquals("saved", load("en", true).title);
    }
}
