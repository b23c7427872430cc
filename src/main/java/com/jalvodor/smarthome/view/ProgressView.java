/*
 * A LinearLayout inflates a title, a size text and a progress bar from its layout, and progress()
 * updates all three from byte-style counts. A title is applied only when it is non-empty. A
 * positive total shows the bar and the counts divided by 1000, and any other total hides both.
 */
package com.jalvodor.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvodor.yosmart.R;

public class ProgressView extends LinearLayout {

    //加载页面标题 上传中 XXXX
    private TextView titleView;

    // 加载进度文本
    private TextView sizeView;

    // 加载进度条
    private ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);

        // Inflating with this as the root attaches the layout's children to this view. Both
        // constructors look up the same three views.
        View view = View.inflate(context, R.layout.view_progress, this);

        this.titleView = (TextView) view.findViewById(R.id.progress_view_title);
        this.sizeView = (TextView) view.findViewById(R.id.progress_view_size);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_view_progress);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = View.inflate(context, R.layout.view_progress, this);

        this.titleView = (TextView) view.findViewById(R.id.progress_view_title);
        this.sizeView = (TextView) view.findViewById(R.id.progress_view_size);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_view_progress);
    }

    public void progress(int nowSize, int totalSize, String title) {
        // 加载页面标题 上传中 XXXX
        if (title != null && !title.equals("")) {
            // A null or empty title leaves the previous title text and visibility unchanged.
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (totalSize > 0) {
            // Integer division by 1000, so 2,500,000 of 10,000,000 displays as "2500/10000".
            sizeView.setText(nowSize / 1000 + "/" + totalSize / 1000);
            // max first, otherwise the progress is clamped to the old max
            progressBar.setMax(totalSize);
            // The bar keeps the raw values, so its fill is nowSize/totalSize, 25% in the example
            // above.
            progressBar.setProgress(nowSize);
            sizeView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // A total of zero or less hides the bar and the count text, and the title is left as
            // it is.
            progressBar.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
        }


    }
}
