// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/** Answers at once on the calling thread, from its input alone. */
public class Voice {
  public enum RegistrationChannel { FCM }

  public static void register(
    String accessToken,
    RegistrationChannel channel,
    String fcmToken,
    RegistrationListener listener
  ) {
    // Only empty tokens fail here; the real SDK also has the service check them.
    RegistrationException error = missingToken(accessToken, fcmToken);
    if (error == null) {
      listener.onRegistered(accessToken, fcmToken);
    } else {
      listener.onError(error, accessToken, fcmToken);
    }
  }

  public static void unregister(
    String accessToken,
    RegistrationChannel channel,
    String fcmToken,
    UnregistrationListener listener
  ) {
    RegistrationException error = missingToken(accessToken, fcmToken);
    if (error == null) {
      listener.onUnregistered(accessToken, fcmToken);
    } else {
      listener.onError(error, accessToken, fcmToken);
    }
  }

  private static RegistrationException missingToken(String accessToken, String fcmToken) {
    if (TextUtils.isEmpty(accessToken)) {
      return new RegistrationException(20101, "The access token is missing");
    }
    if (TextUtils.isEmpty(fcmToken)) {
      return new RegistrationException(20101, "The FCM token is missing");
    }
    return null;
  }

  public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
    Call call = new Call(options.getParams(), listener);
    // Only an empty token fails; otherwise onRinging and onConnected always follow, where the real
    // SDK waits for the service.
    if (TextUtils.isEmpty(options.getAccessToken())) {
      listener.onConnectFailure(call, new CallException("The access token is missing"));
    } else {
      listener.onRinging(call);
      listener.onConnected(call);
    }
    return call;
  }

  public static boolean handleMessage(
    Context context,
    Map<String, String> data,
    MessageListener listener
  ) {
    String type = data.get("twi_message_type");
    Map<String, String> params = decodeParams(data.get("twi_params"));
    if ("twilio.voice.call".equals(type)) {
      listener.onCallInvite(
        new CallInvite(data.get("twi_from"), data.get("twi_to"), data.get("twi_call_sid"), params)
      );
      return true;
    }
    if ("twilio.voice.cancel".equals(type)) {
      listener.onCancelledCallInvite(new CancelledCallInvite(params), null);
      return true;
    }
    return false;
  }

  private static Map<String, String> decodeParams(String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded != null) {
      Uri query = Uri.parse("?" + encoded);
      for (String name : query.getQueryParameterNames()) {
        params.put(name, query.getQueryParameter(name));
      }
    }
    return params;
  }
}
