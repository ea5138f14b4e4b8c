// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

public interface MessageListener {
  void onCallInvite(CallInvite callInvite);

  void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
