package com.qualeto.android.model.helper;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks the account fields before they are sent. Each validate call records the field's error,
 * if any, so a chain of calls keeps its errors in field order.
 */
public class ValidatorHelper {

    /**
     * Returns the error message for a value, or null when the value is valid.
     */
    public interface Validator {
        String check(String value);
    }

    public static final Validator EMAIL_VALIDATOR = new Validator() {
        @Override
        public String check(String value) {
            if (isBlank(value)) {
                return "请输入邮箱";
            }
            return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches() ? null : "邮箱格式不正确";
        }
    };

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 16;

    public static final Validator PASSWORD_VALIDATOR = new Validator() {
        @Override
        public String check(String value) {
            if (value == null || value.length() == 0) {
                return "请输入密码";
            }
            return value.length() < PASSWORD_MIN_LENGTH || value.length() > PASSWORD_MAX_LENGTH
                    ? "密码长度须为" + PASSWORD_MIN_LENGTH + "-" + PASSWORD_MAX_LENGTH + "个字符" : null;
        }
    };

    private static final int SCREEN_NAME_MIN_LENGTH = 2;
    private static final int SCREEN_NAME_MAX_LENGTH = 20;
    private static final Pattern SCREEN_NAME_CHARS = Pattern.compile("[\\u4e00-\\u9fa5A-Za-z0-9_-]+");

    public static final Validator SCREEN_NAME_VALIDATOR = new Validator() {
        @Override
        public String check(String value) {
            if (isBlank(value)) {
                return "请输入昵称";
            }
            if (!SCREEN_NAME_CHARS.matcher(value).matches()) {
                return "昵称只能包含中文、字母、数字、下划线和减号";
            }
            return value.length() < SCREEN_NAME_MIN_LENGTH || value.length() > SCREEN_NAME_MAX_LENGTH
                    ? "昵称长度须为" + SCREEN_NAME_MIN_LENGTH + "-" + SCREEN_NAME_MAX_LENGTH + "个字符" : null;
        }
    };

    private final List<String> errors = new ArrayList<String>();

    public ValidatorHelper validate(Validator validator, String value) {
        String error = validator.check(value);
        if (error != null) {
            errors.add(error);
        }
        return this;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    /**
     * The error of the first invalid field in call order, or null when all were valid.
     */
    public String getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
