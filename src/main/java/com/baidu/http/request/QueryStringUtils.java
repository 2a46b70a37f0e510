package com.baidu.http.request;

import java.util.HashMap;

/**
 * Builds "key=value&..." from a map; Request.buildQueryString uses it for its own params.
 */
public class QueryStringUtils {

    public static String build(HashMap params)
    {
        StringBuilder result = new StringBuilder();
        for (Object key : params.keySet())
        {
            if (result.length() > 0)
            {
                result.append('&');
            }
            result.append(key).append('=').append(params.get(key));
        }
        return result.toString();
    }

}
