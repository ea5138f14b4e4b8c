// Stand-in for the Twilio Voice SDK and its service, which cannot run here (see README).
package com.twilio.voice;

import java.util.Map;

public class ConnectOptions {
  private final String accessToken;
  private final Map<String, String> params;

  private ConnectOptions(String accessToken, Map<String, String> params) {
    this.accessToken = accessToken;
    this.params = params;
  }

  String getAccessToken() {
    return accessToken;
  }

  Map<String, String> getParams() {
    return params;
  }

  public static class Builder {
    private final String accessToken;
    private Map<String, String> params;

    public Builder(String accessToken) {
      this.accessToken = accessToken;
    }

    public Builder params(Map<String, String> params) {
      this.params = params;
      return this;
    }

    public ConnectOptions build() {
      return new ConnectOptions(accessToken, params);
    }
  }
}
