/*
 * Holds one mutable static identifier that push, coupon and board setup read.
 */
package kr.co.sysavan.herostrike;

public class Constants {

	public static String CMSID = "sysavan.co.kr_herostrike_android_googlemarket";

}
