/*
 * onMessage converts each pushed CPushMessage with PushMessage.fromCPushMessage and forwards the
 * result to the shared MessageBridge instance on the calling thread, keeping no state of its own.
 */
package com.jalvodor.AliPush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

/// <summary>类名: AliMessageReceiver.java<para/>
/// 作用:  ali 推送消息接收, 转给 MessageBridge</summary>
public class AliMessageReceiver extends MessageReceiver {

	@Override
	protected void onMessage(Context context, CPushMessage cPushMessage) {
		MessageBridge.getInstance().receiveMessage(PushMessage.fromCPushMessage(cPushMessage));
	}
}
