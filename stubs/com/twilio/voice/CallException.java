// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

public class CallException extends Exception {
  CallException(String message) {
    super(message);
  }
}
