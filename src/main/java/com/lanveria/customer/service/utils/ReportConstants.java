/*
 * Holds report type codes as mutable statics: inform 1, comment 2, complain 0.
 */
package com.lanveria.customer.service.utils;

public class ReportConstants {
	public static int informCode = 1;
	
	public static int commentCode = 2;
	/**
	 * 默认为0
	 */
	public static int complainCode = 0;
	
	static {
		// 内容开始前的标志，未被使用
		String[] flagList = {"举报内容:","内容:"};
	}
}
