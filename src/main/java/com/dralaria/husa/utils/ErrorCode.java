package com.dralaria.husa.utils;

public enum ErrorCode {

	/**
	 * 公用错误码.
	 */
	C_000000("000000", "成功"),

	/**
	 * 公用错误码.
	 */
	C_000001("000001", "失败"),

	/**
	 * 公用错误码.
	 */
	C_000002("000002", "系统错误"),

	/**
	 * 公用错误码.
	 */
	C_000003("000003", "网络错误"),

	/**
	 * 公用错误码.
	 */
	C_000004("000004", "数据库错误"),

	/**
	 * 公用错误码.
	 */
	C_000005("000005", "数据库错误"),

	/**
	 * 公用错误码.
	 */
	C_000006("000006", "参数为空/缺少参数"),

	/**
	 * 公用错误码.
	 */
	C_000007("000007", "参数格式错误"),

	/**
	 * 公用错误码.
	 */
	C_000008("000008", "参数长度不符合要求"),

	/**
	 * 公用错误码.
	 */
	C_000009("000009", "版本太旧，请升级最新版"),

	/**
	 * 公用错误码.
	 */
	C_000010("000010", "当前版本已经停用，请升级最新版"),

	/**
	 * 用户错误码.
	 */
	C_001001("001001", "手机号已经存在"),

	/**
	 * 用户错误码.
	 */
	C_001002("001002", "昵称已经存在"),

	/**
	 * 用户错误码.
	 */
	C_001003("001003", "手机号不存在"),

	/**
	 * 用户错误码.
	 */
	C_001004("001004", "昵称不存在"),

	/**
	 * 用户错误码.
	 */
	C_001005("001005", "登陆账号不存在"),

	/**
	 * 用户错误码.
	 */
	C_001006("001006", "登陆账号被停用"),

	/**
	 * 用户错误码.
	 */
	C_001007("001007", "登陆账号被系统删除"),

	/**
	 * 用户错误码.
	 */
	C_001008("001008", "密码错误"),

	/**
	 * token错误码.
	 */
	C_002001("002001", "token非法篡改"),

	/**
	 * token错误码.
	 */
	C_002002("002002", "token已经过期"),

	/**
	 * token错误码.
	 */
	C_002003("002003", "token校验失败"), ;

	private String code;

	private String msg;

	private ErrorCode(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return msg;
	}

	public static ErrorCode getByCode(String code) {
		ErrorCode code1 = null;
		try {
			code1 = ErrorCode.valueOf("C_" + code);
		} catch (Exception e) {
		}
		return code1;
	}

}
