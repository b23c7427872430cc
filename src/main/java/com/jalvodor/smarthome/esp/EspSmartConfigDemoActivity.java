/*
 * Shows the connected Wi-Fi's SSID. Each confirm tap clears the result list and starts a new
 * SmartConfigHelper with the shown SSID and the typed password. The helper's status messages, and
 * the BSSID and IP of each configured device, arrive on a background thread. They are posted to
 * the UI thread through show before they touch the adapter.
 */
package com.jalvodor.smarthome.esp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.espressif.iot.esptouch.IEsptouchResult;
import com.jalvodor.yosmart.R;

/**
 * Demo screen: the SSID of the current Wi-Fi, a password and a confirm button that runs
 * SmartConfigHelper and lists what it reports.
 */
public class EspSmartConfigDemoActivity extends Activity {

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esp_demo);

        // The shown SSID has one pair of surrounding quotes stripped, e.g. "\"Home\"" shows Home,
        // while a name without quotes stays as it is.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final TextView ssid = (TextView) findViewById(R.id.esp_ssid);
        // getSSID() quotes a name that is valid UTF-8
        ssid.setText(wifiManager.getConnectionInfo().getSSID().replaceAll("^\"(.*)\"$", "$1"));
        final EditText password = (EditText) findViewById(R.id.esp_password);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.esp_results)).setAdapter(mAdapter);

        findViewById(R.id.esp_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the list is cleared; a helper started by an earlier tap still holds this
                // activity and can keep adding lines to it.
                mAdapter.clear();
                new SmartConfigHelper(EspSmartConfigDemoActivity.this) {
                    @Override
                    public void onStatusChange(String msg, boolean isStop) {
                        show(msg);
                    }

                    @Override
                    public void onResult(IEsptouchResult result) {
                        // SmartConfigHelper calls onResult only for results whose isSuc is true,
                        // so each line is a configured device.
                        show(result.getBssid() + " " + result.getInetAddress().getHostAddress());
                    }
                }.start(ssid.getText().toString(), password.getText().toString());
            }
        });
    }

    private void show(final String line) {
        // Adapter changes must happen on the UI thread, and both helper callbacks come from its
        // worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.add(line);
            }
        });
    }
}
