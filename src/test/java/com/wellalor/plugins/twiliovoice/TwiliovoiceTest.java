/*
 * Robolectric tests that drive the Twiliovoice Capacitor plugin through the same JSON message path
 * the web page uses, against com.twilio.voice classes that answer at once on the calling thread.
 * Each test gets a fresh MainActivity from start(). post() hands a message to the bridge's
 * androidBridge interface, waits for the bridge thread to run it, then drains the main looper and
 * collects each JavaScript reply keyed by callbackId. call() and listen() build on post().
 * ShadowRingSoundPool stands in for SoundPool so tests can see which ring streams were stopped,
 * reached through the plugin's soundPool field.
 */
package com.wellalor.plugins.twiliovoice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.wellalor.dpsplusmobile.MainActivity;
import com.wellalor.plugins.twiliovoice.capacitorplugintwiliovoice.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwiliovoiceTest.ShadowRingSoundPool.class)
public class TwiliovoiceTest {
  /** Also records the streams stopped, which Robolectric's SoundPool does not. */
  @Implements(SoundPool.class)
  public static class ShadowRingSoundPool extends ShadowSoundPool {
    /**
     * Ids in the order stop received them; tests compare it with List.of(1), the stream id that
     * playIncomingSound reported.
     */
    final List<Integer> stopped = new ArrayList<>();

    @Implementation
    protected void stop(int streamId) {
      // Stream 0 is none, and Android ignores it.
      if (streamId != 0) {
        stopped.add(streamId);
      }
    }
  }

  private MainActivity activity;
  private Twiliovoice plugin;

  @Before
  public void start() {
    // setup() takes the activity through create, start and resume, so the Capacitor bridge and its
    // plugins exist before getBridge is called.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // getInstance gives the plugin object itself, so sounds() can reach its soundPool field
    // directly.
    plugin = (Twiliovoice) activity.getBridge().getPlugin("Twiliovoice").getInstance();
  }

  /**
   * Posts a call as the web layer does, with callbackId as its id and JSON written with ' for ",
   * and returns what comes back the same way: each answer's data by its callbackId, in order. An
   * event's callbackId is its addListener's.
   */
  private Map<String, String> post(String callbackId, String method, String options)
    throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // The object exposed to JavaScript as androidBridge is the bridge's MessageHandler; calling
    // postMessage on it stands in for the web page.
    MessageHandler bridge =
      (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // Example: post("mute", "mute", "{}") sends
    // {"callbackId":"mute","pluginId":"Twiliovoice","methodName":"mute","options":{}} after the
    // quote swap, so option strings can hold no real apostrophe.
    bridge.postMessage(
      String.format(
        "{'callbackId':'%s','pluginId':'Twiliovoice','methodName':'%s','options':%s}",
        callbackId,
        method,
        options
      ).replace('\'', '"')
    );
    // The plugin call runs on the bridge's own thread; a countDown queued behind it there, waited
    // on for up to five seconds, ensures the call has run before the looper is drained.
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    assertTrue(done.await(5, SECONDS));
    // Keeps replies in arrival order, which the keySet assertions such as [onConnected, connect]
    // rely on; a repeated callbackId replaces its value but keeps its first place.
    Map<String, String> answers = new LinkedHashMap<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Starting from the script already evaluated keeps an earlier test step's reply from being
    // recorded again.
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    // Replies reach the WebView as main-looper tasks; running one at a time and checking after
    // each catches every reply, where running them all at once would leave only the last one
    // visible.
    while (!looper.isIdle()) {
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Each evaluateJavascript call hands over a new string.
      if (script != last) {
        // The regex strips everything up to the first ( and one trailing ), so
        // f({"callbackId":"mute"}) becomes {"callbackId":"mute"}.
        JSONObject answer = new JSONObject(script.replaceAll("^[^(]*\\(|\\)$", ""));
        String data = answer.get("data").toString();
        // Turning " back into ' lets assertions be written like the options, e.g. {'mute':false}.
        answers.put(answer.getString("callbackId"), data.replace('"', '\''));
        last = script;
      }
    }
    return answers;
  }

