/*
 * Holds globally shared, mutable endpoint strings; the API base address is reassigned at runtime
 * by the environment selection.
 */
package com.baidu.xiaozhi;

public class ApiUrls {
    
    public static String baseUrl = "http://wap.qa-site.example/mobileapi/";
    public static String isNeedValveUrl = "http://wap.qa-site.example/ajax/isNeedValve";
    public static String vcodeUrl = "http://wap.qa-site.example/ajax/getVcode";
    public static String valveUrl = "http://wap.qa-site.example/valve?captcha_cmd_no=2&captcha_vcode_str=";

}
