// Stand-in for Fast Android Networking's request and builder: only the members this project calls.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient ourClient = new OkHttpClient();
    private static final Set<ANRequest> ourLive = ConcurrentHashMap.newKeySet();

    private final String myUrl;
    private final Executor myExecutor;
    private Call myCall;
    private boolean myCancelled;

    ANRequest(String url, Executor executor) {
        myUrl = url;
        myExecutor = executor;
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        ourLive.add(this);
        // A null executor throws NullPointerException here, while the library falls back to its
        // own executor.
        myExecutor.execute(() -> run(listener));
    }

    public static void cancelAll() {
        for (ANRequest r : ourLive) {
            synchronized (r) {
                r.myCancelled = true;
                if (r.myCall != null) {
                    r.myCall.cancel();
                }
            }
        }
    }

    private void run(BitmapRequestListener listener) {
        Bitmap bitmap = null;
        int code = 0;
        try {
            Call call = ourClient.newCall(new Request.Builder().url(myUrl).build());
            synchronized (this) {
                if (myCancelled) {
                    throw new IOException("cancelled");
                }
                myCall = call;
            }
            try (Response r = call.execute()) {
                if (r.isSuccessful()) {
                    byte[] b = r.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                } else {
                    code = r.code();
                }
            }
        } catch (Exception e) {
            // no response: code 0
        }
        ourLive.remove(this);
        Bitmap result = bitmap;
        int c = code;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result != null) {
                listener.onResponse(result);
            } else {
                listener.onError(new ANError(c));
            }
        });
    }

    public static class GetRequestBuilder {
        private final String myUrl;
        private Executor myExecutor;

        public GetRequestBuilder(String url) {
            myUrl = url;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            myExecutor = executor;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(myUrl, myExecutor);
        }
    }
}
