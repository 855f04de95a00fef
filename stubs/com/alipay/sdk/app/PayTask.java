// Stand-in for the Alipay SDK's PayTask: every payment answers unpaid unless a test sets the next result.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String nextResultForTest;
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public static synchronized void setNextResultForTest(String result) {
        nextResultForTest = result;
    }

    private static synchronized String takeNextResultForTest() {
        String result = nextResultForTest;
        nextResultForTest = null;
        return result;
    }

    /**
     * Unlike the SDK, no payment page opens; the order string is only checked for blankness.
     */
    public String pay(String orderInfo) {
        String forced = takeNextResultForTest();
        if (forced != null) {
            return forced;
        }
        if (activity == null || orderInfo == null || orderInfo.trim().isEmpty()) {
            return "resultStatus={4001};memo={订单参数错误};result={}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
