package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.support.v4.app.Fragment;

/**
 * 离线地图两个页签(城市列表、已下载)的共同父类，由EmOffMap按页签替换
 */
public abstract class GenOffFrag extends Fragment {
}
