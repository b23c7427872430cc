// Stand-in for the TUTK SDK's Glog: debug lines go to android.util.Log.
package com.tutk.Logger;

import android.util.Log;

public class Glog {
	public static void D(String tag, String msg) {
		Log.d(tag, msg);
	}
}
