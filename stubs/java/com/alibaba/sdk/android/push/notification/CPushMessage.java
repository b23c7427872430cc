// Stand-in for the Alibaba cloud push SDK's CPushMessage: one pushed message (title, content and the
// JSON text that travels with it as trace info).
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {

    private final String title;
    private final String content;
    private final String traceInfo;

    public CPushMessage(String title, String content, String traceInfo) {
        this.title = title;
        this.content = content;
        this.traceInfo = traceInfo;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTraceInfo() {
        return traceInfo;
    }
}
