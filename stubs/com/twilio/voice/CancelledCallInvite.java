// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

import java.util.Map;

public class CancelledCallInvite {
  private final Map<String, String> customParameters;

  CancelledCallInvite(Map<String, String> customParameters) {
    this.customParameters = customParameters;
  }

  public Map<String, String> getCustomParameters() {
    return customParameters;
  }
}
