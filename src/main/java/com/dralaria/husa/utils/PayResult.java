package com.dralaria.husa.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay's answer to PayTask.pay: "resultStatus={9000};memo={...};result={...}". resultStatus is
 * "9000" when paid, "8000" while it is being confirmed, anything else when not paid; result is the
 * order's key=value pairs joined by '&' (empty when not paid).
 */
public class PayResult {

    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)");

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher m = FIELD.matcher(rawResult);
        while (m.find()) {
            if ("resultStatus".equals(m.group(1))) {
                resultStatus = m.group(2);
            } else if ("result".equals(m.group(1))) {
                result = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
