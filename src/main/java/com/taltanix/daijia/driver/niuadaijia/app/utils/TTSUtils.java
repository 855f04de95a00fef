/*
 * Keeps one shared system TextToSpeech engine. init creates it and sets Chinese once the engine
 * reports success, play queues text only after that, and destory stops and releases it.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音播报(系统TextToSpeech，中文)
 */
public class TTSUtils {

	private static TextToSpeech tts;
	/**
	 * Set only in the init callback and cleared by init and destory, so play drops text until the
	 * engine is ready.
	 */
	private static boolean ready;

	public static void init(Context context) {
		ready = false;
		tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS && tts != null) {
					tts.setLanguage(Locale.CHINA);
					ready = true;
				}
			}
		});
	}

	/**
	 * 排队播报; 引擎未就绪或已销毁时忽略
	 */
	@SuppressWarnings("deprecation")
	public static void play(String text) {
		if (tts != null && ready) {
			tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	}

	public static void destory() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		ready = false;
	}
}
