package com.renvivex.swstclient.transport;

import java.util.regex.Pattern;

/**
 * Format rules for the account, phone and password fields of the sign-in screens.
 */
public final class RegexUtils {

    /** Mainland mobile number: 11 digits, starting 13..19. */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    /** Area code 0xx or 0xxx, optional dash, 7 or 8 digits. */
    private static final Pattern LANDLINE = Pattern.compile("0\\d{2,3}-?\\d{7,8}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    /** Student codes are the school's numeric ids, shorter than a phone number. */
    private static final Pattern STUDENT_CODE = Pattern.compile("\\d{4,10}");
    /** User names start with a letter; letters, digits and underscores follow. */
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{3,19}");
    /** 6 to 16 printable ASCII characters without spaces. */
    private static final Pattern PASSWORD = Pattern.compile("[\\x21-\\x7e]{6,16}");

    private RegexUtils() {
    }

    public static boolean isPhoneNumber(String text) {
        return matches(MOBILE, text);
    }

    public static boolean isLandline(String text) {
        return matches(LANDLINE, text);
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    public static boolean isStudentCode(String text) {
        return matches(STUDENT_CODE, text);
    }

    /**
     * An account is named by a user name or by its e-mail address.
     */
    public static boolean isAccountId(String text) {
        return matches(USER_NAME, text) || isEmail(text);
    }

    public static boolean isValidPassword(String text) {
        return matches(PASSWORD, text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }
}
