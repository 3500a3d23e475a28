/*
 * Part of the backend stand-in (see HusaBackend): an answer other than success. The codes are the
 * app's utils/ErrorCode codes; the backend answers HTTP 200 with {"code":code,"msg":message}.
 */
package com.dralaria.husa.backend;

final class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    static final String FAIL = "000001";          // 失败
    static final String SYSTEM = "000002";        // 系统错误
    static final String PARAM_MISSING = "000006"; // 参数为空/缺少参数
    static final String PARAM_FORMAT = "000007";  // 参数格式错误
    static final String TOKEN_CHECK = "002003";   // token校验失败

    final String code;

    ApiException(String code, String msg) {
        super(msg);
        this.code = code;
    }
}
