/*
 * Gives the web layer control of voice calls through Capacitor plugin methods: registering the
 * device for push-delivered calls, turning a pushed notification into a call invite, answering or
 * rejecting it, placing outgoing calls with custom parameters, and muting or hanging up. The SDK
 * reports its asynchronous work through the listener objects built as fields. These listeners
 * update the shared activeCall and activeCallInvite fields and forward events to JavaScript with
 * notifyListeners. A SoundPool loaded in load() plays the outgoing, ringing and disconnect tones.
 * The ringing stream ID is stored in a shared field so that later callbacks can stop it.
 */
package com.wellalor.plugins.twiliovoice;

import android.media.SoundPool;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.wellalor.plugins.twiliovoice.capacitorplugintwiliovoice.R;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

@NativePlugin
public class Twiliovoice extends Plugin {
  /**
   * Null until load() runs, and every method that plays or stops a tone dereferences it.
   */
  SoundPool soundPool;
  /**
   * Sample IDs returned by SoundPool.load, used later to start playback of each tone.
   */
  int outgoingSoundId;
  int incomingSoundId;
  int disconnectSoundId;

  /**
   * Set by register() and overwritten by connect(), so unregister() sends whichever token was
   * stored last.
   */
  private String accessToken;
  private String fcmToken;

  /**
   * The call being placed or connected; set by connect() and by both onConnected callbacks,
   * cleared by disconnect(), disconnectAll() and the failure or disconnect callbacks when the call
   * matches.
   */
  private Call activeCall;
  /**
   * Only one pending invite is held, so a newer onCallInvite replaces an older one; answer() and
   * reject() consume it and set it back to null.
   */
  private CallInvite activeCallInvite;

  /**
   * Keeps its last value after the ring stops; stopping a stream that is not playing has no
   * effect, so repeated stops are harmless.
   */
  private int incomingStreamId;

  private static final String TAG = "voicedev";

  /**
   * Built during field initialisation, so every call reuses the same listener instances; the
   * incoming listener stops the ring and emits event names ending in Incoming.
   */
  Call.Listener callIncomingListener = callIncomingListener();
  Call.Listener callListener = callListener();
  RegistrationListener registrationListener = registrationListener();
  UnregistrationListener unregistrationListener = unregistrationListener();

  /**
   * Called by Capacitor when the plugin loads; SoundPool loads samples asynchronously, so a play
   * request made before loading finishes may be silent.
   */
  public void load() {
    // Create sound pool with max 5 streams
    soundPool = new SoundPool.Builder().setMaxStreams(5).build();

    // Load outgoing / disconnect / incoming audio
    outgoingSoundId = soundPool.load(getContext(), R.raw.outgoing, 1);
    disconnectSoundId = soundPool.load(getContext(), R.raw.disconnect, 1);
    incomingSoundId = soundPool.load(getContext(), R.raw.incoming, 1);
  }

  /**
   * Resolves the JavaScript call at once, before registration completes; the outcome arrives later
   * as an onRegistered or onRegisterError event.
   */
  @PluginMethod
  public void register(PluginCall call) {
    // Save accessToken & fcmToken
    fcmToken = call.getString("fcmToken");
    accessToken = call.getString("accessToken");

    // Register Plugin with the Twilio Service with the fcm token
    Voice.register(
      accessToken,
      Voice.RegistrationChannel.FCM,
      fcmToken,
      registrationListener
    );
    call.success(new JSObject());
  }

  @PluginMethod
  public void unregister(PluginCall call) {
    // Relies on tokens stored by an earlier register(); success arrives as onUnregistered, while
    // failure is only logged.
    Voice.unregister(
      accessToken,
      Voice.RegistrationChannel.FCM,
      fcmToken,
      unregistrationListener
    );
    call.success(new JSObject());
  }

  @PluginMethod
  public void answer(PluginCall call) {
    // The accepted invite is handed to callIncomingListener, whose onConnected later sets
    // activeCall; clearing the invite makes a second answer() or a reject() do nothing, and the
    // ring is stopped by that listener's callbacks.
    if (activeCallInvite != null) {
      activeCallInvite.accept(getContext(), callIncomingListener);
      activeCallInvite = null;
    }
    call.success(new JSObject());
  }

  @PluginMethod
  public void reject(PluginCall call) {
    if (activeCallInvite != null) {
      // Stop ringing sound
      soundPool.stop(incomingStreamId);
      activeCallInvite.reject(getContext());
      activeCallInvite = null;
    }
    call.success(new JSObject());
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // Clearing the field at once means the later onDisconnected callback finds no match and only
    // plays the tone and emits its event.
    if (activeCall != null) {
      activeCall.disconnect();
      activeCall = null;
    }
    call.success(new JSObject());
  }

  @PluginMethod
  public void mute(PluginCall call) {
    if (activeCall != null) {
      // Each call flips the current state; with no call the reported mute value is false.
      boolean isMuted = !activeCall.isMuted();
      activeCall.mute(isMuted);
    }
    JSObject ret = new JSObject();
    ret.put("mute", activeCall != null && activeCall.isMuted());
    call.success(ret);
  }

