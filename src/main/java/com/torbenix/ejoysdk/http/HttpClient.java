/*
 * Runs HTTP and HTTPS requests for the SDK through two stacks: HttpURLConnection (request,
 * getHeaders) and OkHttp (requestWithOkHttp, requestHead, downloadWithOkHttp). Each method reads
 * timeouts, redirect policy and headers from a JSON options object and reports through a handler.
 * Certificates registered with addCert go into a static map of trust managers, and
 * createCACertContext turns that map into one cached SSLContext that the constructor and
 * getOkHttpClient apply to HTTPS traffic. The shared OkHttp clients are built lazily and kept in
 * static fields so that stopCallWithTag can cancel tagged calls on them.
 */
package com.torbenix.ejoysdk.http;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.torbenix.ejoysdk.EjoyConst;
import com.torbenix.ejoysdk.EjoyHttp;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.LogUtil;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClient {
    /**
     * Defaults, in milliseconds, used whenever options lack connectionTimeout or
     * dataRetrievalTimeout; followRedirects falls back to the flag below.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 20000; /* 20 seconds */
    public static int DEFAULT_READ_TIMEOUT = 20000; /* 20 seconds */
    public static boolean DEFAULT_FOLLOW_REDIRECT_ENABLED = true;

    /**
     * Shared base clients built lazily by getOkHttpClient; sHttpsClient stays null while no custom
     * CA is registered, so HTTPS traffic then goes through sHttpClient with the platform's default
     * trust.
     */
    private static OkHttpClient sHttpClient;
    private static OkHttpClient sHttpsClient;

    public static final String DEFAULT_USER_AGENT = "EjoySDK-http-client";
    private static final String TAG = "HttpClient";

    private final static String tag = "ejoysdkHttp";
    /**
     * Cached result of createCACertContext; once set it is returned without being rebuilt.
     */
    private static SSLContext sslContext;
    /**
     * Socket factory applied to HTTPS connections in request; it is static and so shared by every
     * instance, and a constructor that runs before any certificate is registered does not assign
     * it.
     */
    private static SSLSocketFactory factory;

    public HttpClient() {
        // 自定义ca证书，先创建ca证书列表
        SSLContext context = createCACertContext();
        if(context == null) {
            return;
        }
        // On API 19 (KitKat) and below the context's factory is wrapped in TLSKitKatSocketFactory;
        // newer releases use it directly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            factory = context.getSocketFactory();
        } else {
            factory = new TLSKitKatSocketFactory(context.getSocketFactory());
        }
    }

    /**
     * Runs one blocking request on the calling thread. The handler gets onStart, then the body is
     * written for POST and PUT, then processResponse and onFinish; any exception goes to onFailure
     * instead, and the connection is disconnected in every case. options must be non-null, and
     * postData must be non-null for POST and PUT.
     */
    public void request(HttpRequestMethod method, String requestUrl, final JSONObject options, final byte[] postData, final HttpResponseHandler handler) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(requestUrl);
            // The cast below relies on openConnection returning an HttpsURLConnection for an https
            // URL.
            boolean https = URLUtil.isHttpsUrl(requestUrl);
            if (https) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection)url.openConnection();
                if (factory != null) {
                    httpsURLConnection.setSSLSocketFactory(factory);
                }
                urlConnection = httpsURLConnection;
            } else {
                urlConnection = (HttpURLConnection)url.openConnection();
            }
            urlConnection.setConnectTimeout(options.optInt("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT));
            urlConnection.setReadTimeout(options.optInt("dataRetrievalTimeout", DEFAULT_READ_TIMEOUT));
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(options.optBoolean("followRedirects", DEFAULT_FOLLOW_REDIRECT_ENABLED));
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setDoInput(true);

            addHeaders(urlConnection, options.optJSONObject("headers"));

            // onStart receives the configured connection before any body is written.
            handler.onStart(urlConnection);
            if (method == HttpRequestMethod.POST || method == HttpRequestMethod.PUT){
                urlConnection.setDoOutput(true);
                // Content-Type comes from the options rather than the headers because addHeaders
                // skips that name; a missing key gives an empty string.
                urlConnection.setRequestProperty("Content-Type", options.optString("Content-Type"));
                urlConnection.setRequestProperty("Content-Length", Long.toString(postData.length));
                // Fixed-length streaming sends exactly postData.length bytes; for example, a
                // 512-byte array gives Content-Length 512.
                urlConnection.setFixedLengthStreamingMode(postData.length);

                // Getting the output stream opens the connection and sends the request line and
                // headers.
                OutputStream bodyOut = urlConnection.getOutputStream();
                bodyOut.write(postData);
            }

            handler.processResponse(urlConnection);
            handler.onFinish(urlConnection);
            // processResponse has already answered the handler; a 4xx/5xx status or a failed
            // connect makes getInputStream throw again, which must not answer it twice.
            try {
                InputStream is = urlConnection.getInputStream();
                is.close();
            } catch (IOException e) {
            }
        }catch(IOException e){
            handler.onFailure(e);
            e.printStackTrace();
        } catch(Throwable e) {
            handler.onFailure(e);
            e.printStackTrace();
        }finally{
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns the HTTPS client when the URL is https and a custom CA context can be built, and
     * otherwise the plain shared client. sHttpsClient is assigned only on success, so an https URL
     * with no registered certificate falls through to sHttpClient, and the build is tried again on
     * the next https call.
     */
    public static OkHttpClient getOkHttpClient(String urlString) {
        boolean https = URLUtil.isHttpsUrl(urlString);
        OkHttpClient httpClientUsed = null;
        if (https) {
            if (sHttpsClient == null) {
                SSLContext sslContext = createCACertContext();
                if (sslContext != null) {
                    // cache(null) turns off response caching for every client later derived from
                    // this one.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder().cache(null);
                    builder.sslSocketFactory(sslContext.getSocketFactory());
                    sHttpsClient = builder.build();
                }
            }
            httpClientUsed = sHttpsClient;
        }

        if (httpClientUsed == null) {
            if (sHttpClient == null) {
                sHttpClient = new OkHttpClient.Builder().cache(null).build();
            }
            httpClientUsed = sHttpClient;
        }
        return httpClientUsed;
    }

    /**
     * Compares the string form of each call's tag with the given tag. Queued calls are cancelled
     * before they start, and running calls are cancelled mid-transfer, which makes their execute
     * throw.
     */
    private static void stopCallWithTagOkHttp(OkHttpClient httpClient, String tag) {
        // 停止所有等待中的请求，这部分不需要设置结果
        for(Call call : httpClient.dispatcher().queuedCalls()) {
            String callTag = String.valueOf(call.request().tag());
            if (callTag.equals(tag)){
                call.cancel();
            }
        }
        // 停止所有运行中的请求，lua里面会返回成功，但是实际下载是停止了的
        for(Call call : httpClient.dispatcher().runningCalls()) {
            String callTag = String.valueOf(call.request().tag());
            if (callTag.equals(tag)){
                call.cancel();
            }
        }
    }

    /**
     * Cancels matching calls on both shared clients and then always reports succ true to the Lua
     * callback, even when nothing matched. Clients made with newBuilder in requestWithOkHttp share
     * the base client's dispatcher, so their calls are found here too.
     */
    public static void stopCallWithTag(String tag, int luaCallbackId) {
        OkHttpClient httpClientUsed = null;
        if (sHttpsClient != null) {
            httpClientUsed = sHttpsClient;
            stopCallWithTagOkHttp(httpClientUsed, tag);
        }
        if (sHttpClient != null) {
            httpClientUsed = sHttpClient;
            stopCallWithTagOkHttp(httpClientUsed, tag);
        }

        // 通知lua结果
        try {
            JSONObject data = new JSONObject();
            data.put("succ", true);
            LuaCall.onAsyncCallResponse(luaCallbackId, data, null);
        } catch (JSONException e) {
        }

    }

    /**
     * OkHttp version of request, blocking on the calling thread. Only GET and POST build a request
     * body and URL here. The handler gets onStart(null), then processResponse with the Response,
     * then onFinish(null); any exception, including a cancellation from stopCallWithTag, goes to
     * onFailure.
     */
    public void requestWithOkHttp(HttpRequestMethod method, String requestUrl, final JSONObject options, final byte[] postData, final HttpResponseHandler handler) {
        OkHttpClient httpClientUsed = getOkHttpClient(requestUrl);
        int connectionTimeout = options.optInt("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT);
        int readTimeout = options.optInt("dataRetrievalTimeout", DEFAULT_READ_TIMEOUT);
        boolean followRedirects = options.optBoolean("followRedirects", DEFAULT_FOLLOW_REDIRECT_ENABLED);
        boolean useGZip = options.optBoolean("use_gzip", false);
        JSONArray formData = options.optJSONArray("safe_formdata");
        // taskId becomes the request tag that stopCallWithTag matches; it is null when absent.
        String tag = options.optString("taskId", null);
        try {
            // A per-request client derived with newBuilder shares the base client's connection
            // pool and dispatcher, so these timeouts and interceptors leave the shared client
            // unchanged.
            OkHttpClient.Builder builder = httpClientUsed.newBuilder();
            if (useGZip) {
                builder.addInterceptor(new GzipRequestInterceptor());
            }
            OkHttpClient client = builder
                    .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .followRedirects(followRedirects)
                    .build();

            Request.Builder rbuidler = new Request.Builder();
            if (method == HttpRequestMethod.GET) {
                rbuidler = new Request.Builder().url(requestUrl).get();
            } else if (method == HttpRequestMethod.POST) {
                // 构建RequestBody
                RequestBody requestBody = null;
                // Each safe_formdata entry of type "file" needs name, file_name and file_path, and
                // each entry of type "data" needs name and data. Entries missing a field or of
                // another type are skipped. For example, [{"type":"data","name":"a","data":"1"}]
                // gives one part a=1. A non-object entry makes obj null, and the resulting
                // exception goes to onFailure.
                if (formData != null && formData.length() > 0) {
                    // 安全组件添加的课使用的FormData对象
                    MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (int i = 0; i < formData.length(); i++) {
                        JSONObject obj = formData.optJSONObject(i);
                        String objType = obj.optString("type", "");
                        if ("file".equals(objType)) {
                            String fileName = obj.optString("file_name", null);
                            String filePathName = obj.optString("file_path", null);
                            String fileKey = obj.optString("name", null);
                            if (fileKey != null && fileName != null && filePathName != null) {
                                // The file part is streamed from file_path and labelled
                                // multipart/form-data.
                                multiBuilder.addFormDataPart(fileKey, fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePathName)));
                            }
                        } else if ("data".equals(objType)) {
                            String key = obj.optString("name", null);
                            String value = obj.optString("data", null);
                            if (key != null && value != null) {
                                multiBuilder.addFormDataPart(key, value);
                            }
                        }
                    }
                    requestBody = multiBuilder.build();
                } else {
                    // Without form data the body is the raw postData, typed by the Content-Type
                    // option; an empty or unparseable type yields a null MediaType.
                    MediaType mediaType = MediaType.parse(options.optString("Content-Type"));
                    requestBody = RequestBody.create(mediaType, postData);
                }
                rbuidler = new Request.Builder().url(requestUrl).post(requestBody);
            }

            // A tag is set only for a non-empty taskId, so untagged requests cannot be stopped by
            // stopCallWithTag.
            if (!TextUtils.isEmpty(tag)) {
                rbuidler.tag(tag);
            }
            addHeaders(rbuidler, options.optJSONObject("headers"));

            handler.onStart(null);
            Response response = client.newCall(rbuidler.build()).execute();
            handler.processResponse(response);
            handler.onFinish(null);
        }catch(IOException e){
            handler.onFailure(e);
            e.printStackTrace();
        } catch(Throwable e) {
            handler.onFailure(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends a HEAD request with Accept-Encoding identity so that Content-Length gives the
     * uncompressed file size. All result fields are assigned after Content-Length is parsed, so
     * any failure leaves the result at its defaults. A missing header makes parseLong(null) throw
     * a NumberFormatException. Callers check isCompleteSizeValid, and the body is always closed.
     */
    public FileHttpResponseHandler.HeadRequestResult requestHead(final String downloadUrl, JSONObject options) {
        OkHttpClient httpClientUsed = getOkHttpClient(downloadUrl);
        ResponseBody body = null;
        int connectionTimeout = options.optInt("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT);
        int readTimeout = options.optInt("dataRetrievalTimeout", DEFAULT_READ_TIMEOUT);
        boolean followRedirects = options.optBoolean("followRedirects", DEFAULT_FOLLOW_REDIRECT_ENABLED);
        OkHttpClient client = httpClientUsed.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .followRedirects(followRedirects)
                .build();
        Request request = new Request.Builder().url(downloadUrl)
                .header("Accept-Encoding", "identity")
                .head()
                .build();
        FileHttpResponseHandler.HeadRequestResult result = new FileHttpResponseHandler.HeadRequestResult();
        try {
            Response response = client.newCall(request).execute();
            body = response.body();
            // For example, "Content-Length: 1048576" gives completeSize 1048576.
            long completeSize = Long.parseLong(response.header("Content-Length"));
            String eTag = response.header("ETag");
            String lastModified = response.header("Last-Modified");
            Map<String, List<String>> headersMap = response.headers().toMultimap();
            LogUtil.d(TAG, "requestCompleteLength size:" + completeSize);
            result.completeSize = completeSize;
            result.eTag = eTag;
            result.lastModified = lastModified;
            // Derives ifRangeField from eTag and lastModified; downloadWithOkHttp compares it with
            // param_if_range.
            result.setIfRangeField(eTag, lastModified);
            result.headersMap = headersMap;
        } catch (Exception e) {
            LogUtil.w(TAG, "requestCompleteLength failed:" + e.getMessage());
            e.printStackTrace();
        }finally{
            if(body != null){
                body.close();
            }
        }
        return result;
    }

    /**
     * When the headers carry a range, a HEAD request first confirms the full file size and checks
     * the stored If-Range value, and only then does the transfer run through requestWithOkHttp.
     * Without a range it goes straight there. A failed size check calls onFailure and sends no
     * request.
     */
    public void downloadWithOkHttp(HttpRequestMethod method, String requestUrl, final JSONObject options, final byte[] postData, final EjoyHttp.EjoyFileHttpHandler handler) {
        JSONObject headers = options.optJSONObject("headers");
        if(headers != null) {
            // JSON keys are case-sensitive, so only the lowercase "range" key starts the resume
            // checks.
            String range = headers.optString("range");
            if(!TextUtils.isEmpty(range)) {
                LogUtil.d(TAG, "downloadWithOkHttp use with range:" + range);
                // 请求HEAD，判断请求断点续传是否有效，是否是同一个文件
                FileHttpResponseHandler.HeadRequestResult result = requestHead(requestUrl, options);
                if(!result.isCompleteSizeValid()) {
                    // 请求HEAD失败，或者header里面没有返回文件大小，不继续请求
                    handler.onFailure(EjoyConst.EjoysdkErrorCodes.ERROR_GET_COMPLETE_FILE_SIZE_FAILED, result.headersMap, handler.file);
                    LogUtil.w(TAG, "downloadWithOkHttp failed, code:" + EjoyConst.EjoysdkErrorCodes.ERROR_GET_COMPLETE_FILE_SIZE_FAILED);
                    return;
                }
                LogUtil.d(TAG, "downloadWithOkHttp get complete size succ, now update response header");
                // The handler receives the HEAD result before the data request starts.
                handler.onHeadRequestResponseReceived(result);

                String reqIfRange = options.optString("param_if_range");
                // With no stored param_if_range, the range request goes ahead unchecked.
                if(!TextUtils.isEmpty(reqIfRange)) {
                    if(!TextUtils.equals(reqIfRange, result.ifRangeField)) {
                        // 本次的 If-Range 返回以及之前存储的值不一样，需要主动删除文件，然后请求下载
                        LogUtil.w(TAG, "downloadWithOkHttp etag check failed, cur request:" + reqIfRange + ", resp:" + result.ifRangeField);
                        // headers is the same object that requestWithOkHttp reads from options, so
                        // removing the keys here turns the next request into a full download. For
                        // example, a stored value "abc" against a server value "def" drops both
                        // keys.
                        headers.remove("if-range");
                        headers.remove("range");
                        // 这里不删除已有文件也可以继续进行下载，但是会放到最前面去，可能有潜在的风险，还是先删除以前可能情况
                        handler.file.delete();
                    }
                }
            }
        }

        requestWithOkHttp(method, requestUrl, options, postData, handler);
    }

    /**
     * Copies every header except Content-Type, which callers set from the options. header replaces
     * any earlier value of the same name. The default User-Agent is added only when no key is
     * exactly "User-Agent"; the check is case-sensitive.
     */
    private void addHeaders(Request.Builder builder, JSONObject headers) {
        boolean customMadeUserAgent = false;
        if(headers != null) {
            for(Iterator it = headers.keys(); it.hasNext();) {
                String name = (String)it.next();
                String value = headers.optString(name);
                if (value != null) {
                    if (!"Content-Type".equals(name)) {
                        builder.header(name, value);
                    }
                }
                if("User-Agent".equals(name)){
                    customMadeUserAgent = true;
                }
            }
        }

        if(!customMadeUserAgent) {
            builder.header("User-Agent", DEFAULT_USER_AGENT);
        }
    }

    /**
     * Same header rules as the OkHttp overload, applied with setRequestProperty.
     */
    private void addHeaders(URLConnection urlConnection, JSONObject headers) {
        boolean customMadeUserAgent = false;
        if(headers != null) {
            for(Iterator it = headers.keys(); it.hasNext();) {
                String name = (String)it.next();
                String value = headers.optString(name);
                if (value != null) {
                    if (!"Content-Type".equals(name)) {
                        urlConnection.setRequestProperty(name, value);
                    }
                }
                if("User-Agent".equals(name)){
                    customMadeUserAgent = true;
                }
            }
        }

        if(!customMadeUserAgent) {
            urlConnection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
        }
    }

    // 二重验证，先用自定义ca校验，全部失败后再用系统默认ca校验
    private static Map<String, X509TrustManager> trustManagers;
    /**
     * Returns null when no certificate is registered, so callers keep platform defaults. Otherwise
     * it builds the context once and returns the cached one afterwards.
     */
    private static SSLContext createCACertContext() {
        if(trustManagers == null || trustManagers.size() == 0) {
            return null;
        }

        if (sslContext != null) {
            return sslContext;
        }

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's system CA store.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTm = (X509TrustManager) tm;
                    break;
                }
            }

            if(defaultTm == null) {
                Log.e(tag, "defaultTm is null");
                return null;
            }

            final X509TrustManager finalDefaultTm = defaultTm;
            X509TrustManager customTrustManager = new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return finalDefaultTm.getAcceptedIssuers();
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    boolean checkAgain = true;
                    for (Iterator<String> i = trustManagers.keySet().iterator(); i.hasNext();) {
                        String name = i.next();
                        X509TrustManager trustManager = trustManagers.get(name);
                        try {
                            trustManager.checkServerTrusted(chain, authType);
                            checkAgain = false;
                            LogUtil.i(tag, "use custom cert");
                            // 校验成功，则终止流程
                            break;
                        } catch (CertificateException e) {
                            // 校验失败需要尝试下一个证书
                        }

                    }

                    if (checkAgain) {
                        LogUtil.i(tag, "use default cert");
                        finalDefaultTm.checkServerTrusted(chain, authType);
                    }
                }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    finalDefaultTm.checkClientTrusted(chain, authType);
                }
            };

            // Create an SSLContext that uses the custom TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            context.init(null, new TrustManager[]{customTrustManager}, null);
            sslContext = context;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "createCACertContext fail");
            return null;
        }

        return sslContext;
    }

    /**
     * Parses one certificate from pem into a fresh KeyStore and registers the resulting trust
     * manager under path. Empty input and parse errors call onFailure. A path that is already
     * registered returns without calling either onSuccess or onFailure.
     */
    public void addCert(String path, byte[] pem, AddCAHandler handler) {
        try {
            if(pem == null || pem.length == 0) {
                handler.onFailure();
                return;
            }

            if(trustManagers == null) {
                trustManagers = new HashMap<String, X509TrustManager>();
            }
            if(trustManagers.containsKey(path)) {
                Log.i(tag, "duplicate ca");
                return;
            }

            X509TrustManager trustManager = null;
            // Load CAs from an InputStream (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new ByteArrayInputStream(pem);
            if(caInput.available() < 0) {
                handler.onFailure();
                return;
            }

            // Reads the first certificate in the stream; the X.509 factory accepts PEM or DER
            // encoding.
            Certificate ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty in-memory keystore to hold the single
            // CA entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }

            if(trustManager != null) {
                // Register the TrustManager under its path
                trustManagers.put(path, trustManager);
                handler.onSuccess();
            } else {
                handler.onFailure();
            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure();
        }
    }


    /**
     * HEAD request over HttpURLConnection that applies neither the custom socket factory nor
     * addHeaders. getResponseCode sends the request, and the handler receives the status code and
     * the full header map; any exception goes to onFail.
     */
    public void getHeaders(String url, JSONObject options, GetHeadersHandler handler) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(options.optInt("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT));
            con.setReadTimeout(options.optInt("dataRetrievalTimeout", DEFAULT_READ_TIMEOUT));
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(options.optBoolean("followRedirects", DEFAULT_FOLLOW_REDIRECT_ENABLED));
            handler.onSuccess(con.getResponseCode(), con.getHeaderFields());
        } catch(Exception e) {
            handler.onFail(e);
        }
    }
}
