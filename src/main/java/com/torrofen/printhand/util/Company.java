package com.torrofen.printhand.util;

/**
 * The partner editions, named by the campaign id that CampaignUtils resolves. Every check is an exact
 * match on that id, so all are false when it is empty.
 */
public class Company {

	public static final String DENOVIX = "denovix";
	public static final String SINTEL = "sintel";
	public static final String ASELSAN = "aselsan";
	public static final String AVIR = "avir";
	public static final String WINCHANNEL = "winchannel";
	public static final String USST = "usst";
	public static final String ALIPAY = "alipay";
	public static final String SONOSITE = "sonosite";
	public static final String GOOD = "good";
	public static final String BARNES_NOBLE = "barnesnoble";

	/**
	 * This is whatever id CampaignUtils resolves; the checks below compare it exactly, case
	 * included.
	 */
	public static String getCompany() {
		return CampaignUtils.getCampaignId();
	}

	private static boolean is(String company) {
		// The constant is the receiver, so a null campaign id gives false rather than an
		// exception.
		return company.equals(getCompany());
	}

	public static boolean isDenovix() {
		return is(DENOVIX);
	}

	public static boolean isSintel() {
		return is(SINTEL);
	}

	public static boolean isAselsan() {
		return is(ASELSAN);
	}

	public static boolean isAvir() {
		return is(AVIR);
	}

	public static boolean isWinchannel() {
		return is(WINCHANNEL);
	}

	public static boolean isUsst() {
		return is(USST);
	}

	public static boolean isAlipay() {
		return is(ALIPAY);
	}

	public static boolean isSonosite() {
		return is(SONOSITE);
	}

	public static boolean isGood() {
		return is(GOOD);
	}

	public static boolean isBarnesNoble() {
		return is(BARNES_NOBLE);
	}
}