  @PluginMethod
  public void connect(PluginCall call) {
    accessToken = call.getString("accessToken");
    String codPais = call.getString("codPais");
    String idDato = call.getString("idDato");
    String idGestion = call.getString("idGestion");
    String idTransaccion = call.getString("idTransaccion");
    String numero = call.getString("numero");

    // Exactly one of two key sets is sent: with idGestion present, codPais, idDato and idGestion;
    // without it, codPais, idDato, idTransaccion and numero, with missing strings put as null.
    Map<String, String> params = new HashMap<>();
    params.put("codPais", codPais);
    params.put("idDato", idDato);
    if (idGestion != null) {
      params.put("idGestion", idGestion);
    } else {
      params.put("idTransaccion", idTransaccion);
      params.put("numero", numero);
    }

    ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
      .params(params)
      .build();

    // Assigned immediately so mute() and disconnect() can act on a call still being placed;
    // callListener confirms or clears it later.
    activeCall = Voice.connect(getContext(), connectOptions, callListener);

    // Plays once (loop 0) at priority 0, below the ring and disconnect tones, which use priority
    // 1.
    soundPool.play(outgoingSoundId, 1.0f, 1.0f, 0, 0, 1.0f);

    JSObject ret = new JSObject();
    ret.put("activeCall", activeCall);
    call.success(ret);
  }

  @PluginMethod
  public void playIncomingSound(PluginCall call) {
    // Loop -1 repeats until stopped. Only the latest stream ID is kept, so a ring still playing is
    // stopped first. Reject, cancellation and the incoming call callbacks stop the latest.
    soundPool.stop(incomingStreamId);
    incomingStreamId =
      soundPool.play(incomingSoundId, 1.0f, 1.0f, 1, -1, 1.0f);

    JSObject ret = new JSObject();
    ret.put("incomingStreamId", incomingStreamId);
    call.success(ret);
  }

