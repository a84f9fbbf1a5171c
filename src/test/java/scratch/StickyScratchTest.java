package scratch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.alnovel.android.pocketpro.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickyScratchTest {
    int got;
    @Test
    public void sticky() throws Exception {
        AppHost.wifiConnected();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got++; }
        };
        AppHost.app().registerReceiver(r, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        System.out.println("after register: " + got);
        AppHost.idle();
        System.out.println("after idle: " + got);
        WifiManager wm = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        System.out.println("ip: " + Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress()) + " rssi " + wm.getConnectionInfo().getRssi());
    }
}