  private Map<String, String> call(String method, String options) throws Exception {
    // The method name doubles as callbackId, so a method's own reply sits beside any event replies
    // under its name.
    return post(method, method, options);
  }

  private void listen(String... events) throws Exception {
    for (String event : events) {
      // Later events come back keyed by the event name, since that is this addListener call's
      // callbackId.
      post(event, "addListener", "{'eventName':'" + event + "'}");
    }
  }

  private ShadowRingSoundPool sounds() {
    // Reads the recording shadow of the pool the plugin created, so its loads, plays and stops can
    // be checked.
    return Shadow.extract(plugin.soundPool);
  }

  private static final String TOKENS = "{'accessToken':'a1','fcmToken':'f1'}";
  /**
   * Carries idGestion but not idTransaccion or numero; the connect test checks which of these
   * reach the call.
   */
  private static final String CALL =
    "{'accessToken':'a1','codPais':'57','idDato':'7','idGestion':'3'}";

  private static String push(String type) {
    // twi_params is form-encoded and decoded with Uri, so name=Ana+Ruiz arrives as Ana Ruiz.
    return "{'notification':{'data':{'twi_message_type':'" + type + "','twi_call_sid':'CA1'," +
      "'twi_from':'client:ana','twi_to':'client:dps','twi_params':'name=Ana+Ruiz&idDato=7'}}}";
  }

  /** A pending invite with the ring playing. */
  private void ring() throws Exception {
    call("onMessageReceived", push("twilio.voice.call"));
    call("playIncomingSound", "{}");
  }

  @Test
  public void startsWithThePluginRegisteredAndAnswering() throws Exception {
    for (int sound : new int[] { R.raw.outgoing, R.raw.incoming, R.raw.disconnect }) {
      // notifyResourceLoaded fires the pool's load-complete callback for each sound, after which
      // the plugin must still answer.
      sounds().notifyResourceLoaded(sound, true);
    }
    // With no call, mute reports false.
    assertEquals("{mute={'mute':false}}", call("mute", "{}").toString());
  }

  @Test
  public void registerReportsRegisteredOrAnError() throws Exception {
    listen("onRegistered", "onRegisterError");
    assertEquals("{onRegistered={}, register={}}", call("register", TOKENS).toString());
    // An empty access token gives onRegisterError, yet register itself still resolves with {}.
    assertEquals(
      "{onRegisterError={}, register={}}",
      call("register", "{'accessToken':'','fcmToken':'f1'}").toString()
    );
  }

  @Test
  public void unregisterUsesTheTokensThatRegisterStored() throws Exception {
    listen("onUnregistered");
    // Before register has stored tokens, unregister resolves but no onUnregistered event comes.
    assertEquals("{unregister={}}", call("unregister", "{}").toString());
    call("register", TOKENS);
    assertEquals("{onUnregistered={}, unregister={}}", call("unregister", "{}").toString());
  }

  @Test
  public void connectPlacesACallWithItsParams() throws Exception {
    listen("onConnected", "onConnectFailure");
    Map<String, String> answers = call("connect", CALL);
    // The event precedes the method's reply because onConnected fires inside connect.
    assertEquals("[onConnected, connect]", answers.keySet().toString());
    String activeCall = answers.get("connect");
    assertTrue(activeCall.contains("codPais=57") && activeCall.contains("idGestion=3"));
    assertFalse(activeCall.contains("idTransaccion") || activeCall.contains("numero"));
    assertTrue(sounds().wasResourcePlayed(R.raw.outgoing));

    // With idTransaccion and numero given, those are sent and idGestion is left out.
    activeCall = call(
      "connect",
      "{'accessToken':'a1','codPais':'57','idDato':'7','idTransaccion':'9','numero':'555'}"
    ).get("onConnected");
    assertTrue(activeCall.contains("idTransaccion=9") && activeCall.contains("numero=555"));
    assertFalse(activeCall.contains("idGestion"));

    // An empty token gives onConnectFailure instead of onConnected.
    assertEquals(
      "[onConnectFailure, connect]",
      call("connect", "{'accessToken':''}").keySet().toString()
    );
  }

