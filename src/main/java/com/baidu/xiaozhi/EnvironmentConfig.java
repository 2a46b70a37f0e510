/*
 * Chooses the API base address from a one-character asset file and overwrites the shared base URL
 * before any requests are built.
 */
package com.baidu.xiaozhi;

import android.content.Context;

import java.io.InputStream;

/**
 * 环境配置读取
 */
public class EnvironmentConfig {
    
    /**
     * 读取环境信息
     * @return 环境编号，读取失败时为0
     */
    public static int readEnvironment(Context mContext) {
        int environment = 0;
        try {
            InputStream is = mContext.getAssets().open("environment");
            // Only the first byte is read and '0' is subtracted, so a file starting with '2'
            // yields 2, and an empty file gives -1 - 48 = -49.
            environment = is.read() - '0';
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            environment = 0;
        }
        return environment;
    }
    
    /**
     * 根据环境配置选择接口主机
     * @param mContext
     */
    public static void selectServer(Context mContext) {
        int env = readEnvironment(mContext);
        switch (env) {
        case 0: {
            ApiUrls.baseUrl = "http://app.wap.qa-site.example/mobileapi/";
            break;
        }
        case 1: {
            ApiUrls.baseUrl = "http://test1.qa-site.example:8888/mobileapi/";
            break;
        }
        case 2: {
            ApiUrls.baseUrl = "http://test2.qa-site.example:8888/mobileapi/";
            break;
        }
        // Any other number, such as -49, keeps the base address that was already set.
        default:
            break;
        }
    }

}
