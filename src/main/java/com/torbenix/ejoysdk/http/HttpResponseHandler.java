/*
 * Reads an HTTP response body into a byte array and passes it to abstract success or failure
 * callbacks, for either an HttpURLConnection or an OkHttp Response. Both processResponse overloads
 * call onFailure for any status outside 200–299 and onSuccess otherwise. An IOException goes to
 * the Throwable overload of onFailure instead. Body bytes are collected by readFrom, which reports
 * each chunk to onProgressChanged. The OkHttp path first works out a content length in
 * readFromResponse, and it also checks the stopped flag that setStopped sets.
 */
package com.torbenix.ejoysdk.http;

import com.torbenix.ejoysdk.EjoyConst;
import com.torbenix.ejoysdk.utils.LogUtil;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public abstract class HttpResponseHandler {

    private final static String TAG = "HttpResponseHandler";
    /**
     * Set by updateReadBufferSize; while it is zero or negative, getReadBufferSize falls back to
     * BUFFER_SIZE.
     */
    private static int mReadBufferSize = 0;
    public static int BUFFER_SIZE = 8192;
    /**
     * Set by setStopped. In this class only the OkHttp processResponse reads it, and only after
     * the body has been read.
     */
    protected boolean stopped = false;
    protected String taskId;

    /**
     * Copies the stream in BUFFER_SIZE chunks until read returns -1. A null stream yields an empty
     * array. onProgressChanged gets each chunk's own byte count, not a running total, together
     * with the contentLength passed in, which may be -1 or 0 when the length is unknown.
     */
    protected byte[] readFrom(InputStream inputStream, long contentLength, Map<String,List<String>> headers) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        while((len = inputStream.read(buffer,0,buffer.length)) != -1){
            bos.write(buffer, 0, len);
            onProgressChanged(len,contentLength,headers);
        }
        bos.flush();
        bos.close();
        return bos.toByteArray();
    }


    protected byte[] readFromResponse(final Response response) throws IOException {
        byte[] result;
        ResponseBody responseBody = response.body();
        long contentLength = 0;
        // When the header is missing, header() returns null and parseLong throws, so contentLength
        // stays 0 and the body's own length is tried next.
        try{
            //read length from header first
            contentLength = Long.parseLong(response.header("Content-Length"));
        }catch (Exception e){
            LogUtil.e(TAG,"get content length error from header, ");
        }

        // ResponseBody.contentLength is -1 when the length is unknown; that value is still passed
        // on to readFrom.
        if(contentLength <= 0){
            //get from contentLength
            contentLength = responseBody.contentLength();
            if(contentLength <= 0){
                LogUtil.e(TAG,"get content length from contentLength is -1,");
            }
        }

        result = readFrom(responseBody.byteStream(),contentLength,response.headers().toMultimap());
        return result;

    }

    protected void processResponse(final HttpURLConnection http) {
        try {

            int status = http.getResponseCode();
            // getContentLength returns -1 when the server sends no length.
            long contentLength = http.getContentLength();
            Map<String,List<String>> headers = http.getHeaderFields();

            byte[] result = null;
            if (status < 200 || status >= 300) { // failure
                // Can be null when there is no error body, in which case readFrom returns an empty
                // array.
                InputStream errorStream = http.getErrorStream();
                result = readFrom(errorStream,contentLength,headers);
                onFailure(status, headers, result);
            } else { // success
                InputStream inputStream = http.getInputStream();
                result = readFrom(inputStream,contentLength,headers);
                onSuccess(status, headers, result);
            }
        } catch (IOException e) {
            onFailure(e);
        }
    }

    protected void processResponse(final Response response) {
        ResponseBody responseBody = null;
        try {
            responseBody = response.body();
            int status = response.code();
            Map<String,List<String>> headers = response.headers().toMultimap();
            byte[] result = null;
            if (status < 200 || status >= 300) { // failure
                result = readFromResponse(response);
                // Non-2xx bodies are reported with their real status even when stopped is set.
                onFailure(status,headers, result);
            } else { // success
                result = readFromResponse(response);
                if(stopped){
                    //task was stopped, report failure even though the data was received
                    onFailure(EjoyConst.EjoysdkErrorCodes.ERROR_DOWNLOAD_TASK_STOPPED, headers, result);
                }else{
                    onSuccess(status, headers, result);
                }

            }
        } catch (IOException e) {
            onFailure(e);
        }finally {
            // Runs on success, failure and IOException alike, so the body is always released once
            // obtained.
            if(responseBody!=null){
                responseBody.close();
            }
        }
    }

    public static void updateReadBufferSize(int size){
        mReadBufferSize = size;
    }

    /**
     * when the task is cancelled, set this flag
     */
    public void setStopped() {
        this.stopped = true;
    }



    /**
     * Example: after updateReadBufferSize(4096) this returns 4096; after updateReadBufferSize(0)
     * it returns BUFFER_SIZE, 8192 by default.
     */
    public static int getReadBufferSize(){
        if(mReadBufferSize>0){
            return mReadBufferSize;
        }
        return BUFFER_SIZE;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onStart(final HttpURLConnection http) {
    }

    public void onFinish(final HttpURLConnection http) {
    }

    /**
     * Gets the HTTP status, headers and body for non-2xx responses; on the OkHttp path it also
     * gets the stopped error code in place of a 2xx status.
     */
    public abstract void onFailure(final int status, final Map<String, List<String>> headers,
                                   final byte[] result);

    public abstract void onSuccess(final int status, final Map<String,List<String>> headers,
                                   final byte[] result);

    /**
     * Gets the IOException thrown while fetching the status or reading the body, instead of any
     * status callback.
     */
    public abstract void onFailure(final Throwable throwable);

    public void onProgressChanged(final long loadedBytes, final long contentLength, final Map<String, List<String>> headers) {

    }

}
