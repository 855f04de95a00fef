/*
 * Progress dialog that replaces the default look with a custom layout showing one message.
 * Constructors only store the context and message; onCreate inflates the layout and sets the text
 * when the dialog is first shown. show() builds and displays a dialog in one call, while
 * getLoading() returns an unshown one for the caller to show later.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;

public class LoadingPro extends ProgressDialog {
    private TextView tx;
    private Context context;
    private String msg;

    public LoadingPro(Context context, String msg) {
        super(context);
        this.context = context;
        this.msg = msg;
    }

    /**
     * defStyle is passed to ProgressDialog as its theme resource.
     */
    public LoadingPro(Context context, int defStyle, String msg) {
        super(context, defStyle);
        this.context = context;
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // any container.
        View layout = LayoutInflater.from(context).inflate(R.layout.selfdef_pro_dialog, null);
        setContentView(layout);
        tx = (TextView) layout.findViewById(R.id.loading_tx);
        // The message is applied only here, so changing msg after creation has no effect.
        tx.setText(msg);
    }

    /**
     * Shows the dialog with an empty string, leaving the label blank.
     */
    public static LoadingPro show(Context context) {
        return show(context, "");
    }

    public static LoadingPro show(Context context, String msg) {
        LoadingPro lp = new LoadingPro(context, msg);
        lp.show();
        return lp;
    }

    public static LoadingPro getLoading(Context context) {
        return getLoading(context, "");
    }

    public static LoadingPro getLoading(Context context, String msg) {
        return new LoadingPro(context, msg);
    }
}
