/*
 * Shows a dialog with a date picker above a 24-hour time picker, both seeded from the text already
 * in a target TextView. Confirming writes the chosen minute back into that TextView in the same
 * pattern, so opening the dialog again starts from the last choice.
 */
package com.taltanix.daijia.driver.niuadaijia.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;

import java.util.Calendar;

/**
 * 日期时间选择对话框，确定后把 "yyyy-MM-dd HH:mm" 写入给定的TextView
 */
public class DateTimePicker {

    private static final String PATTERN = "yyyy-MM-dd HH:mm";
    private final Activity activity;

    public DateTimePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 以target中的时间(无法解析时为当前时间)为初值弹出对话框; theme为AlertDialog主题，如3为THEME_HOLO_LIGHT
     */
    @SuppressWarnings("deprecation")
    public AlertDialog dateTimePicKDialog(final TextView target, int theme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        // The pickers are built with the builder's themed context so they match the dialog theme.
        Context context = builder.getContext();
        Calendar calendar = Calendar.getInstance();
        long time = TimeUtil.parseTime(PATTERN, target.getText().toString());
        // parseTime returns 0 for empty or malformed text; in that case the calendar keeps the
        // current time.
        if (time != 0) {
            calendar.setTimeInMillis(time);
        }

        final DatePicker datePicker = new DatePicker(context);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        // Hides the calendar view so the date part stays compact.
        datePicker.setCalendarViewShown(false);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);

        // The title is the target's current text, which is the value being edited.
        return builder.setTitle(target.getText())
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Seconds are set to 0 but milliseconds keep their current value; the
                        // pattern stops at minutes, so this never shows in the text.
                        Calendar c = Calendar.getInstance();
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        target.setText(TimeUtil.getTime(PATTERN, c.getTimeInMillis()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
