package com.jalvodor.smarthome.activity;

import android.app.Activity;
import android.widget.ListView;

/**
 * Activity subclass that declares one ListView field.
 */
public class YKMainActivity extends Activity {

    private ListView listView;

}
