/*
 * Routes widget launch intents and a beep request for the app's FlutterEngine side. Both t, for
 * the intent the activity started with, and onNewIntent, for later ones, read the action and the
 * INDEX, STATION_ID and OPEN_LOCATION_SETTINGS extras. From these they choose the method name and
 * argument passed to c on a j_2, or they start the system location settings instead. A second j_2,
 * built on the sound channel name, gets a handler through e that plays a short beep. The beep
 * comes from a ToneGenerator that is made on first use and released in onDestroy.
 */
package com.example.p83

import Z5.i_2
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import k6.j_2

class MainActivity : i_2() {
    private val appPackageName = "com.credeo.p83";
    private val soundChannelName = "${appPackageName}.sound";
    /**
     * Null until the first playSound, and null again after onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null;

    private fun ensureToneGenerator() {
        if (toneGenerator != null) return;

        // 100 is the top of ToneGenerator's 0–100 volume scale.
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    }

    override fun onDestroy() {
        // Nulling after release means a later playSound builds a fresh generator rather than
        // reusing a released one.
        toneGenerator?.release();
        toneGenerator = null;
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If any step of this chain yields null, channel stays null and every ?.c call below does
        // nothing, so the intent is dropped.
        val messenger = P()?.l()?.k()
        val channel = (if(messenger == null) null else j_2(messenger, appPackageName));
        if(intent.action == "OPEN_MAIN_FROM_FAVOURITES") {
            // A widget root click carries no INDEX, so -1 is passed on.
            val index = intent.getIntExtra("INDEX", -1);
            channel?.c("open_from_favourite", index);
        }else if(intent.action == "OPEN_MAIN_FROM_NEARBY") {
            val openSettings = intent.getBooleanExtra("OPEN_LOCATION_SETTINGS", false);
            if(openSettings) {
                b().startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                // Returning skips the c call, so opening the settings is the only effect.
                return;
            }

            val id = intent.getStringExtra("STATION_ID");
            if(id != null) {
                channel?.c("open_from_nearby", id);
            }else {
                val index = intent.getIntExtra("INDEX", -1);
                channel?.c("open_from_favourite", index);
            }
        }else if(intent.action == "OPEN_MAIN_FROM_STATION_MONITOR") {
            val id = intent.getStringExtra("STATION_ID");
            if(id != null) {
                channel?.c("open_from_station_monitor", id);
            }else {
                val index = intent.getIntExtra("INDEX", -1);
                channel?.c("open_from_favourite", index);
            }
        }
    }

    override fun t(flutterEngine: FlutterEngine) {
        super.t(flutterEngine);
        // Unlike in onNewIntent, the channel here comes straight from the engine passed in, so it
        // is never null.
        val channel = j_2(flutterEngine.l().k(), appPackageName)
        if(intent != null && intent.action == "OPEN_MAIN_FROM_FAVOURITES") {
            val index = intent.getIntExtra("INDEX", -1);
            channel.c("open_from_favourite", index);
        }else if(intent != null && intent.action == "OPEN_MAIN_FROM_NEARBY") {
            val openSettings = intent.getBooleanExtra("OPEN_LOCATION_SETTINGS", false);
            // Here the else takes the place of onNewIntent's return, so the sound handler below is
            // still registered.
            if(openSettings) {
                b().startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }else {
                val id = intent.getStringExtra("STATION_ID");
                if(id != null) {
                    channel.c("open_from_nearby", id);
                }else {
                    val index = intent.getIntExtra("INDEX", -1);
                    channel.c("open_from_favourite", index);
                }
            }
        }else if(intent != null && intent.action == "OPEN_MAIN_FROM_STATION_MONITOR") {
            val id = intent.getStringExtra("STATION_ID");
            if(id != null) {
                channel.c("open_from_station_monitor", id);
            }else {
                val index = intent.getIntExtra("INDEX", -1);
                channel.c("open_from_favourite", index);
            }
        }

        val channels = j_2(flutterEngine.l().k(), soundChannelName);
        channels.e { call, result ->
            if(call.a == "playSound") {
                ensureToneGenerator();
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
                result.a(true);
            }else {
                // Any method name other than "playSound" is answered with result.c().
                result.c();
            }
        };
    }
}
