/*
 * Static true-or-false checks for mail addresses and user name parts; the mail check compiles its
 * regular expression once and reuses it, and the list check runs it on each entry.
 */
package com.draratro.pmo.pmoa.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

	/**
	 * Compiled on the first mail check and shared by later calls.
	 */
	private static Pattern mailAddressPattern = null;

	/**
	 * RFC共通(メールアドレス全体の文字数)チェック: 255文字まで
	 */
	public static boolean validateMailAddress(final String mailAddress) {
		if (mailAddress.length() > 255) {
			return false;
		}

		// RFC2822,RFC1034,RFC1123に基づく形式チェック(大文字小文字は区別しない)
		// ローカル部: 英数字と記号 !#$%&'*+/=?^_`{|}~- で構成し、ドットで区切ってもよい
		// ドメイン部: 英数字とハイフンのラベル(63文字以内、先頭と末尾は英数字)をドットで連結する
		final String validMailAddressRegex = "^[-a-z0-9!#$%&\\'*+\\/=?^_`{|}~]+(\\.[-a-z0-9!#$%&\\'*+\\/=?^_`{|}~]+)*" + // ローカル部
											"@([a-z0-9]([-a-z0-9]{0,61}[a-z0-9])?\\.)+[a-z0-9]([-a-z0-9]{0,61}[a-z0-9])$"; // ドメイン部

		if (mailAddressPattern == null) {
			mailAddressPattern = Pattern.compile(validMailAddressRegex, Pattern.CASE_INSENSITIVE);
		}

		Matcher match = mailAddressPattern.matcher(mailAddress);

		return match.matches();

	}

	/**
	 * Stops at the first invalid address; an empty array yields true.
	 */
	public static boolean validateMailAddressList(final String[] mailAddresses) {

		for (String mailAddress : mailAddresses) {
			boolean ok = validateMailAddress(mailAddress);
			if (!ok) {
				return false;
			}
		}

		return true;

	}

	public static boolean validateUserNamePart(final String namePart) {
		if (namePart == null || namePart.isEmpty()) {
			return false;
		}

		if(namePart.length() > 30){
			return false;
		}

		// Any digit or listed symbol rejects the part, so "Ann" passes but "Ann2" fails.
		final String invalidStr = "0123456789#<>,\"@$*%&^!";

		for (int i = 0; i < invalidStr.length(); i++) {
			if (namePart.indexOf(invalidStr.charAt(i)) >= 0) {
				return false;
			}
		}

		return true;
	}
}