  @PluginMethod
  public void onMessageReceived(PluginCall call) {
    // Expects the push payload's notification.data object; each value is read as a string so the
    // map has the form Voice.handleMessage takes.
    JSObject notification = call.getObject("notification");
    JSObject data = notification.getJSObject("data");

    // Create Map from data object of notification
    Iterator<String> keys = data.keys();
    Map<String, String> map = new HashMap<>();

    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, data.getString(key));
    }

    // filter the data using the Voice.handleMessage
    boolean valid = Voice.handleMessage(
      getContext(),
      map,
      new MessageListener() {
        @Override
        public void onCallInvite(@NonNull CallInvite callInvite) {
          activeCallInvite = callInvite;
          // Derived from the current time; the int cast keeps only the low 32 bits of the
          // millisecond count.
          int notificationId = (int) System.currentTimeMillis();
          JSObject ret = new JSObject();
          ret.put("notificationId", notificationId);
          ret.put("callInvite", callInvite);
          ret.put("from", callInvite.getFrom());
          ret.put("to", callInvite.getTo());
          ret.put("callSid", callInvite.getCallSid());
          // name and idDato come from the invite's custom parameters and are null when the caller
          // did not send them.
          ret.put("name", callInvite.getCustomParameters().get("name"));
          ret.put("idDato", callInvite.getCustomParameters().get("idDato"));
          notifyListeners("onCallInvite", ret);
        }

        @Override
        public void onCancelledCallInvite(
          @NonNull CancelledCallInvite cancelledCallInvite,
          @Nullable CallException callException
        ) {
          // Stop the sound of the incoming phone call
          soundPool.stop(incomingStreamId);
          // Clearing the invite makes later answer() and reject() calls do nothing.
          activeCallInvite = null;

          JSObject ret = new JSObject();
          ret.put("idDato", cancelledCallInvite.getCustomParameters().get("idDato"));
          notifyListeners("onCancelledCallInvite", ret);
          Log.d(TAG, "onCancelledCallInvite " + cancelledCallInvite);
        }
      }
    );

    if (!valid) {
      Log.e(
        TAG,
        "The message was not a valid Twilio Voice SDK payload: " + notification
      );
    }

    // valid is returned to JavaScript in both cases; invalid payloads are also logged with the
    // full notification.
    JSObject ret = new JSObject();
    ret.put("valid", valid);
    call.success(ret);
  }

  @PluginMethod
  public void disconnectAll(PluginCall call) {
    // Ends only the tracked activeCall, the same as disconnect(); a pending invite is left
    // untouched.
    if (activeCall != null) {
      activeCall.disconnect();
      activeCall = null;
    }
    call.success(new JSObject());
  }

  // *************************************************************************
  // Listener & RegistrationListener
  // *************************************************************************

  private RegistrationListener registrationListener() {
    // The event payload is empty, so JavaScript learns that registration succeeded but receives
    // neither token.
    return new RegistrationListener() {
      @Override
      public void onRegistered(
        @NonNull String accessToken,
        @NonNull String fcmToken
      ) {
        JSObject ret = new JSObject();
        notifyListeners("onRegistered", ret);
        Log.d(TAG, "Successfully registered FCM ");
      }

      @Override
      public void onError(
        @NonNull RegistrationException error,
        @NonNull String accessToken,
        @NonNull String fcmToken
      ) {
        // The error code and message go only to the log; onRegisterError carries an empty object.
        JSObject ret = new JSObject();
        notifyListeners("onRegisterError", ret);
        String message = String.format(
          Locale.US,
          "Registration Error: %d, %s",
          error.getErrorCode(),
          error.getMessage()
        );
        Log.d(TAG, "Registration Error " + message);
      }
    };
  }

  private UnregistrationListener unregistrationListener() {
    return new UnregistrationListener() {
      @Override
      public void onUnregistered(
        @NonNull String accessToken,
        @NonNull String fcmToken
      ) {
        JSObject ret = new JSObject();
        notifyListeners("onUnregistered", ret);
        Log.d(TAG, "Successfully unregistered FCM ");
      }

      @Override
      public void onError(
        @NonNull RegistrationException error,
        @NonNull String accessToken,
        @NonNull String fcmToken
      ) {
        // Unregistration failures are logged only; no event reaches JavaScript.
        String message = String.format(
          Locale.US,
          "Unregistration Error: %d, %s",
          error.getErrorCode(),
          error.getMessage()
        );
        Log.d(TAG, "Unregistration Error" + message);
      }
    };
  }

  // *************************************************************************
  // Listener & Call.Listener
  // *************************************************************************

  private Call.Listener callIncomingListener() {
    // Passed to accept() in answer(), so these callbacks concern an answered incoming call.
    return new Call.Listener() {
      @Override
      public void onRinging(@NonNull Call call) {
        Log.d(TAG, "Ringing");
      }

      @Override
      public void onConnectFailure(
        @NonNull Call call,
        @NonNull CallException error
      ) {
        // Stop the sound of the incoming phone call
        soundPool.stop(incomingStreamId);
        // Unlike the outgoing listener, this leaves activeCall alone, because an answered call is
        // stored only once onConnected fires.
        JSObject ret = new JSObject();
        ret.put("call", call);
        notifyListeners("onConnectFailureIncoming", ret);
      }

      @Override
      public void onConnected(@NonNull Call call) {
        // Stop the sound of the incoming phone call
        soundPool.stop(incomingStreamId);
        // Makes the answered call the target of mute() and disconnect().
        activeCall = call;

        JSObject ret = new JSObject();
        ret.put("activeCall", call);
        notifyListeners("onConnectedIncoming", ret);
      }

      @Override
      public void onReconnecting(
        @NonNull Call call,
        @NonNull CallException callException
      ) {
        Log.d(TAG, "onReconnecting");
      }

      @Override
      public void onReconnected(@NonNull Call call) {
        Log.d(TAG, "onReconnected");
      }

      // Both disconnect listeners clear activeCall when the call that ended is the current one.
      @Override
      public void onDisconnected(
        @NonNull Call call,
        @Nullable CallException error
      ) {
        // Stop the sound of the incoming phone call
        soundPool.stop(incomingStreamId);
        if (call == activeCall) {
          activeCall = null;
        }

        // Play disconnect sound
        soundPool.play(disconnectSoundId, 1.0f, 1.0f, 1, 0, 1.0f);

        JSObject ret = new JSObject();
        ret.put("call", call);
        notifyListeners("onDisconnectedIncoming", ret);
      }
    };
  }

  private Call.Listener callListener() {
    return new Call.Listener() {
      @Override
      public void onRinging(@NonNull Call call) {
        Log.d(TAG, "Ringing");
      }

      @Override
      public void onConnectFailure(
        @NonNull Call call,
        @NonNull CallException error
      ) {
        // The identity check leaves activeCall alone when it already holds a call from a newer
        // connect().
        if (call == activeCall) {
          activeCall = null;
        }
        JSObject ret = new JSObject();
        ret.put("call", call);
        notifyListeners("onConnectFailure", ret);
      }

      @Override
      public void onConnected(@NonNull Call call) {
        // Confirms for the connected call the value that connect() assigned when the call was
        // placed.
        activeCall = call;

        JSObject ret = new JSObject();
        ret.put("activeCall", call);
        notifyListeners("onConnected", ret);
      }

      @Override
      public void onReconnecting(
        @NonNull Call call,
        @NonNull CallException callException
      ) {
        Log.d(TAG, "onReconnecting");
      }

      @Override
      public void onReconnected(@NonNull Call call) {
        Log.d(TAG, "onReconnected");
      }

      // Unlike the incoming listener, this does not stop the ring stream.
      @Override
      public void onDisconnected(
        @NonNull Call call,
        @Nullable CallException error
      ) {
        if (call == activeCall) {
          activeCall = null;
        }
        // Play disconnect sound
        soundPool.play(disconnectSoundId, 1.0f, 1.0f, 1, 0, 1.0f);

        JSObject ret = new JSObject();
        ret.put("call", call);
        notifyListeners("onDisconnected", ret);
      }
    };
  }
}
