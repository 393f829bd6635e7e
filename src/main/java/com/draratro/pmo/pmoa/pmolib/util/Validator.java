package com.draratro.pmo.pmoa.pmolib.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {
    private static final int PMO_NAME_PART_MAX_LENGTH = 30;
    private static final int MAIL_ADDRESS_MAX_LENGTH  = 255;
    /**
     * Any of these characters anywhere in the name part rejects it.
     */
    private static final String PMO_NAME_PART_INVALID_CHARS    = "#<>,\"@$*%&^!";
    private static final Pattern MAIL_ADDRESS_PATTERN = Pattern
                        .compile(
                                "^[-a-z0-9!#$%&\\'*+\\/=?^_`{|}~]+(\\.[-a-z0-9!#$%&\\'*+\\/=?^_`{|}~]+)*@([a-z0-9]([-a-z0-9]{0,61}[a-z0-9])?\\.)+[a-z0-9]([-a-z0-9]{0,61}[a-z0-9])$",
                                Pattern.CASE_INSENSITIVE);

    private Validator() {
    }

    /**
     * Validate User's Name Part of PlayMemoriesOnline mail address
     *
     * @return true if this address is available as name part of PlayMemoriesOnline mail address. false otherwise.
     */
    public static boolean validateUserNamePart(String namePart) {

        // Null, empty and over-30-char names are rejected; exactly 30 passes.
        if (TextUtils.isEmpty(namePart) || namePart.length() > PMO_NAME_PART_MAX_LENGTH) {
                return false;
        }

        for (int i = 0; i < PMO_NAME_PART_INVALID_CHARS.length(); i++) {
            if (namePart.indexOf(PMO_NAME_PART_INVALID_CHARS.charAt(i)) >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validate Mail address
     *
     * @return true if this address is valid. false otherwise.
     */
    public static boolean validateMailAddress(String mailAddress) {

        // mailAddress must be non-null. The 255-char limit is checked before the regex runs.
        if (mailAddress.length() > MAIL_ADDRESS_MAX_LENGTH) {
            return false;
        }

        Matcher m = MAIL_ADDRESS_PATTERN.matcher(mailAddress);

        return m.matches();
    }
}
