/*
 * Shows a driver's finished-order statistics in four tabs: today, yesterday, this month and all
 * time. Each tab has its own cached order list and its own server endpoint. onCreateView picks the
 * starting tab from the fragment argument and calls setMenu, which restyles the tab strip, puts a
 * new adapter over that tab's list, resets paging and calls loadDataFromNetwork. Pull-to-refresh
 * and load-more on the XListView reset or advance currentPage and reload. Each asynchronous reply
 * is checked against the tab it was sent for, then replaces (page 0) or extends that tab's list
 * and updates the order-count and income labels.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.PageStatisResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.QueryFinishOrderParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.NumberUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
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

public class StatisticsFragment extends Fragment implements XListView.IXListViewListener,View.OnClickListener{
    /**
     * Tab indices. onCreateView also uses them to index its array of tab view ids, so 0 to 3 must
     * stay in the order first, second, third, fourth.
     */
    public static final int ORDERSTATIS_TODAY = 0;
    public static final int ORDERSTATIS_YESTERDAY = 1;
    public static final int ORDERSTATIS_THISMONTH = 2;
    public static final int ORDERSTATIS_ALL = 3;
    private TextView first,second,third,fourth;
    private TextView titleA,titleB;
    /**
     * Zero-based page sent as "page". It is reset to 0 on a tab switch or refresh, raised by
     * load-more and lowered again by pageFailed.
     */
    private int currentPage = 0;
    /**
     * Page size sent to the server as "limit".
     */
    private int limit = 10;
    /**
     * The tab currently shown. Each success callback compares it with the tab its request was
     * built for.
     */
    private int statisType = ORDERSTATIS_TODAY;
    private TextView income,taskNum;
    private DriverApp mApp;
    private long driverId;
    private XListView listView;
    /**
     * Adapter over the shown tab's list. setMenu replaces it on every tab switch, and the
     * callbacks hand it the list they update.
     */
    private StatistcsAdapter adapter;
    private HttpAsyncExecutor asyncExecutor;

    /**
     * Per-tab caches, created in onAttach rather than onCreateView, so they survive a recreated
     * view. Switching to a tab shows its cached rows at once while page 0 reloads.
     */
    private List<OrderInfo> firstOrders;
    private List<OrderInfo> secondOrders;
    private List<OrderInfo> threeOrders;
    private List<OrderInfo> fourOrders;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The executor is built at attach time so it exists before onCreateView triggers the first
        // load.
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(getActivity());
        asyncExecutor = HttpAsyncExecutor.newInstance(client);
        mApp=(DriverApp) DriverApp.getContext();
        // The driver id is read once here; every request from this fragment sends this value.
        driverId=mApp.getDriverId();
        firstOrders= new LinkedList<>();
        secondOrders= new LinkedList<>();
        threeOrders= new LinkedList<>();
        fourOrders= new LinkedList<>();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The "statistics" argument is the tab index (ORDERSTATIS_*), mapped here to that tab's view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statistics_frame, null);
        // Starts paging at the first page. setMenu, called below, resets it again.
        currentPage=0;
        adapter= new StatistcsAdapter(firstOrders);
        listView = (XListView) view.findViewById(R.id.statistics_list);
        listView.setAdapter(adapter);
        // Turns on the load-more footer, which is what makes onLoadMore fire.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        first=(TextView) view.findViewById(R.id.statistics_menu_first);
        second= (TextView) view.findViewById(R.id.statistics_menu_second);
        third= (TextView) view.findViewById(R.id.statistics_menu_third);
        fourth= (TextView) view.findViewById(R.id.statistics_menu_fourth);
        titleA= (TextView) view.findViewById(R.id.statistics_total_num_);
        titleB= (TextView) view.findViewById(R.id.statistics_total_gold_);
        taskNum=(TextView) view.findViewById(R.id.statistics_total_num);
        income=(TextView) view.findViewById(R.id.statistics_total_gold);
        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);
        fourth.setOnClickListener(this);

        // A bundle without the key yields 0 and opens the today tab. An index outside 0 to 3
        // throws ArrayIndexOutOfBoundsException. getArguments() must not return null.
        setMenu(new int[]{R.id.statistics_menu_first, R.id.statistics_menu_second, R.id.statistics_menu_third,
                R.id.statistics_menu_fourth}[getArguments().getInt("statistics")]);
        return view;
    }

    /**
     * Switches to the tab with the given view id. Each case puts a fresh adapter over that tab's
     * cached list and gives the chosen tab its drawable (left, centre or right shape) and blue
     * text. It clears the other three backgrounds to transparent (0) with white text, then sets
     * the period labels and statisType. An id outside the four changes nothing shown but still
     * reloads the previous tab.
     */
    public void  setMenu(int id){
        // Page 0 makes the coming reply replace the tab's cached list instead of appending to it.
        currentPage=0;
        switch (id) {
            case R.id.statistics_menu_first:
                adapter= new StatistcsAdapter(firstOrders);
                listView.setAdapter(adapter);
                first.setBackgroundResource(R.drawable.statistics_tab_l_btn);
                second.setBackgroundColor(0);
                third.setBackgroundColor(0);
                fourth.setBackgroundColor(0);
                first.setTextColor(getActivity().getResources().getColor(R.color.work_tx_blue));
                second.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                third.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                fourth.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                titleA.setText("今日总单量：");
                titleB.setText("今日总收入：");
                statisType = ORDERSTATIS_TODAY;
                break;
            case R.id.statistics_menu_second:
                adapter= new StatistcsAdapter(secondOrders);
                listView.setAdapter(adapter);
                first.setBackgroundColor(0);
                second.setBackgroundResource(R.drawable.statistics_tab_c_btn);
                third.setBackgroundColor(0);
                fourth.setBackgroundColor(0);
                first.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                second.setTextColor(getActivity().getResources().getColor(R.color.work_tx_blue));
                third.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                fourth.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                titleA.setText("昨日总单量：");
                titleB.setText("昨日总收入：");
                statisType = ORDERSTATIS_YESTERDAY;
                break;
            case R.id.statistics_menu_third:
                adapter= new StatistcsAdapter(threeOrders);
                listView.setAdapter(adapter);
                first.setBackgroundColor(0);
                second.setBackgroundColor(0);
                third.setBackgroundResource(R.drawable.statistics_tab_c_btn);
                fourth.setBackgroundColor(0);
                first.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                second.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                third.setTextColor(getActivity().getResources().getColor(R.color.work_tx_blue));
                fourth.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                titleA.setText("本月总单量：");
                titleB.setText("本月总收入");
                statisType = ORDERSTATIS_THISMONTH;
                break;
            case R.id.statistics_menu_fourth:
                adapter= new StatistcsAdapter(fourOrders);
                listView.setAdapter(adapter);
                first.setBackgroundColor(0);
                second.setBackgroundColor(0);
                third.setBackgroundColor(0);
                fourth.setBackgroundResource(R.drawable.statistics_tab_r_btn);
                first.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                second.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                third.setTextColor(getActivity().getResources().getColor(R.color.work_tx_white));
                fourth.setTextColor(getActivity().getResources().getColor(R.color.work_tx_blue));
                titleA.setText("所有总单量：");
                titleB.setText("所有总收入：");
                statisType = ORDERSTATIS_ALL;
                break;
        }
            // Runs for every call, so choosing the tab already shown also reloads its first page.
            loadDataFromNetwork();
    }
    /**
     * Posts a form-encoded request to one of four endpoints, chosen by statisType. All four send
     * the same fields: driverID, page, limit, and token, appKey and timestamp taken from a
     * QueryFinishOrderParams. The branches differ only in endpoint name and in the list their
     * callback fills, so a change to one branch has to be copied to the other three.
     */
    private void loadDataFromNetwork() {
        // Used here only for its token, appKey and timestamp; driverID, page and limit are added
        // from the fields directly.
        QueryFinishOrderParams param = new QueryFinishOrderParams(driverId, currentPage, limit);
        // The page and tab of this request, which its callback checks when the answer arrives.
        final int page = currentPage;
        final int type = statisType;
        // There is no default branch; a statisType outside the four constants sends nothing.
        switch (statisType) {
            case ORDERSTATIS_TODAY:
                Request request1 = new Request(App.me().getApiV1("dataForToday"));
                request1.setMethod(HttpMethod.Post);
                List<NameValuePair> list1 = new LinkedList<>();
                list1.add(new NameValuePair("driverID", String.valueOf(driverId)));
                list1.add(new NameValuePair("page", String.valueOf(currentPage)));
                list1.add(new NameValuePair("limit", String.valueOf(limit)));
                list1.add(new NameValuePair("token", param.getToken()));
                list1.add(new NameValuePair("appKey", param.appKey));
                list1.add(new NameValuePair("timestamp", param.timestamp));

                request1.setHttpBody(new UrlEncodedFormBody(list1));

                // The callback runs later; it uses the page the request was sent for.
                asyncExecutor.execute(request1, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onFailure(HttpException e, Response response) {
                        // Stops both the refresh header and the load-more footer, because the
                        // request may have come from either gesture.
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        // pageFailed moves currentPage back only if it still equals this page, so
                        // a late failure for an older page leaves the counter alone.
                        pageFailed(page);
                        // HttpExcept reports the exception, using the activity as its context.
                        new HttpExcept(getActivity()).handleException(e);
                    }
                    @Override
                    protected void onSuccess(ApiResult data, Response r) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        // An answer for a tab that is no longer shown is dropped.
                        if (statisType != type) {
                            return;
                        }
                        // A code of 0 marks success; any other code takes the else branch.
                        if(data.code==0){
                            PageStatisResult result = data.getData(PageStatisResult.class);
                            List<OrderInfo> orders = result.getDatas(OrderInfo.class);
                            // Example: page 0 returns 10 orders, so the cached list becomes those
                            // 10. Load-more then sends page 1, and its 10 orders are appended,
                            // giving 20 rows.
                            if(page==0){
                                firstOrders = orders;
                            }else {
                                firstOrders.addAll(orders);
                            }
                            // Needed because page 0 swaps in a new list object. Without this call
                            // the adapter would keep showing the list it was built with.
                            adapter.setOrders(firstOrders);
                            adapter.notifyDataSetChanged();
                            // Both totals come from the reply, not from counting rows, so they
                            // cover every page and not just the pages loaded. The count gets a
                            // unit suffix, and the income is shown with formatToOne plus a
                            // currency suffix.
                            taskNum.setText(String.valueOf(result.totalTasks)+"单");
                            income.setText(NumberUtils.formatToOne(result.totalIncome)+"元");
                        }else{
                            // A non-zero code shows the server's message. The list and totals
                            // keep their previous contents.
                            pageFailed(page);
                            ToastUtil.showMessage(getActivity(),data.message);
                        }
                    }
                });
                break;
            case ORDERSTATIS_YESTERDAY:
                // Same flow as the today branch, against the yesterday endpoint, filling
                // secondOrders.
                Request request2 = new Request(App.me().getApiV1("dataForYesterday"));
                request2.setMethod(HttpMethod.Post);
                List<NameValuePair> list2 = new LinkedList<>();
                list2.add(new NameValuePair("driverID", String.valueOf(driverId)));
                list2.add(new NameValuePair("page", String.valueOf(currentPage)));
                list2.add(new NameValuePair("limit", String.valueOf(limit)));
                list2.add(new NameValuePair("token", param.getToken()));
                list2.add(new NameValuePair("appKey", param.appKey));
                list2.add(new NameValuePair("timestamp", param.timestamp));

                request2.setHttpBody(new UrlEncodedFormBody(list2));

                asyncExecutor.execute(request2, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onFailure(HttpException e, Response response) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        pageFailed(page);
                        new HttpExcept(getActivity()).handleException(e);
                    }
                    @Override
                    protected void onSuccess(ApiResult data, Response r) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        // An answer for a tab that is no longer shown is dropped.
                        if (statisType != type) {
                            return;
                        }
                        if(data.code==0){
                            PageStatisResult result = data.getData(PageStatisResult.class);
                            List<OrderInfo> orders = result.getDatas(OrderInfo.class);
                            if(page==0){
                                // The first page replaces the yesterday cache; later pages are
                                // appended to it.
                                secondOrders = orders;
                            }else {
                                secondOrders.addAll(orders);
                            }
                            adapter.setOrders(secondOrders);
                            adapter.notifyDataSetChanged();
                            taskNum.setText(String.valueOf(result.totalTasks)+"单");
                            income.setText(NumberUtils.formatToOne(result.totalIncome)+"元");
                        }else{
                            pageFailed(page);
                            ToastUtil.showMessage(getActivity(),data.message);
                        }
                    }
                });
                break;
            case ORDERSTATIS_THISMONTH:
                // Same flow as the today branch, against the this-month endpoint, filling
                // threeOrders.
                Request request3 = new Request(App.me().getApiV1("dataForThisMonth"));
                request3.setMethod(HttpMethod.Post);
                List<NameValuePair> list3 = new LinkedList<>();
                list3.add(new NameValuePair("driverID", String.valueOf(driverId)));
                list3.add(new NameValuePair("page", String.valueOf(currentPage)));
                list3.add(new NameValuePair("limit", String.valueOf(limit)));
                list3.add(new NameValuePair("token", param.getToken()));
                list3.add(new NameValuePair("appKey", param.appKey));
                list3.add(new NameValuePair("timestamp", param.timestamp));

                request3.setHttpBody(new UrlEncodedFormBody(list3));

                asyncExecutor.execute(request3, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onFailure(HttpException e, Response response) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        pageFailed(page);
                        new HttpExcept(getActivity()).handleException(e);
                    }
                    @Override
                    protected void onSuccess(ApiResult data, Response r) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        // An answer for a tab that is no longer shown is dropped.
                        if (statisType != type) {
                            return;
                        }
                        if(data.code==0){
                            PageStatisResult result = data.getData(PageStatisResult.class);
                            List<OrderInfo> orders = result.getDatas(OrderInfo.class);
                            if(page==0){
                                // The first page replaces the this-month cache; later pages are
                                // appended to it.
                                threeOrders = orders;
                            }else {
                                threeOrders.addAll(orders);
                            }
                            adapter.setOrders(threeOrders);
                            adapter.notifyDataSetChanged();
                            taskNum.setText(String.valueOf(result.totalTasks)+"单");
                            income.setText(NumberUtils.formatToOne(result.totalIncome)+"元");
                        }else{
                            pageFailed(page);
                            ToastUtil.showMessage(getActivity(),data.message);
                        }
                    }
                });
                break;
            case ORDERSTATIS_ALL:
                // Same flow as the today branch, against the all-time endpoint, filling
                // fourOrders.
                Request request4 = new Request(App.me().getApiV1("dataForAll"));
                request4.setMethod(HttpMethod.Post);
                List<NameValuePair> list4 = new LinkedList<>();
                list4.add(new NameValuePair("driverID", String.valueOf(driverId)));
                list4.add(new NameValuePair("page", String.valueOf(currentPage)));
                list4.add(new NameValuePair("limit", String.valueOf(limit)));
                list4.add(new NameValuePair("token", param.getToken()));
                list4.add(new NameValuePair("appKey", param.appKey));
                list4.add(new NameValuePair("timestamp", param.timestamp));

                request4.setHttpBody(new UrlEncodedFormBody(list4));

                asyncExecutor.execute(request4, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onFailure(HttpException e, Response response) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        pageFailed(page);
                        new HttpExcept(getActivity()).handleException(e);
                    }
                    @Override
                    protected void onSuccess(ApiResult data, Response r) {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        // An answer for a tab that is no longer shown is dropped.
                        if (statisType != type) {
                            return;
                        }
                        if(data.code==0){
                            PageStatisResult result = data.getData(PageStatisResult.class);
                            List<OrderInfo> orders = result.getDatas(OrderInfo.class);
                            if(page==0){
                                // The first page replaces the all-time cache; later pages are
                                // appended to it.
                                fourOrders = orders;
                            }else {
                                fourOrders.addAll(orders);
                            }
                            adapter.setOrders(fourOrders);
                            adapter.notifyDataSetChanged();
                            taskNum.setText(String.valueOf(result.totalTasks)+"单");
                            income.setText(NumberUtils.formatToOne(result.totalIncome)+"元");
                        }else{
                            pageFailed(page);
                            ToastUtil.showMessage(getActivity(),data.message);
                        }
                    }
                });
                break;
        }
    }
    /**
     * Keeps a row's five text views, so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView id,gold,phone,time,add;
    }
    /**
     * Reads the list it is given by reference. Rows appended by a callback appear only after
     * notifyDataSetChanged.
     */
    class StatistcsAdapter extends BaseAdapter {
        private List<OrderInfo> orders ;
        public StatistcsAdapter(List<OrderInfo> orders) {
            this.orders = orders;
        }

        /**
         * Lets a callback point the adapter at a replaced list without building a new adapter.
         */
        public void setOrders(List<OrderInfo> orders) {
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id; these ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null convertView means the list has no row to recycle, so one is inflated and its
            // holder saved as the tag. Otherwise the saved holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.statistics_item, null);
                holder.id = (TextView) convertView.findViewById(R.id.work_id);
                holder.gold = (TextView) convertView.findViewById(R.id.work_gold);
                holder.phone = (TextView) convertView.findViewById(R.id.statistics_item_phone);
                holder.time = (TextView) convertView.findViewById(R.id.statistics_item_time);
                holder.add = (TextView) convertView.findViewById(R.id.statistics_item_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderInfo order = orders.get(position);
            holder.id.setText(order.orderNumber);
            // The real charge, formatted by NumberUtils.format, with a currency suffix.
            holder.gold.setText(NumberUtils.format(order.realCash)+"元");
            holder.phone.setText(order.clientPhone);
            // Formats serverTime as month-day hour:minute.
            holder.time.setText(TimeUtil.getTime("MM-dd HH:mm",order.serverTime));
            // A null or empty start place shows a fixed placeholder label instead of a blank.
            if(TextUtils.isEmpty(order.fromPlace)){
                holder.add.setText("未知");
            }else{
                holder.add.setText(order.fromPlace);
            }
            return convertView;
        }
    }
    @Override
    public void onClick(View view) {
        // Only the four tab views are handled; clicks from any other view are ignored.
        switch (view.getId()){
            case R.id.statistics_menu_first:
            case R.id.statistics_menu_second:
            case R.id.statistics_menu_third:
            case R.id.statistics_menu_fourth:
                setMenu(view.getId());
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Refresh always reloads the current tab from page 0, so the reply replaces its cached
        // list.
        currentPage = 0;
        loadDataFromNetwork();
    }
    /**
     * Load-more asks for the next page, which is appended when it arrives. The page number is
     * incremented before the request and rolled back by pageFailed if the request fails.
     */
    @Override
    public void onLoadMore() {
        // Example: at page 2, load-more sends page 3. If that request fails, pageFailed(3) sets
        // the counter back to 2.
        currentPage++;
        loadDataFromNetwork();
    }

    /**
     * Steps back from a page whose request failed, so the next load-more asks for it again.
     */
    private void pageFailed(int page) {
        // Page 0 is never lowered, which keeps the counter from going negative. The equality check
        // skips the rollback once a refresh or tab switch has reset the counter. Example: page 1
        // fails after a refresh set currentPage to 0, so it stays 0.
        if (page > 0 && currentPage == page) {
            currentPage--;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported to Umeng analytics under the same name in onResume and
        // onPause, so each start has a matching end.
        MobclickAgent.onPageStart("MainScreen"); //统计页面，"MainScreen"为页面名称
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }
}
