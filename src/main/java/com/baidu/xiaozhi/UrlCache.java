/*
 * Holds two static version strings globally; both are null until assigned.
 */
package com.baidu.xiaozhi;

/**
 * 保存公共属性
 */
public class UrlCache {
	
	public static String appVersion;
	public static String terminalVersion;
}
