// Stand-in for the Alibaba push service's delivery: a message arrives as the broadcast the SDK's
// MessageReceiver handles, sent to this app's package.
package standin;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;

public class PushDelivery {

    public static void deliver(Context ctx, String title, String content, String json) {
        Intent intent = new Intent(MessageReceiver.ACTION_MESSAGE);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(MessageReceiver.EXTRA_TITLE, title);
        intent.putExtra(MessageReceiver.EXTRA_CONTENT, content);
        intent.putExtra(MessageReceiver.EXTRA_TRACE_INFO, json);
        ctx.sendBroadcast(intent);
    }
}
