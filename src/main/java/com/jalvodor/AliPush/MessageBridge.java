/*
 * A lazily created singleton that sends each push message to every registered JavaScript listener
 * and delivers the push device id to a single client callback. The id may arrive before or after
 * that callback is set. setClientId sends it at once if the callback exists. Otherwise
 * setClientCaller replays the stored non-empty id when the callback is first set.
 */
package com.jalvodor.AliPush;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

/// <summary>类名: MessageBridge.java<para/>
/// 作用:  ali 消息转接</summary>
public  class MessageBridge {
	
	private static MessageBridge   ins  ;
	public List<Bridge>  listeners=new ArrayList<Bridge>();
	private String  clientId ;
	public Bridge getClientCaller() {
		return clientCaller;
	}
	public void setClientCaller(CallbackContext caller) {
		// Only the first caller is kept; later calls are ignored, even with a different callback.
		if(clientCaller==null){
			clientCaller = new Bridge(caller);
			if(clientId!=null&&!"".equals(clientId)){
				PushMessage pushMessage=new PushMessage();
				pushMessage.setMessage(clientId);
				clientCaller.receiveMessage(pushMessage);
			}
		}
			
	}
	private  Bridge  clientCaller;
	
	private MessageBridge(){
		
	}
	public  static  MessageBridge getInstance(){
		if(ins==null)
			ins=new MessageBridge();
		return ins;
	}

	public void addListener(CallbackContext callCore){
		// contains() relies on Bridge.equals comparing callback ids, so registering the same
		// callback twice adds only one listener.
		if(!listeners.contains(new Bridge(callCore)))
			listeners.add(new Bridge(callCore));
	}
	
	
	public void setClientId(String clientId) {
		this.clientId=clientId;
		if(clientCaller!=null){
			PushMessage pushMessage=new PushMessage();
			pushMessage.setMessage(clientId);
			clientCaller.receiveMessage(pushMessage);
		}
	}
	/**
	 * Each listener receives the same message object, in registration order.
	 */
	synchronized  public void receiveMessage(PushMessage message){
		for (Bridge brideg:listeners) {
			brideg.receiveMessage(message);
		}
	}
}