  @Test
  public void muteFlipsDuringACall() throws Exception {
    call("connect", CALL);
    assertEquals("{'mute':true}", call("mute", "{}").get("mute"));
    assertEquals("{'mute':false}", call("mute", "{}").get("mute"));
  }

  @Test
  public void disconnectAndDisconnectAllEndTheCall() throws Exception {
    listen("onDisconnected");
    // Each pass starts a call and mutes it, checks that ending it clears mute, then that a second
    // end, with no call left, sends no event.
    for (String method : new String[] { "disconnect", "disconnectAll" }) {
      call("connect", CALL);
      call("mute", "{}");
      assertEquals("[onDisconnected, " + method + "]", call(method, "{}").keySet().toString());
      assertEquals("{'mute':false}", call("mute", "{}").get("mute"));
      assertEquals("{" + method + "={}}", call(method, "{}").toString());
    }
    // One disconnect sound per pass; the second, call-less end plays none.
    assertEquals(2, sounds().getResourcePlaybacks(R.raw.disconnect).size());
  }

  @Test
  public void playIncomingSoundLoopsTheRing() throws Exception {
    assertEquals(
      "{playIncomingSound={'incomingStreamId':1}}",
      call("playIncomingSound", "{}").toString()
    );
    // A loop value of -1 makes SoundPool repeat the ring until it is stopped.
    assertEquals(-1, sounds().getResourcePlaybacks(R.raw.incoming).get(0).loop);
  }

  @Test
  public void onMessageReceivedTakesInvitesAndCancels() throws Exception {
    listen("onCallInvite", "onCancelledCallInvite");
    Map<String, String> answers = call("onMessageReceived", push("twilio.voice.call"));
    assertEquals("{'valid':true}", answers.get("onMessageReceived"));
    JSONObject invite = new JSONObject(answers.get("onCallInvite"));
    // Only its presence is checked; the value is not fixed.
    assertTrue(invite.has("notificationId"));
    assertEquals("client:ana", invite.getString("from"));
    assertEquals("client:dps", invite.getString("to"));
    assertEquals("CA1", invite.getString("callSid"));
    assertEquals("Ana Ruiz", invite.getString("name"));
    assertEquals("7", invite.getString("idDato"));

    call("playIncomingSound", "{}");
    // The cancel must stop stream 1, the ring started just above.
    answers = call("onMessageReceived", push("twilio.voice.cancel"));
    assertEquals("{'idDato':'7'}", answers.get("onCancelledCallInvite"));
    assertEquals(List.of(1), sounds().stopped);

    // Data without twi_message_type is no Twilio message, so valid is false and no event fires.
    assertEquals(
      "{onMessageReceived={'valid':false}}",
      call("onMessageReceived", "{'notification':{'data':{'title':'hi'}}}").toString()
    );
  }

  @Test
  public void answerConnectsTheInviteAsTheActiveCall() throws Exception {
    listen("onConnectedIncoming", "onDisconnectedIncoming");
    // With no pending invite, answer resolves with nothing else.
    assertEquals("{answer={}}", call("answer", "{}").toString());
    ring();
    assertEquals("[onConnectedIncoming, answer]", call("answer", "{}").keySet().toString());
    assertEquals(List.of(1), sounds().stopped);
    // The answered invite becomes the call that mute and disconnect act on.
    assertEquals("{'mute':true}", call("mute", "{}").get("mute"));
    assertTrue(call("disconnect", "{}").containsKey("onDisconnectedIncoming"));
  }

  @Test
  public void rejectStopsTheRing() throws Exception {
    assertEquals("{reject={}}", call("reject", "{}").toString());
    // With no invite, reject stops nothing.
    assertTrue(sounds().stopped.isEmpty());
    ring();
    assertEquals("{reject={}}", call("reject", "{}").toString());
    assertEquals(List.of(1), sounds().stopped);
  }
}
