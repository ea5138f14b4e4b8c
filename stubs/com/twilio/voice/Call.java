// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

import java.util.Map;

public class Call {
  public interface Listener {
    void onRinging(Call call);

    void onConnectFailure(Call call, CallException error);

    void onConnected(Call call);

    void onReconnecting(Call call, CallException callException);

    void onReconnected(Call call);

    void onDisconnected(Call call, CallException error);
  }

  private final Map<String, String> params;
  private final Listener listener;
  private boolean muted;
  private boolean disconnected;

  Call(Map<String, String> params, Listener listener) {
    this.params = params;
    this.listener = listener;
  }

  public boolean isMuted() {
    return muted;
  }

  /**
   * Only sets the flag read by isMuted, where the real SDK also silences the microphone.
   */
  public void mute(boolean mute) {
    muted = mute;
  }

  public void disconnect() {
    if (!disconnected) {
      disconnected = true;
      listener.onDisconnected(this, null);
    }
  }

  @Override
  public String toString() {
    return "Call" + params;
  }
}
