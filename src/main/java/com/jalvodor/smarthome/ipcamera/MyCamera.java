package com.jalvodor.smarthome.ipcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.tutk.IOTC.Camera;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A camera as the app keeps it: its name, uid and the account it logs in with.
 */
public class MyCamera extends Camera {
	public String mUID;
	private String mName;
	private String mUser;
	private String mPassword;
	private Context mSnapshotContext;
	private volatile String mSnapshotPath;

	public MyCamera(String name, String uid, String user, String password) {
		mName = name;
		mUID = uid;
		mUser = user;
		mPassword = password;
	}

	/**
	 * Starts the channel with this camera's account.
	 */
	public void start(int avChannel) {
		start(avChannel, mUser, mPassword);
	}

	@Override
	public String getUID() {
		return mUID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * The next frame shown is saved to path (PNG when it ends with .png, JPEG otherwise), handed to the
	 * media scanner, and then the camera listener's OnSnapshotComplete is called.
	 */
	public void setSnapshot(Context context, String path) {
		mSnapshotContext = context;
		mSnapshotPath = path;
	}

	@Override
	protected void onFrame(int avChannel, Bitmap frame) {
		String path = mSnapshotPath;
		if (path == null) {
			return;
		}
		mSnapshotPath = null;
		try (FileOutputStream out = new FileOutputStream(path)) {
			frame.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		MediaScannerConnection.scanFile(mSnapshotContext, new String[] { path }, null, null);
		if (mCameraListener != null) {
			mCameraListener.OnSnapshotComplete();
		}
	}
}
