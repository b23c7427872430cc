/*
 * Wraps one Cordova callback so push messages can be sent to JavaScript again and again. Equality
 * is by callback id, which lets duplicate registrations be detected.
 */
package com.jalvodor.AliPush;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/// <summary>类名: Bridge.java<para/>
/// 作用:  ali 推送监听类</summary>
 class Bridge{

	 private CallbackContext callCore;
	 public  Bridge(CallbackContext callCore){
		 this.callCore=callCore;
	 }
	 
	 public void receiveMessage(PushMessage message){
		 PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,message.parseJSON());
		 // Keeping the callback open lets the same JavaScript callback receive every later
		 // message, not just the first.
		 pluginResult.setKeepCallback(true);
		 this.callCore.sendPluginResult(pluginResult);
	 }
	 
	 /**
	  * Two bridges match only when both have a non-null callback id and the ids are equal. A
	  * CallbackContext matches by its own id. A bridge with no callback or no id never equals
	  * anything.
	  */
	 @Override
	public boolean equals(Object o) {
		boolean  isEqual=false;
		if(o instanceof Bridge){
			Bridge _o=(Bridge)o;
			if(callCore==null||callCore.getCallbackId()==null)
				isEqual=false;
			else if(_o.callCore==null||_o.callCore.getCallbackId()==null)
				isEqual=false;
			else
				isEqual=callCore.getCallbackId().equals(_o.callCore.getCallbackId());
		}else if(o instanceof CallbackContext){
			CallbackContext _o=(CallbackContext)o;
			if(callCore==null||callCore.getCallbackId()==null)
				isEqual=false;
			else 
				isEqual=callCore.getCallbackId().equals(_o.getCallbackId());
		}
		
		return isEqual;
	}
}
