/*
 * Maps an Android Wi-Fi scan result to a one-byte authentication mode code. It also exposes native
 * calls that start and stop a smart Wi-Fi connection session from an SSID, a password and that
 * mode. The static block loads the native library when the class is initialised, which happens on
 * the first call to any static method here.
 */
package com.velrevia;

import android.net.wifi.ScanResult;
import android.util.Log;

/// <summary>类名: HiSmartWifiSet.java<para/>
/// 作用: Wi-Fi 模式配置的接口</summary>
public class HiSmartWifiSet {
	
	/**
	 * Mode codes for the byAuthMode argument run from 0 to 14, one for each combination of WEP,
	 * WPA/WPA2, PSK/EAP and TKIP/AES that the class names.
	 */
	public final static byte AuthModeOpen                =0;
	public final static byte AuthModeWEPOPEN             =1;
	public final static byte AuthModeWEPSHARE            =2;
	public final static byte AuthModeWPAEAP              =3;
	public final static byte AuthModeWPA2EAP             =4;
	public final static byte AuthModeWPA1EAPWPA2EAP      =5;
	public final static byte AuthModeWPAPSKAES           =6;
	public final static byte AuthModeWPAPSKTKIP          =7;
	public final static byte AuthModeWPAPSKTKIPAES       =8;
	public final static byte AuthModeWPA2PSKAES          =9;
	public final static byte AuthModeWPA2PSKTKIP         =10;
	public final static byte AuthModeWPA2PSKTKIPAES      =11;
	public final static byte AuthModeWPA1PSKWPA2PSKAES    =12;
	public final static byte AuthModeWPA1PSKWPA2PSKTKIP   =13;
	public final static byte AuthModeWPA1PSKWPA2PSKTKIPAES=14;
	
	 /**
	  * Both methods are implemented in the native HiSmartWifiSet library, and their int results
	  * come straight from it.
	  */
	 public  native static  int HiStartSmartConnection(String  szSSID ,String  szPassWord,byte  byAuthMode);
	 public  native static  int HiStopSmartConnection();
	 static{
		  Log.d("tag", "install  libHiSmartWifiSet.so");
	      // loadLibrary throws UnsatisfiedLinkError when no matching library is packaged for the
	      // device, which fails class initialisation.
	      System.loadLibrary("HiSmartWifiSet");
	}
	 
	 /**
	  * Checks run from most specific to least: mixed WPA/WPA2 PSK, then WPA2 PSK, then WPA PSK,
	  * then EAP. A capability string that matches several markers therefore gets the fullest mode.
	  * Example: "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" has WPA-PSK, WPA2-PSK and CCMP but no TKIP, so it
	  * gives AuthModeWPA1PSKWPA2PSKAES (12).
	  */
	 public static byte genModeByScanResult(ScanResult AccessPoint){
		 boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
		 boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
		 boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
		 boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
		 boolean Tkip = AccessPoint.capabilities.contains("TKIP");
		 boolean AES = AccessPoint.capabilities.contains("CCMP");
		 boolean WEP = AccessPoint.capabilities.contains("WEP");
		 // Any WEP network maps to WEP open; the shared-key code 2 is never returned.
		 if(WEP){
			 return HiSmartWifiSet.AuthModeWEPOPEN;
		 }else if (WpaPsk && Wpa2Psk && AES && Tkip) {
			 return HiSmartWifiSet.AuthModeWPA1PSKWPA2PSKTKIPAES;
		 }else if (WpaPsk && Wpa2Psk && Tkip) {
			 return HiSmartWifiSet.AuthModeWPA1PSKWPA2PSKTKIP;
		 }else if (WpaPsk && Wpa2Psk && AES) {
			 return HiSmartWifiSet.AuthModeWPA1PSKWPA2PSKAES;
		 }else if (Wpa2Psk && AES && Tkip) {
			 return HiSmartWifiSet.AuthModeWPA2PSKTKIPAES;
		 } else if (Wpa2Psk && Tkip) {
			 return HiSmartWifiSet.AuthModeWPA2PSKTKIP;
		 } else if (Wpa2Psk && AES) {
			 return HiSmartWifiSet.AuthModeWPA2PSKAES;
		 } else if (WpaPsk && AES && Tkip) {
			 return HiSmartWifiSet.AuthModeWPAPSKTKIPAES;
		 } else if (WpaPsk && Tkip) {
			 return HiSmartWifiSet.AuthModeWPAPSKTKIP;
		 } else if (WpaPsk && AES) {
			 return HiSmartWifiSet.AuthModeWPAPSKAES;
		 } else if (Wpa && Wpa2) {
			 return HiSmartWifiSet.AuthModeWPA1EAPWPA2EAP;
		 }else if(Wpa2){
			 return HiSmartWifiSet.AuthModeWPA2EAP;
		 }else if(Wpa){
			 return HiSmartWifiSet.AuthModeWPAEAP;
		 }else{
			 return HiSmartWifiSet.AuthModeOpen;
		 }
	 }
}
