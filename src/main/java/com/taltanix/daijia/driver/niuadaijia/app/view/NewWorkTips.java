/*
 * Pops up a title-less notice for a new order or message. It takes the title, content and an isNew
 * flag from the starting intent, and it asks PlayService to play one of two sounds when the play
 * extra is one or two. Either button closes the popup; the look button first opens MainActivity.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.service.PlayService;

/**
 * 新工单、通知等的提示框
 */
public class NewWorkTips extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_work_tips);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tips_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tips_content)).setText(intent.getStringExtra("content"));
        findViewById(R.id.tips_ok).setOnClickListener(this);
        View look = findViewById(R.id.tips_look);
        look.setOnClickListener(this);
        // The look button shows only when isNew is true; a missing extra counts as false.
        look.setVisibility(intent.getBooleanExtra("isNew", false) ? View.VISIBLE : View.GONE);

        // one: 抢单, two: 新单
        String play = intent.getStringExtra("play");
        // Any other or missing play value starts no sound.
        if ("one".equals(play)) {
            play(R.raw.beep_2);
        } else if ("two".equals(play)) {
            play(R.raw.beep_1);
        }
    }

    private void play(int music) {
        Intent intent = new Intent(this, PlayService.class);
        intent.setAction(PlayService.ACTION_START_PLAY);
        intent.putExtra("music", music);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        // CLEAR_TOP closes any activities above an existing MainActivity in the task.
        if (v.getId() == R.id.tips_look) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
