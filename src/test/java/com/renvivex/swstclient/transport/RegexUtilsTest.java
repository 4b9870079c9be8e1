package com.renvivex.swstclient.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegexUtilsTest {

    @Test
    public void phoneNumberIsElevenDigitsStartingThirteenToNineteen() {
        assertTrue(RegexUtils.isPhoneNumber("13812345678"));
        assertFalse(RegexUtils.isPhoneNumber("12812345678"));
        assertFalse(RegexUtils.isPhoneNumber("1381234567"));
        assertFalse(RegexUtils.isPhoneNumber(null));
        assertTrue(RegexUtils.isLandline("010-12345678"));
        assertFalse(RegexUtils.isLandline("13812345678"));
    }

    @Test
    public void accountIsUserNameOrEmailAndStudentCodeIsShortDigits() {
        assertTrue(RegexUtils.isAccountId("teacher_01"));
        assertTrue(RegexUtils.isAccountId("li.ming@school.edu"));
        assertFalse(RegexUtils.isAccountId("1teacher"));
        assertTrue(RegexUtils.isStudentCode("20190101"));
        assertFalse(RegexUtils.isStudentCode("13812345678"));
        assertFalse(RegexUtils.isEmail("li.ming@school"));
    }

    @Test
    public void passwordIsSixToSixteenVisibleCharacters() {
        assertTrue(RegexUtils.isValidPassword("abc12!"));
        assertFalse(RegexUtils.isValidPassword("abc12"));
        assertFalse(RegexUtils.isValidPassword("abcdefgh123456789"));
        assertFalse(RegexUtils.isValidPassword("abc 123"));
        assertTrue(RegexUtils.isBlank("   "));
        assertFalse(RegexUtils.isBlank(" a "));
    }
}
