/*
 * Holds one shared stack of registered activities so screens can be finished by exact class or all
 * at once; only the two finish methods ever remove entries.
 */
package com.taltanix.daijia.driver.niuadaijia.app.adapter;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * Activity栈管理: 用于按类关闭界面和退出时关闭全部界面
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 关闭并移除该类的所有Activity
	 */
	public void finishActivity(Class<?> cls) {
		// The iterator's own remove avoids a ConcurrentModificationException; only exact class
		// matches are finished, not subclasses.
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			Activity activity = it.next();
			if (activity.getClass().equals(cls)) {
				activity.finish();
				it.remove();
			}
		}
	}

	public void finishAllActivity() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		activityStack.clear();
	}
}
