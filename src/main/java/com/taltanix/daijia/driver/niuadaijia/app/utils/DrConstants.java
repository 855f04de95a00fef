/*
 * Shared constants: broadcast action names, message codes used with handlers, dialog options,
 * reminder types and key strings. The numeric codes are only unique within their own group and
 * repeat across groups; for example, LIST, LOGINRESULT, PROGRESS, OMDOWN and COMCALL are all 1.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

public class DrConstants {
	
	//全局变量
	public static final  int LIST = 1;
	public static final  int MAP = 0;
	private static final String company = "sws";
	/**
	 * Plain concatenation with no separator added between the two parts.
	 */
	public static final  String downloadDir = DrConstants.company+ "driver/";
	public static final  int EMDBVER = 3;
	public static final  String ITEM = "dr_item";
	public static final  String WX_APP_ID = "";
	//BroadcastReceiver Action
	public static final  String LOCATION = "com.taltanix.locationmsg";
	public static final  String FOREGLOCATION = "com.taltanix.locationmsg.foreg";
	public static final  String EXIT = "com.taltanix.action.exit";
	public static final  String MAIN = "com.taltanix.action.mainorders";
	public static final  String PHONE = "com.taltanix.phonereceiver";
	public static final  String WORK = "com.taltanix.workframe";
	
	public static final  String APPKEYS = "YOUR_APP_KEY";
	public static final  String SECUREKEYS = "YOUR_SECURE_KEY";
	public static final  String NAVKEYS = "YOUR_NAV_KEY";
		
	//handler 
	public static final  int REQUESTERROR = 0;
	public static final  int LOGINRESULT = 1;
	public static final  int VERSIONSULT = 2;
	public static final  int COUNTDIS = 3;
	public static final  int SETIMAGES = 4;
	public static final  int SETCHARGE = 5;
	public static final  int BASEONLOAD = 20;
	public static final  int ONLOAD = 19;
	/**
	 * NVCHARGE and NVUNCHARGE form a 0/1 pair that reuses the values of REQUESTERROR and
	 * LOGINRESULT.
	 */
	public static final  int NVCHARGE = 0;
	public static final  int NVUNCHARGE = 1;
	public static final  int CHANGESTATE = 6;
	public static final  int ARRIVELLOC = 8;
	public static final  int SETSTATISTICS = 9;
	public static final  int FRASHOWLOAD = 11;
	public static final  int SETCACUCOST = 12;
	public static final  int NAVIHAND = 13;
	public static final  int SETTLE = 14;
	public static final  int WORKCARMAP = 26;
	public static final  int WORKCARLST = 27;
	public static final  int REQUESTCARS = 28;
	public static final  int WORKCARNUM = 29;
	public static final  int WORKCARJUDGE = 30;
	public static final  int STARTADD = 31;
	public static final  int REQUESTCAR = 24;
	public static final  int FINDDRIVER = 32;
	
	//toast handler
	public static final  int TOAST = 0;
	public static final  int PROGRESS = 1;
	public static final  int VIEWTOAST = 21;
	public static final  int STATISTICSES = 10;
	public static final  int REQUESTTOAST = 25;
	
	//dialog or dismiss handler
	public static final  int DISMISS = 22;
	public static final  int NEWGETDATA = 23;
	
	//other
	public static final  String STA = "statistics";
	public static final  String OFFMAP_DOWN_UPDATE = "com.taltanix.action.offmap.down.update";
	/**
	 * OMDOWN and OMLST form a 1/0 pair, like LIST and MAP above.
	 */
	public static final  int OMDOWN = 1;
	public static final  int OMLST = 0;
	
	//call driver dialog option
    public static final  int COMDIAL = 0;
    public static final  int COMCALL = 1;
    
    //switch
    public static final  int SPLASHORDER = 15;
    public static final  int NEWWORKRE = 7;
    
    //remind notify
    public static final  int NOTIFY = 18; 
    public static final  int NEWORDERS = 16;
    public static final  int CANCELORDERS = 17;
}
