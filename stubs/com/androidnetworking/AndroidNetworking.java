// Stand-in for Fast Android Networking, which no registry here serves: only the members this project calls.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static void cancelAll() {
        ANRequest.cancelAll();
    }
}
