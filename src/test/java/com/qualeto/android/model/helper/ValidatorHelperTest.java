/*
 * Checks ValidatorHelper's chained field rules. firstError runs the screen-name, email and
 * password validators in that order on one helper and returns its first error message, or null
 * when every field passes. Each case below breaks one rule of one field, with the other fields
 * valid.
 */
package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorHelperTest {

    /**
     * A fresh helper for each call, so no error from an earlier case carries over into this
     * result.
     */
    private static String firstError(String screenName, String email, String password) {
        ValidatorHelper helper = new ValidatorHelper();
        helper.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName)
                .validate(ValidatorHelper.EMAIL_VALIDATOR, email)
                .validate(ValidatorHelper.PASSWORD_VALIDATOR, password);
        return helper.getFirstError();
    }

    @Test
    public void eachFieldHasItsRulesAndTheFirstFailingFieldIsReported() {
        assertNull(firstError("林小夕_2", "lin@example.com", "lin12345"));
        assertFalse(new ValidatorHelper().validate(ValidatorHelper.EMAIL_VALIDATOR, "a@b.cn").hasError());

        // All three fields fail here, yet the screen-name message is expected: the earliest
        // failing validate call wins. A lone space counts as a missing name, not as a bad
        // character.
        assertEquals("请输入昵称", firstError(" ", "bad", ""));
        assertEquals("昵称只能包含中文、字母、数字、下划线和减号", firstError("lin xi", "lin@example.com", "lin12345"));
        // One character and then 21 letters fall just outside the 2-20 range on either side.
        assertEquals("昵称长度须为2-20个字符", firstError("林", "lin@example.com", "lin12345"));
        assertEquals("昵称长度须为2-20个字符", firstError("abcdefghijklmnopqrstu", "lin@example.com", "lin12345"));

        assertEquals("请输入邮箱", firstError("林小夕", "", "lin12345"));
        assertEquals("邮箱格式不正确", firstError("林小夕", "lin@example", "lin12345"));

        assertEquals("请输入密码", firstError("林小夕", "lin@example.com", ""));
        // Five and then 17 digits fall just outside the 6-16 range on either side.
        assertEquals("密码长度须为6-16个字符", firstError("林小夕", "lin@example.com", "12345"));
        assertEquals("密码长度须为6-16个字符", firstError("林小夕", "lin@example.com", "12345678901234567"));
    }
}
