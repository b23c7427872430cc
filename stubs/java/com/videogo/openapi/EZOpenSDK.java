// Stand-in for the Ezviz open SDK's EZOpenSDK: an in-process cloud account. Devices that addDevice adds (one camera
// each) are listed, described, probed, captured, formatted and searched until deleted; faults are BaseException codes
// (110002 no access token, 120017 added already, 120018 not the user's device, 120002 unknown to the cloud,
// 120001 no such camera, 110001 no such storage, 400036 wrong verify code). Each device keeps its own recordings
// (15 minutes every 12 hours, from a week before it was added); formatting its storage removes those made before.
// Wi-Fi set-up reports its statuses a second apart from another thread until stopped: the camera with the serial
// given joins the network given and registers with the cloud (probeDeviceInfo then finds it before it is added);
// with an empty serial or SSID it ends at "connecting". The player (EZPlayer) draws a plain frame.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EZOpenSDK {
    private static final String TAG = "EZOpenSDK";
    /** The stand-in's devices record 15 minutes every 12 hours (every fourth one an alarm recording). */
    private static final long RECORD_EVERY = 12 * 3600 * 1000L, RECORD_LENGTH = 15 * 60 * 1000L;

    private static boolean showLog;
    private static boolean p2p;
    private static EZOpenSDK instance;

    private final Application app;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** The cameras that joined a network through Wi-Fi set-up and registered with the cloud. */
    private final Set<String> registered = new HashSet<>();
    private Thread wifiConfig;

    private static class Device {
        EZDeviceInfo info;
        String verifyCode;
        List<EZStorageStatus> storages = new ArrayList<>();
        /** What its storage holds, oldest first, and when its next recording starts. */
        List<EZDeviceRecordFile> records = new ArrayList<>();
        long nextRecord;
    }

    private EZOpenSDK(Application app) {
        this.app = app;
    }

    public static void showSDKLog(boolean show) {
        showLog = show;
    }

    public static void enableP2P(boolean enable) {
        p2p = enable;
    }

    /** A new Application gets a new, empty account and session (no token); the same one keeps them. */
    public static synchronized boolean initLib(Application application, String appKey) {
        if (instance == null || instance.app != application) {
            instance = new EZOpenSDK(application);
            EzvizAPI.getInstance().setAccessToken(null);
        }
        log("initLib " + appKey + (p2p ? " with P2P" : ""));
        return true;
    }

    public static EZOpenSDK getInstance() {
        return instance;
    }

    static void log(String text) {
        if (showLog) Log.d(TAG, text);
    }

    public void setAccessToken(String accessToken) {
        EzvizAPI.getInstance().setAccessToken(accessToken);
    }

    private String token() throws BaseException {
        String token = EzvizAPI.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) throw new BaseException("No access token", 110002);
        return token;
    }

    private Device owned(String serial) throws BaseException {
        token();
        Device device = devices.get(serial);
        if (device == null) throw new BaseException("The device " + serial + " is not the user's", 120018);
        return device;
    }

    private EZCameraInfo camera(String serial, int cameraNo) throws BaseException {
        for (EZCameraInfo camera : owned(serial).info.getCameraInfoList()) {
            if (camera.getCameraNo() == cameraNo) return camera;
        }
        throw new BaseException("The device " + serial + " has no camera " + cameraNo, 120001);
    }

    public synchronized EZUserInfo getUserInfo() throws BaseException {
        String token = token();
        return new EZUserInfo("user_" + token, "User " + token);
    }

    public synchronized boolean addDevice(String serial, String verifyCode) throws BaseException {
        token();
        if (devices.containsKey(serial)) throw new BaseException("The device " + serial + " is added already", 120017);
        Device device = new Device();
        device.info = describe(serial);
        device.verifyCode = verifyCode;
        device.storages.add(new EZStorageStatus(0, "SD card"));
        device.nextRecord = nextRecordFrom(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        devices.put(serial, device);
        log("addDevice " + serial);
        return true;
    }

    /** A device of the stand-in's one model with one camera, as the cloud describes it. */
    private static EZDeviceInfo describe(String serial) {
        String name = "C1(" + serial + ")";
        List<EZCameraInfo> cameras = new ArrayList<>();
        cameras.add(new EZCameraInfo(serial, 1, name, null));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return new EZDeviceInfo(serial, name, now, 1, cameras);
    }

    private static long nextRecordFrom(long time) {
        return (time + RECORD_EVERY - 1) / RECORD_EVERY * RECORD_EVERY;
    }

    public synchronized boolean deleteDevice(String serial) throws BaseException {
        owned(serial);
        devices.remove(serial);
        return true;
    }

    public synchronized EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
        return owned(serial).info;
    }

    public synchronized EZProbeDeviceInfo probeDeviceInfo(String serial) throws BaseException {
        token();
        Device device = devices.get(serial);
        if (device != null) return new EZProbeDeviceInfo(device.info);
        if (registered.contains(serial)) return new EZProbeDeviceInfo(describe(serial));
        throw new BaseException("The cloud knows no device " + serial, 120002);
    }

    public synchronized List<EZDeviceInfo> getDeviceList(int pageIndex, int pageSize) throws BaseException {
        token();
        List<EZDeviceInfo> page = new ArrayList<>();
        int i = 0;
        for (Device device : devices.values()) {
            if (i >= pageIndex * pageSize && page.size() < pageSize) page.add(device.info);
            i++;
        }
        return page;
    }

    /** Saves the camera's present frame as a JPEG in the app's cache and answers its URL. */
    public String captureCamera(String serial, int cameraNo) throws BaseException {
        EZCameraInfo camera;
        synchronized (this) {
            camera = camera(serial, cameraNo);
        }
        Bitmap frame = EZPlayer.frame(camera.getCameraName(), Calendar.getInstance());
        File file = new File(new File(app.getCacheDir(), "ezviz"), serial + "_" + cameraNo + "_" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new BaseException("Capture failed: " + e.getMessage(), 120006);
        }
        return Uri.fromFile(file).toString();
    }

    /** Without a login page here, signing in gives the session a new token when it has none. */
    public void openLoginPage() {
        if (EzvizAPI.getInstance().getAccessToken() == null) {
            setAccessToken("login-" + Long.toHexString(System.currentTimeMillis()));
        }
        log("openLoginPage");
    }

    /** The stand-in has no cloud-storage pages: it checks the device and logs. */
    public synchronized void openCloudPage(String serial) throws BaseException {
        owned(serial);
        log("openCloudPage " + serial);
    }

    /**
     * Reports each status, a second apart, from its own thread until done or stopped: the camera joins the network
     * and registers with the cloud; with no serial or no SSID it stays at connecting.
     */
    public synchronized boolean startConfigWifi(Context context, final String serial, final String ssid, String password,
                                                final EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        stopConfigWiFi();
        log("startConfigWifi " + serial + " on " + ssid);
        wifiConfig = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (EZConstants.EZWifiConfigStatus status : EZConstants.EZWifiConfigStatus.values()) {
                        if (status != EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING
                                && (serial.isEmpty() || ssid.isEmpty())) return;
                        Thread.sleep(1000);
                        synchronized (EZOpenSDK.this) {
                            if (wifiConfig != Thread.currentThread()) return;
                            if (status == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED) registered.add(serial);
                        }
                        callback.onStartConfigWifiCallback(serial, status);
                    }
                } catch (InterruptedException e) {
                    log("stopped Wi-Fi set-up of " + serial);
                }
            }
        }, "ezviz-wifi-config");
        wifiConfig.start();
        return true;
    }

    public synchronized void stopConfigWiFi() {
        if (wifiConfig != null) {
            wifiConfig.interrupt();
            wifiConfig = null;
        }
    }

    public synchronized List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
        return new ArrayList<>(owned(serial).storages);
    }

    public synchronized boolean formatStorage(String serial, int storageIndex) throws BaseException {
        Device device = owned(serial);
        for (EZStorageStatus storage : device.storages) {
            if (storage.getIndex() == storageIndex) {
                device.records.clear();
                device.nextRecord = nextRecordFrom(System.currentTimeMillis());
                storage.setStatus(0);
                storage.setFormatRate(100);
                return true;
            }
        }
        throw new BaseException("The device " + serial + " has no storage " + storageIndex, 110001);
    }

    /** The device's recordings, brought up to now, that lie wholly in [start, end]. */
    public synchronized List<EZDeviceRecordFile> searchRecordFileFromDevice(String serial, int cameraNo, Calendar start,
                                                                            Calendar end) throws BaseException {
        camera(serial, cameraNo);
        Device device = devices.get(serial);
        for (long now = System.currentTimeMillis(); device.nextRecord + RECORD_LENGTH <= now; device.nextRecord += RECORD_EVERY) {
            long t = device.nextRecord;
            Calendar begin = Calendar.getInstance(), stop = Calendar.getInstance();
            begin.setTimeInMillis(t);
            stop.setTimeInMillis(t + RECORD_LENGTH);
            device.records.add(new EZDeviceRecordFile(begin, stop, (t / RECORD_EVERY) % 4 == 3 ? 2 : 1));
        }
        List<EZDeviceRecordFile> records = new ArrayList<>();
        for (EZDeviceRecordFile record : device.records) {
            if (!record.getStartTime().before(start) && !record.getStopTime().after(end)) records.add(record);
        }
        return records;
    }

    public EZPlayer createPlayer(String serial, int cameraNo) {
        return new EZPlayer(this, serial, cameraNo);
    }

    public boolean releasePlayer(EZPlayer player) {
        player.release();
        return true;
    }

    /** What the player checks before it plays: the camera is the user's and the verify code is right. */
    synchronized void checkPlay(String serial, int cameraNo, String verifyCode) throws BaseException {
        camera(serial, cameraNo);
        Device device = devices.get(serial);
        if (device.info.getIsEncrypt() == 1 && !device.verifyCode.equals(verifyCode)) {
            throw new BaseException("Wrong verify code for " + serial, 400036);
        }
    }
}
