/*
 * Wraps one Volley string request per call. makeRequest stores the params, for GET appends them as
 * a query string, builds a UniversalStringRequest with this object as both success and error
 * listener, and adds it to a fresh RequestQueue that stops itself once the request finishes.
 * Responses and errors go to the JsonListener with the id given at construction, so one listener
 * can tell several requests apart. closeAllRequest cancels whatever is left in the instance's
 * latest queue.
 */
package rent.localcars.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UniversalHttpRequest implements Response.Listener<String>, Response.ErrorListener {
    private Context mContext;
    private JsonListener mJsonListener; // json-слушатель
    private int mUnReqID; // идентификатор запроса (возвратится)
    UniversalStringRequest mStringRequest; // запрос

    public interface JsonListener {
        void onGetJsonResponse(String response, int id);
        void onGetResponseError(VolleyError error, int id);
    }

    /**
     * Params from the last makeRequest call; getParams reads them back when Volley builds a
     * request body.
     */
    private Map<String, String> mParams;
    private RequestQueue mRequestQueue;

    private Map<String, String> getRequestParams() {
        return mParams;
    }

    private void setRequestParams(Map<String, String> params) {
        mParams = params;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.mRequestQueue = requestQueue;
    }

    /**
     * unreqId is sent to the listener with every response and error from this instance.
     */
    public UniversalHttpRequest(JsonListener jsonListener, int unreqId, Context context) {
        mJsonListener = jsonListener;
        mUnReqID = unreqId;
        mContext = context;
    }

    @Override
    public void onResponse(String response) {
        Log.d("UNI:onResponse", response);
        // The raw body is passed on as a string; any parsing is left to the listener.
        mJsonListener.onGetJsonResponse(response, mUnReqID);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mJsonListener.onGetResponseError(error, mUnReqID);
    }

    /**
     * общий стринг-запрос
     */
    public class UniversalStringRequest extends StringRequest
    {
        /**
         * With a 60000 ms timeout, 5 retries and Volley's default backoff multiplier of 1, each
         * retry doubles the timeout: 60 s, 120 s, 240 s, 480 s, 960 s, 1920 s, so six attempts can
         * take about 63 minutes in all.
         */
        UniversalStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener)
        {
            super(method, url, listener, errorListener);
            // таймаут и число переотправок
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        protected Map<String, String> getParams()
                throws AuthFailureError
        {
            // Volley form-encodes this map as the body for POST, and a null map gives an empty
            // body; for GET the entries are already in the URL.
            return getRequestParams();
        }

        public static final int MAX_RETRIES = 5; // число допустимых переотправок

        public static final int TIMEOUT_MS = 60000; // таймаут

    }

    /**
     * выполнение запроса
     * @param url адрес
     * @param method метод (GET, POST)
     * @param params параметры (для GET и POST)
     */
    public void makeRequest(String url, int method, Map<String, String> params) {
        setRequestParams(params);

        // The query string is added only for GET with at least one entry; for example {a=1, b=x y}
        // gives url?a=1&b=x+y, with pairs in the map's iteration order.
        if (method == Request.Method.GET && params != null && params.size() > 0) {
            try {
                url = url + "?" + encodeMapToUrl(params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        UniversalStringRequest stringRequest = new UniversalStringRequest(method, url, this,
                this);
        // Each call makes a new queue and drops the old reference, so closeAllRequest reaches only
        // the queue from the last call. The queue holds this one request and stops its threads
        // once that request is finished (answered, failed or cancelled).
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        setRequestQueue(requestQueue);
        getRequestQueue().add(stringRequest);

    }

    /**
     * для GET преобразование мэпа в строку
     * @param params параметры запроса
     * @return параметры в формате "param1=value1&param2=value2"
     * @throws UnsupportedEncodingException
     */
    private static String encodeMapToUrl(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder bodyBuilder =  new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries with a null key or value are skipped, so they leave no empty pair or stray
            // '&'.
            if (param.getKey() != null && param.getValue() != null) {
                // The separator goes before every pair except the first.
                if (bodyBuilder.length() > 0) bodyBuilder.append('&');
                bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                bodyBuilder.append('=');
                bodyBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return bodyBuilder.toString();
    }

    /**
     * отмена всех запросов
     * @param uniRequest запрос, очередь которого отменяется
     */
    public static void closeAllRequest(UniversalHttpRequest uniRequest) {
        // Accepts null for the request or its queue; Volley delivers neither a response nor an
        // error for a cancelled request, so the JsonListener hears nothing for it.
        if (uniRequest != null && uniRequest.getRequestQueue() != null) {
            uniRequest.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
