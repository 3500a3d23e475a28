package com.dralaria.husa.utils;

import android.text.TextUtils;

/**
 * 支付宝同步返回的结果: 原串形如 resultStatus={9000};memo={...};result={...},
 * 取出 resultStatus 和 result 的花括号里的内容.
 */
public class PayResult {

    private String resultStatus;

    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            if (resultParam.startsWith("resultStatus=")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result=")) {
                result = getValue(resultParam, "result");
            }
        }
    }

    private static String getValue(String content, String key) {
        String prefix = key + "={";
        int end = content.lastIndexOf("}");
        return end < prefix.length() ? "" : content.substring(prefix.length(), end);
    }

    /** 9000 成功, 8000 处理中, 其他为失败 **/
    public String getResultStatus() {
        return resultStatus;
    }

    /** 支付宝返回的订单信息 (key="value"&...) **/
    public String getResult() {
        return result;
    }
}
