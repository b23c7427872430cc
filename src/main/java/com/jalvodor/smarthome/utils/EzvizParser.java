/*
 * Static converters from EZVIZ SDK beans to org.json objects for the web layer. Each returns null
 * for a null bean; otherwise it fills an object with getter values under fixed keys. A
 * JSONException is printed and the partly filled object is still returned. parseEZDeviceInfo nests
 * the camera list through parseEZCameraInfo and the detectors as an array of type names.
 */
package com.jalvodor.smarthome.utils;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDetectorInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZUserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EzvizParser {

    public static JSONObject parseEZCameraInfo(final EZCameraInfo info) {
        // A null bean gives null rather than an empty object, so a null camera inside a device's
        // list becomes a null element in its array.
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("cameraName", info.getCameraName());
            object.put("cameraNo", info.getCameraNo());
            object.put("deviceSerial", info.getDeviceSerial());
            object.put("cameraCover", info.getCameraCover());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject parseEZDeviceInfo(final EZDeviceInfo info) {
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("addTime", info.getAddTime());
            object.put("cameraNum", info.getCameraNum());
            object.put("category", info.getCategory());
            // The same getDefence value is written under both "defencedevice" and "defence".
            object.put("defencedevice", info.getDefence());
            object.put("deviceCover", info.getDeviceCover());
            object.put("deviceName", info.getDeviceName());
            object.put("defence", info.getDefence());
            object.put("deviceSerial", info.getDeviceSerial());
            object.put("deviceType", info.getDeviceType());
            object.put("deviceVersion", info.getDeviceVersion());
            List<EZCameraInfo> caminfos = info.getCameraInfoList();
            // A null list and an empty list both leave "cameraInfoList" out, so readers must treat
            // a missing key as having no cameras.
            if (caminfos != null && caminfos.size() > 0) {
                JSONArray array = new JSONArray();
                for (EZCameraInfo camera : caminfos) {
                    array.put(parseEZCameraInfo(camera));
                }
                object.put("cameraInfoList", array);
            }
            List<EZDetectorInfo> detectors = info.getDetectorInfoList();
            if (detectors != null && detectors.size() > 0) {
                JSONArray array = new JSONArray();
                for (EZDetectorInfo detector : detectors) {
                    // Only each detector's type name is kept, giving an array of strings rather
                    // than objects; like the camera list, the key is absent when there are no
                    // detectors.
                    array.put(detector.getDetectorTypeName());
                }
                object.put("detectorInfoList", array);
            }

            // The remaining fields are the encryption flag, online status, channel count and the
            // capability flags, one key each.
            object.put("isEncrypt", info.getIsEncrypt());
            object.put("status", info.getStatus());
            object.put("supportChannelNums", info.getSupportChannelNums());
            object.put("isSupportAudioOnOff", info.isSupportAudioOnOff());
            object.put("isSupportDefence", info.isSupportDefence());
            object.put("isSupportDefencePlan", info.isSupportDefencePlan());
            object.put("isSupportMirrorCenter", info.isSupportMirrorCenter());
            object.put("isSupportPTZ", info.isSupportPTZ());
            object.put("isSupportTalk", info.isSupportTalk());
            object.put("isSupportUpgrade", info.isSupportUpgrade());
            object.put("isSupportZoom", info.isSupportZoom());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject parseEZProbeDeviceInfo(final EZProbeDeviceInfo info) {
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("status", info.getStatus());
            object.put("availableChannelCount", info.getAvailableChannelCount());
            object.put("defaultPicPath", info.getDefaultPicPath());
            object.put("displayName", info.getDisplayName());
            // The full serial is stored under the key "getFullSerial", separate from "subSerial".
            object.put("getFullSerial", info.getFullSerial());
            object.put("relatedDeviceCount", info.getRelatedDeviceCount());
            object.put("releaseVersion", info.getReleaseVersion());
            object.put("subSerial", info.getSubSerial());
            object.put("supportWifi", info.getSupportWifi());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject parseEZUserInfo(final EZUserInfo info) {
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("username", info.getUsername());
            object.put("nickname", info.getNickname());
            object.put("avatarUrl", info.getAvatarUrl());
            object.put("areaDomain", info.getAreaDomain());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject parseEZStorageStatus(final EZStorageStatus info) {
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            // Describes one storage unit by its index, name, format progress and status.
            object.put("index", info.getIndex());
            object.put("name", info.getName());
            object.put("formatRate", info.getFormatRate());
            object.put("status", info.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject parseEZDeviceRecordFile(final EZDeviceRecordFile info) {
        if (info == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("cameraType", info.getCameraType());
            // Start and stop times are sent as epoch milliseconds; a null time throws a
            // NullPointerException, which the JSONException handler does not catch.
            object.put("startTime", info.getStartTime().getTimeInMillis());
            object.put("stopTime", info.getStopTime().getTimeInMillis());
            object.put("type", info.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
