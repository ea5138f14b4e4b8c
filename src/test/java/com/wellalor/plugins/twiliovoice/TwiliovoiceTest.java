package com.wellalor.plugins.twiliovoice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.wellalor.dpsplusmobile.MainActivity;
import com.wellalor.plugins.twiliovoice.capacitorplugintwiliovoice.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class TwiliovoiceTest {
  private MainActivity activity;
  private Twiliovoice plugin;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    plugin = (Twiliovoice) activity.getBridge().getPlugin("Twiliovoice").getInstance();
  }

  /**
   * Posts a call as the web layer does, with callbackId as its id, and returns what comes back:
   * each answer's data by its callbackId, in order. An event's callbackId is its addListener's.
   */
  private Map<String, String> post(String callbackId, String method, String options)
    throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler bridge =
      (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(
      String.format(
        "{\"callbackId\":\"%s\",\"pluginId\":\"Twiliovoice\",\"methodName\":\"%s\",\"options\":%s}",
        callbackId,
        method,
        options
      )
    );
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    assertTrue(done.await(5, SECONDS));
    Map<String, String> answers = new LinkedHashMap<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    while (!looper.isIdle()) {
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Each evaluateJavascript call hands over a new string.
      if (script != last) {
        JSONObject answer = new JSONObject(script.replaceAll("^[^(]*\\(|\\)$", ""));
        answers.put(answer.getString("callbackId"), String.valueOf(answer.opt("data")));
        last = script;
      }
    }
    return answers;
  }

  private Map<String, String> call(String method, String options) throws Exception {
    return post(method, method, options);
  }

  private void listen(String... events) throws Exception {
    for (String event : events) {
      post(event, "addListener", "{\"eventName\":\"" + event + "\"}");
    }
  }

  private ShadowSoundPool sounds() {
    return shadowOf(plugin.soundPool);
  }

  @Test
  public void startsWithThePluginRegisteredAndAnswering() throws Exception {
    for (int sound : new int[] { R.raw.outgoing, R.raw.incoming, R.raw.disconnect }) {
      sounds().notifyResourceLoaded(sound, true);
    }
    assertEquals("{mute={\"mute\":false}}", call("mute", "{}").toString());
  }
}
