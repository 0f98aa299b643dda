/*
 * Calls init before either load, since loadConfig throws when no keys are set. The listener then
 * swaps the placeholder text for the config, serialized back to JSON by Gson.
 */
package com.galrovo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galrovo.sdk.GalroVo;
import com.galrovo.sdk.interfaces.OnLoadListener;
import com.google.gson.Gson;

/**
 * Starts the SDK with the keys in its intent and shows the config that it loads.
 */
public class MainActivity extends Activity {

    /** The app's remote config; these defaults stand when the SDK has nothing saved. */
    public static class Config {
        String welcome = "Hello";
        String theme = "system";
        int maxItems = 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Loading…");
        setContentView(view);

        // An absent extra gives null here, so a launch without keys passes null keys to init.
        GalroVo.init(this, getIntent().getStringExtra("apiKey"), getIntent().getStringExtra("appKey"));
        String language = getIntent().getStringExtra("language");
        // Serializing the received object shows fetched values and class defaults alike.
        OnLoadListener<Config> show = config -> view.setText(new Gson().toJson(config));
        // Without a language extra, the overload without one is used, which sends the device's
        // default language.
        if (language == null) {
            GalroVo.loadConfig(Config.class, show);
        } else {
            GalroVo.loadConfig(language, Config.class, show);
        }
    }
}
