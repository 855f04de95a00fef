/*
 * Base activity for order screens. onCreate reads orderID from the launching intent and loads the
 * matching OrderInfo; if none exists it shows a toast and finishes, and it sets the application's
 * order-executing flag to match. It also registers a receiver for ACTION_ORDER_CANCEL broadcasts,
 * which onDestroy unregisters. A broadcast carrying this screen's order ID shows a notice whose OK
 * button clears the flag and closes the screen.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;

/**
 * 订单执行状态父类基础,用于处理订单相关事件的Activity基础类,如订单的收回或者消单等操作
 *
 */
public class OrderBaseActivity  extends BaseActivity{

    public static final String ACTION_ORDER_CANCEL="com.taltanix.daijia.driver.niuadaijia.app.view.ACTION_ORDER_CANCEL";

    /**
     * Values of the broadcast's type extra; any other value, including REVOKE_ORDER or a missing
     * extra, gets the revoked message.
     */
    public static final int CANCEL_ORDER=0;
    public static final int REVOKE_ORDER=1;
    public static final int COMPLETE_ORDER=2;

    /**
     * A subclass field with the same name hides this one rather than replacing it, so this
     * receiver is still registered and unregistered here.
     */
    protected OrderBroadcastReceiver receiver;
    protected long orderID;
    protected OrderInfo orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver=new OrderBroadcastReceiver();

        IntentFilter intentFilter=new IntentFilter(ACTION_ORDER_CANCEL);
        registerReceiver(receiver, intentFilter);

        // A missing extra yields 0, which is then looked up like any other ID.
        orderID=getIntent().getLongExtra("orderID", 0);
        orderInfo=OrderInfo.findByID(orderID);
        if (orderInfo==null) {
            ToastUtil.showMessage(this, "订单不存在");
            mApp.setOrderExecute(false);
            finish();
        } else {
            mApp.setOrderExecute(true);
        }
    }
    @Override
    protected void onDestroy() {

        unregisterReceiver(receiver);
        super.onDestroy();
    }
    /*
     * 订单消除或者收回等广播接受
     */
    class OrderBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type gives -1 and a missing orderID gives 0, so a broadcast without an ID
            // matches only a screen whose orderID is 0.
            int actionType=intent.getIntExtra("type", -1);
            Long id=intent.getLongExtra("orderID", 0);
            if (orderID==id) {
                String message="当前订单已经被回收";
                if (actionType==CANCEL_ORDER) {
                    message="当前订单已经被消除";
                    // Cancel and complete clear the executing flag immediately; a revoke clears it
                    // only when OK is pressed.
                    mApp.setOrderExecute(false);
                }
                if (actionType==COMPLETE_ORDER) {
                    message="当前订单已完工";
                    mApp.setOrderExecute(false);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderBaseActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mApp.setOrderExecute(false);
                        finish();
                    }
                });
                AlertDialog dialog=builder.create();
                dialog.show();
            }
        }

    }
}
