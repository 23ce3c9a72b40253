/*
 * Broadcast receiver that runs the callback given at construction for every broadcast it receives,
 * whatever the intent holds, and does nothing when the callback is null.
 */
package beet.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmHandler extends BroadcastReceiver {
    private Runnable action;
    
    public AlarmHandler(Runnable action) {
        this.action = action;
    }
    
    public void onReceive(Context context, Intent intent) {
      if(action != null){
          action.run();
      }
    }
}
