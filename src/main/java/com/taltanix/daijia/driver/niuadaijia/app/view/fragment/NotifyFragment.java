/*
 * Shows a paged list of notices for the driver in a pull-to-refresh XListView. onAttach creates
 * the list, adapter and HTTP executor and starts loading page 0; onCreateView then binds the list
 * view to that adapter. loadDataFromNetwork posts the driver id, page, limit and token fields, and
 * its callback either replaces the list (page 0) or appends to it, then refreshes the adapter on
 * the UI thread. onRefresh resets to page 0, onLoadMore advances currentPage, and pageFailed steps
 * it back after a failed load. Tapping a row opens that notice in the web browser activity.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.NoticeInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.PageResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.NoticeParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WebBrowserActivity;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

public class NotifyFragment extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Page number sent to the server; page 0 is the first page and is the one a refresh asks for.
     */
    private int currentPage = 0;
    /**
     * Rows per page sent with every request.
     */
    private int limit = 10;
    /**
     * Taken from the last successful response; onLoadMore will not advance currentPage past it.
     */
    private int totalPage = 0;
    private DriverApp mApp;

    private XListView listView;
    private DriverLstAdapter adapter;
    /**
     * Replaced on page 0 and appended to on later pages. The adapter reads this field on every
     * call, so it sees a swapped reference.
     */
    private List<NoticeInfo> noticeList;

    private HttpAsyncExecutor asyncExecutor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        noticeList = new LinkedList<NoticeInfo>();
        adapter = new DriverLstAdapter(activity);
        mApp = (DriverApp) DriverApp.getContext();
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(getActivity());
        asyncExecutor = HttpAsyncExecutor.newInstance(client);
        // The first load starts here, before onCreateView has created listView.
        loadDataFromNetwork();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_fragment, null);
        listView = (XListView) view.findViewById(R.id.notify_list);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Lets a pull at the bottom of the list trigger onLoadMore.
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(this);
        ((MainActivity) getActivity()).setNotifyNum(true, 0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    private void loadDataFromNetwork() {

        long driverId = mApp.getDriverId();
        NoticeParams params = new NoticeParams(driverId, currentPage, limit);
        // The page of this request, which its callback uses when the answer arrives.
        final int page = currentPage;
        Request request = new Request(App.me().getApiV1("queryNotice"));
        request.setMethod(HttpMethod.Post);
        // The form body is built field by field. params supplies only the token, appKey and
        // timestamp values.
        List<NameValuePair> list = new LinkedList<>();
        list.add(new NameValuePair("driverID", String.valueOf(driverId)));
        list.add(new NameValuePair("page", String.valueOf(currentPage)));
        list.add(new NameValuePair("limit", String.valueOf(limit)));
        list.add(new NameValuePair("token", params.getToken()));
        list.add(new NameValuePair("appKey", params.appKey));
        list.add(new NameValuePair("timestamp", params.timestamp));
        request.setHttpBody(new UrlEncodedFormBody(list));
        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult result, Response response) {
                // Both indicators are stopped because the callback cannot tell whether a refresh
                // or a load-more started it.
                listView.stopLoadMore();
                listView.stopRefresh();
                if (result.code == 0) {
                    PageResult pageResult = result.getData(PageResult.class);
                    List<NoticeInfo> notices = pageResult.getDatas(NoticeInfo.class);
                    totalPage = pageResult.totalPages;
                    // Page 0 replaces the whole list, so a refresh drops any pages appended
                    // earlier.
                    if (page == 0) {
                        noticeList = notices;
                    } else {
                        noticeList.addAll(notices);
                    }
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The adapter is refreshed on the UI thread, and not at all once the
                        // fragment has no activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    pageFailed(page);
                }
            }

            @Override
            protected void onFailure(HttpException e, Response response) {
                listView.stopLoadMore();
                listView.stopRefresh();
                pageFailed(page);
                HttpExcept httpExcept = new HttpExcept(getActivity());
                httpExcept.handleException(e);
            }
        });
    }

    @Override
    public void onRefresh() {
        currentPage = 0;
        loadDataFromNetwork();
    }

    @Override
    public void onLoadMore() {
        // With currentPage 2 and totalPage 3, the page becomes 3. At 3 of 3 it stays 3, and page 3
        // is requested again.
        if (currentPage < totalPage) {
            currentPage++;
        }
        loadDataFromNetwork();
    }

    /**
     * Steps back from a page whose request failed, so the next load-more asks for it again.
     */
    private void pageFailed(int page) {
        // If page 3 fails while currentPage is still 3, it drops to 2. If a refresh has since
        // reset currentPage to 0, nothing changes. A failed page 0 is never stepped back.
        if (page > 0 && currentPage == page) {
            currentPage--;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position 0 is the list header
        if (position == 0) {
            return;
        }
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        // Rows map to index position - 1. With 10 notices, positions 1 to 10 open indexes 0 to 9,
        // and position 11 (past the list) is ignored.
        if (position <= noticeList.size()) {
            intent.putExtra("title", "通知");
            intent.putExtra("url", App.me().getApiV1("viewNotice/" + noticeList.get(position - 1).id));
            getActivity().startActivity(intent);
        }
    }


    /**
     * Adapts noticeList to notice_item rows, reading the outer fragment's list field on every
     * call.
     */
    class DriverLstAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DriverLstAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return noticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return noticeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeInfo info = noticeList.get(position);
            ViewHolder holder;
            // A new row is inflated only when none is recycled; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.notice_item, null);
                holder.time = (TextView) convertView.findViewById(R.id.notify_time);
                holder.from = (TextView) convertView.findViewById(R.id.notify_from);
                holder.msg = (TextView) convertView.findViewById(R.id.notify_msg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The created time is formatted as month-day hour:minute, for example "03-15 14:30".
            holder.time.setText(TimeUtil.getTime("MM-dd HH:mm", info.created));

            holder.from.setText(info.publisher);

            holder.msg.setText(info.title);

            return convertView;
        }
    }

    static class ViewHolder {
        TextView time;
        TextView from;
        TextView msg;
    }

}
