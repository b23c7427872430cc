/*
 * Holds a push notification's title, message text, type and optional JSON payload, and turns them
 * into a JSONObject for delivery to JavaScript. It is built either from an Android Bundle or from
 * the push SDK's CPushMessage. Both builders first take the title and content directly. An
 * embedded JSON string can then override them and supply the type and payload.
 */
package com.jalvodor.AliPush;

import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/// <summary>类名: PushMessage.java<para/>
/// 作用:  用于传递的消息对象。</summary>
public class PushMessage {
	private String title;
	private String message;
	private String type;
	private JSONObject payload;
	public JSONObject getPayload() {
		return payload;
	}

	public void setPayload(JSONObject payload) {
		this.payload = payload;
	}

	public static PushMessage fromBundle(Bundle info){
		PushMessage result = new PushMessage();
		result.setTitle(info.getString("title"));
		result.setMessage(info.getString("content"));

		// The payload bytes are decoded with the platform default charset and parsed as JSON. Its
		// title and content, when present, replace the Bundle values.
		byte[] data=info.getByteArray("payload");
		if (data != null) {
			String str = new String(data);
			try {
				JSONObject jdata = new JSONObject(str);
				if (jdata.has("title")) {
					result.setTitle(jdata.getString("title"));
				}
				if (jdata.has("content")) {
					result.setMessage(jdata.getString("content"));
				}
				// getString throws when "type" is absent, so the payload lookup is skipped. The
				// empty catch keeps whatever title and content were already set, and leaves type
				// and payload null.
				result.setType(jdata.getString("type"));

				if (jdata.has("payload")) {
					result.setPayload(jdata.getJSONObject("payload"));
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	public static PushMessage fromCPushMessage(CPushMessage cPushMessage){
		PushMessage result = new PushMessage();
		result.setTitle(cPushMessage.getTitle());
		result.setMessage(cPushMessage.getContent());

		// The trace info is parsed the same way as the Bundle payload. If it cannot be parsed, the
		// exception is swallowed and the title and content taken from the message stay.
		String str=cPushMessage.getTraceInfo();

		try {
			JSONObject jdata = new JSONObject(str);
			if (jdata.has("title")) {
				result.setTitle(jdata.getString("title"));
			}
			if (jdata.has("content")) {
				result.setMessage(jdata.getString("content"));
			}
			result.setType(jdata.getString("type"));

			if (jdata.has("payload")) {
				result.setPayload(jdata.getJSONObject("payload"));
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * JSONObject.put removes a key when its value is null, so unset fields are simply absent from
	 * the result rather than present as null.
	 */
	public  JSONObject parseJSON(){
		JSONObject  result=new JSONObject();
		try {
			result.put("title", getTitle());
			result.put("message", getMessage());
			result.put("type", getType());
			result.put("payload", getPayload());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  result;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	

}
