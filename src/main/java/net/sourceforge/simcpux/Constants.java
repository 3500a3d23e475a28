package net.sourceforge.simcpux;

/**
 * The app's own static state shared between the pay screens and the WeChat pay result
 * (WXPayEntryActivity), and the tab to open next on the home screen.
 */
public class Constants {

	/** Order id of the payment in progress ("" once handled). */
	public static String orderId;

	/** What is being paid: "bill" (pay at a shop) or "recharge". */
	public static String operation;

	/** Shop id of the bill being paid. */
	public static String enterpriseId;

	/** Home tab to go to next: "dh", "hsh", "me". */
	public static String gotoHere;
}
