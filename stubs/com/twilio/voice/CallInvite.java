// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class CallInvite {
  private final String from;
  private final String to;
  private final String callSid;
  private final Map<String, String> customParameters;

  CallInvite(String from, String to, String callSid, Map<String, String> customParameters) {
    this.from = from;
    this.to = to;
    this.callSid = callSid;
    this.customParameters = customParameters;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  public String getCallSid() {
    return callSid;
  }

  public Map<String, String> getCustomParameters() {
    return customParameters;
  }

  /**
   * Reports onConnected at once with no service involved, where the real SDK connects over the
   * network first.
   */
  public Call accept(Context context, Call.Listener listener) {
    Call call = new Call(customParameters, listener);
    listener.onConnected(call);
    return call;
  }

  /** No service is told here: the invite just ends. */
  public void reject(Context context) {}
}
