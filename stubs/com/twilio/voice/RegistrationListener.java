// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

public interface RegistrationListener {
  void onRegistered(String accessToken, String fcmToken);

  void onError(RegistrationException error, String accessToken, String fcmToken);
}
