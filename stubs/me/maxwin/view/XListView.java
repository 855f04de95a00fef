// Replacement for the XListView widget: a ListView with a pull-to-refresh header row and a load-more footer, built in code.
package me.maxwin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float PULL_RESISTANCE = 1.8f;
    private LinearLayout headerBox;
    private TextView headerText;
    private TextView headerTime;
    private TextView footerText;
    private IXListViewListener listener;
    private boolean pullLoad;
    private boolean refreshing;
    private boolean loading;
    private int threshold;
    private int pulled;
    private float lastY = -1;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerText = label(context, "下拉刷新");
        headerTime = label(context, "");
        headerTime.setVisibility(View.GONE);
        // The header holds only two text rows, while the maxwin XListView header also shows an
        // arrow image and a progress bar.
        headerBox = new LinearLayout(context);
        headerBox.setOrientation(LinearLayout.VERTICAL);
        headerBox.setGravity(Gravity.CENTER);
        headerBox.addView(headerText);
        headerBox.addView(headerTime);
        LinearLayout header = new LinearLayout(context);
        header.addView(headerBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        footerText = label(context, "查看更多");
        footerText.setVisibility(View.GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load-more starts only from a click on the footer, while the maxwin XListView
                // also starts it when the list is pulled up past the footer.
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    private TextView label(Context context, String text) {
        TextView view = new TextView(context);
        int pad = threshold / 6;
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setText(text);
        return view;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        loading = false;
        footerText.setText("查看更多");
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setRefreshTime(String time) {
        headerTime.setText("最后更新: " + time);
        headerTime.setVisibility(View.VISIBLE);
    }

    public void refresh() {
        startRefresh();
    }

    public void stopRefresh() {
        refreshing = false;
        pulled = 0;
        headerText.setText("下拉刷新");
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText("查看更多");
    }

    private void startRefresh() {
        refreshing = true;
        pulled = 0;
        headerText.setText("正在刷新...");
        setHeaderHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setSelection(0);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoad || loading) {
            return;
        }
        loading = true;
        footerText.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerBox.getLayoutParams();
        params.height = height;
        headerBox.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY < 0 ? 0 : ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (!refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
                    pulled = Math.max(0, pulled + (int) (dy / PULL_RESISTANCE));
                    headerText.setText(pulled > threshold ? "松开刷新数据" : "下拉刷新");
                    setHeaderHeight(pulled);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pulled > 0) {
                    boolean release = pulled > threshold && ev.getActionMasked() == MotionEvent.ACTION_UP;
                    pulled = 0;
                    if (release) {
                        startRefresh();
                    } else {
                        // The header drops to zero height at once, while the maxwin XListView
                        // scrolls it back with a Scroller animation.
                        setHeaderHeight(0);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
