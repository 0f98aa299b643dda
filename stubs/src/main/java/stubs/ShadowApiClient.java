/*
 * Stand-in for the native library "keys", which can't be had here: a Robolectric shadow of
 * com.galrovo.sdk.rest.ApiClient, listed under shadows= in robolectric.properties. Its native
 * methods return the Base64 of the URL that the system property "keys.url" names, by default a
 * server on this machine; the real value stays hidden in the library.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galrovo.sdk.rest.ApiClient")
public class ShadowApiClient {

    /** 001_com's name for the base URL. */
    @Implementation
    protected static String getNativeURLv10() {
        return getNativeURL();
    }

    /** 002_sdk's name for the base URL. */
    @Implementation
    protected static String getNativeURL() {
        String url = System.getProperty("keys.url", "http://127.0.0.1:8080/");
        return Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }
}
