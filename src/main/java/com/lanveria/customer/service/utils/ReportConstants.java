package com.lanveria.customer.service.utils;

/**
 * These codes are mutable statics, so any caller can reassign them for everyone.
 */
public class ReportConstants {
	public static int firstCode = 1;
	
	public static int secondCode = 2;
	/**
	 * 默认为0
	 */
	public static int defaultCode = 0;
	
	static {
		// 内容开始前的标志，未被使用
		String[] flagList = {"举报内容:","内容:"};
	}
}
