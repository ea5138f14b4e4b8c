/*
 * Starts the Capacitor bridge activity and passes the Twiliovoice plugin class to init, so the
 * plugin's methods can be called from the web layer; further plugin classes would be added in the
 * anonymous list initialiser.
 */
package com.wellalor.dpsplusmobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.wellalor.plugins.twiliovoice.Twiliovoice;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.init(
      savedInstanceState,
      new ArrayList<Class<? extends Plugin>>() {
        {
          // Additional plugins you've installed go here
          add(Twiliovoice.class);
        }
      }
    );
  }
}
