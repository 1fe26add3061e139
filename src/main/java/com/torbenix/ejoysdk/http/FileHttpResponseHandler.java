package com.torbenix.ejoysdk.http;

import android.text.TextUtils;
import android.util.Pair;

import com.torbenix.ejoysdk.EjoyConst;
import com.torbenix.ejoysdk.utils.LogUtil;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Class containing callbacks for handling HttpClient responses by writing the body to a file.<br>
 * It supports resuming a download from a partial content (206) response.
 *
 * Subclass it and implement {@link #onSuccess(int, Map, File)}
 * for handling the downloaded file.
 */
public abstract class FileHttpResponseHandler extends HttpResponseHandler {
    private static final String  TAG = "FileHttpResponseHandler";

    protected File file    = null;

    private ProgressController progressController;

    protected long  fileCompleteLength;
    protected double kps_limit;
    protected float interval_limit;
    // set when a 206 range is refused; its failure is the only answer
    private boolean rangeRefused = false;

    /**
     * Class for providing request if range field
     */
    public static class HeadRequestResult {
        public long completeSize = -1;
        public String lastModified = null;
        public String eTag = null;
        public Map<String, List<String>> headersMap;
        public String ifRangeField = null;

        public boolean isCompleteSizeValid() {
            // The default of -1 and a size of 0 both count as unknown.
            return (completeSize > 0);
        }

        /**
         * set 'if range' header
         *
         * according RFC2616 : eTag first
         * @param tagETag   etag
         * @param lastModified  last modified
         */
        public String setIfRangeField(String tagETag, String lastModified) {
            // The ETag is preferred; Last-Modified is used only when the ETag is null or empty.
            ifRangeField = tagETag;
            if(TextUtils.isEmpty(ifRangeField)) {
                ifRangeField = lastModified;
            }
            return ifRangeField;
        }
    }

    public static class ProgressController {

        /**
         * Shared by every controller; a negative value means every chunk is reported.
         */
        private static int mProgressNotifyInterval = -1;

        private long lastProgressNotifyTime = -1;

        public static void updateProgressNotifyInterval(int progressNotifyInterval) {
            LogUtil.d(FileHttpResponseHandler.TAG,"update progress notify interval >> " + progressNotifyInterval);
            mProgressNotifyInterval = progressNotifyInterval;
        }

        public boolean checkIfProgress() {
            boolean result = false;
            if(mProgressNotifyInterval<0){
                result = true;
            }else{
                long now = System.currentTimeMillis();
                // The first call always passes because lastProgressNotifyTime starts at -1.
                if(now-lastProgressNotifyTime>mProgressNotifyInterval){
                    lastProgressNotifyTime = now;
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * By setting a filename , a file will be downloaded to this path
     * @param file The file path that data will read + write to
     * @param  kpsLimit The bandwidth limit (kB/s)
     * @param interval_limit   (ms) interval used for the bandwidth limit
     * @param taskId    task id
     */
    public FileHttpResponseHandler(File file, double kpsLimit, float interval_limit,
                                   String taskId) {
        this.file = file;
        // The limit is applied to the object returned by HttpLimitSpeed.getInstance(), not stored
        // on this handler.
        HttpLimitSpeed.getInstance().setLimit(kpsLimit , interval_limit);
        this.taskId = taskId;
        progressController = new ProgressController();
    }

    @Override
    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response) {
        // The byte array is ignored; the body has already been written to the file.
        if (!rangeRefused) {
            onSuccess(statusCode, headers, file);
        }
    }

    /**
     * Fired when a request returns successfully, override to handle in your own code
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param file       the downloaded file
     */
    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    public abstract void onFileReceivedHeader(Map<String, List<String>> headers);

    @Override
    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse) {
        onFailure(statusCode, headers, file);
    }

    /**
     * Fired when a request returns failure, override to handle in your own code
     *
     * @param statusCode   http response status line
     * @param headers      response headers if any
     * @param errorResponse the target file
     */
    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, File errorResponse);

    /**
     * Fired when a request returns failure, override to handle in your own code
     *
     * @param exception the failure cause
     */
    @Override
    public abstract void onFailure(Throwable exception);

    /**
     * Writes the complete response body to the file
     *
     * @param inputStream what is the response input stream
     * @param length complete length of the content
     * @param headers headers
     * @return always null, the data is written to the file
     * @throws IOException if reading or writing fails
     */
    @Override
    protected byte[] readFrom(InputStream inputStream, long length, Map<String, List<String>> headers) throws IOException {
        if (inputStream == null) {
            return null;
        }

        // Set before the header callback so the callback can read the complete length.
        fileCompleteLength = length;
        onFileReceivedHeader(headers);

        boolean delResult = false;
        // A full response always rewrites the file from byte zero; any earlier partial content is
        // discarded.
        if(file.exists()) {
            delResult = file.delete();
        }

        boolean createResult = file.createNewFile();
        LogUtil.d(TAG, "readFrom:" + file.getPath() + ", delResult:" + delResult + ", createResult:" + createResult);

        FileOutputStream fos = new FileOutputStream(file);

        try {
            int bufferSize = getReadBufferSize();
            LogUtil.w(TAG, "current read buffer size:" + bufferSize);

            byte[] buffer = new byte[bufferSize];
            int len = 0;
            long received = 0;

            while (true) {
                // Cancelling leaves whatever was already written in the file.
                if (stopped) {
                    LogUtil.d(TAG, "cancelled in read buffer state");
                    break;
                }

                // A nonzero wait skips the read for this pass. len keeps its last value, which starts
                // at 0, so the loop does not end while only waiting.
                long sleepTime = HttpLimitSpeed.getInstance().checkSleep(true);

                if(sleepTime == 0){
                    len = inputStream.read(buffer, 0, buffer.length);

                    if (len != -1) {
                        fos.write(buffer, 0, len);
                        received += len;
                        if(progressController.checkIfProgress()) {
                            onProgressChanged(received, length, headers);
                        }

                        HttpLimitSpeed.getInstance().receiveBytes(len);
                        // The limiter is checked again after counting the new bytes so a burst that
                        // exceeds the limit is followed by a pause right away.
                        sleepTime = HttpLimitSpeed.getInstance().checkSleep(false);
                        if (sleepTime > 0) {
                            // Progress is reported before every pause regardless of the throttle, so
                            // listeners see the latest count while the transfer is paused.
                            onProgressChanged(received, length, headers);
                            sleep(sleepTime);
                        }
                    }
                } else {
                    onProgressChanged(received, length, headers);
                    sleep(sleepTime);
                }

                if (len == -1) {
                    break;
                }
            }
            fos.flush();
        } finally {
            fos.close();
        }

        return null;
    }

    protected byte[] readFromResponseRange(Response response, Pair<Long,Long> range) throws IOException {

        InputStream inputStream = response.body().byteStream();
        // In "rwd" mode every write reaches storage synchronously, and the seek puts new bytes
        // directly after the part already on disk.
        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
        try {
            raf.seek(range.first);

            int bufferSize = getReadBufferSize();
            LogUtil.w(TAG, "current read buffer size:" + bufferSize);

            byte[] buffer = new byte[bufferSize];
            int len = 0;
            // Counting starts at the resume offset, so progress reflects the whole file against
            // fileCompleteLength, not only this response.
            long received = range.first;

            while (true) {
                if (stopped) {
                    LogUtil.d(TAG, "cancelled in read buffer state");
                    break;
                }

                long sleepTime = HttpLimitSpeed.getInstance().checkSleep(true);

                if(sleepTime == 0){
                    len = inputStream.read(buffer, 0, buffer.length);

                    if (len != -1) {
                        raf.write(buffer, 0, len);
                        received += len;
                        if(progressController.checkIfProgress()) {
                            onProgressChanged(received, fileCompleteLength, response.headers().toMultimap());
                        }

                        HttpLimitSpeed.getInstance().receiveBytes(len);
                        sleepTime = HttpLimitSpeed.getInstance().checkSleep(false);
                        if (sleepTime > 0) {
                            onProgressChanged(received, fileCompleteLength, response.headers().toMultimap());
                            sleep(sleepTime);
                        }
                    }
                } else {
                    onProgressChanged(received, fileCompleteLength, response.headers().toMultimap());
                    sleep(sleepTime);
                }

                if (len == -1) {
                    break;
                }
            }
        } finally {
            raf.close();
        }

        return null;
    }

    private void sleep(long time) {
        try {
            // An interrupt only cuts this wait short; the loop keeps reading until stopped or end
            // of stream.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected byte[] readFromResponse(Response response) throws IOException {
        int responseCode = response.code();
        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {  //-- partial content
            Pair<Long,Long> range = parseContentRange(response.header("Content-Range"), fileCompleteLength);
            // fileCompleteLength must already be set, from the body length or from
            // onHeadRequestResponseReceived, or the range check compares against a stale value.
            boolean result = range != null && checkResponseRangeValid(file, range);
            if (result) {
                LogUtil.d(TAG, "readFromResponse begin read from range");
                return readFromResponseRange(response, range);
            } else {
                LogUtil.w(TAG, "not valid, return false, and delete file:" + file.getPath());
                // A range that does not continue the partial file exactly makes that file
                // unusable, so it is removed and failure code 7011013 is reported instead of
                // reading the body.
                file.delete();//don't use this incomplete length file
                rangeRefused = true;
                onFailure(EjoyConst.EjoysdkErrorCodes.ERROR_CONTENT_RANGE_INVALID, response.headers().toMultimap(), file);
                return null;
            }
        }
        LogUtil.w(TAG, "response code is:" + responseCode + ", not 206 now read complete content");
        // Headers are reported here because the full-body path starts from zero and no HEAD result
        // covers it.
        onFileReceivedHeader(response.headers().toMultimap());

        return super.readFromResponse(response);
    }

    public void onHeadRequestResponseReceived(final HeadRequestResult requestResult) {
        LogUtil.d(TAG, "setFileCompleteLength:" + requestResult.completeSize);
        // This value becomes the reference length for parseContentRange and
        // checkResponseRangeValid when a later 206 response arrives.
        fileCompleteLength = requestResult.completeSize;
        onFileReceivedHeader(requestResult.headersMap);
    }

    private boolean checkResponseRangeValid(File file, Pair<Long,Long> range) {
        long first;
        if(file.exists()) {
            first = file.length();
        } else {
            first = 0;
        }
        long second = fileCompleteLength-1;
        // A resume is accepted only if the server starts exactly at the current file length and
        // reaches at least the last byte. With a 1000-byte file and fileCompleteLength 5000, the
        // range must start at 1000 and end at 4999 or later.
        boolean result = (first == range.first) && (second <= range.second);
        LogUtil.d(TAG, "checkResponseRangeValid first:" + first + ", " + range.first + ", second:" + second + ", " + range.second);
        return result;
    }

    /**
     *
     * @param progressNotifyInterval   > 0  set interval
     *                                 < 0  close interval and call back progress
     */
    public static void updateProgressNotifyInterval(int progressNotifyInterval) {
        ProgressController.updateProgressNotifyInterval(progressNotifyInterval);
    }

    /**
     *   check and parse the content-range
     *
     Content-Range = "Content-Range" ":" content-range-spec
     content-range-spec    = byte-content-range-spec
     byte-content-range-spec = bytes-unit SP byte-range-resp-spec "/" ( instance-length | "*" )
     byte-range-resp-spec  = (first-byte-pos "-" last-byte-pos) |  "*"
     instance-length       = 1*DIGIT
     *
     * @param contentRange the Content-Range header value
     * @param incompleteFileLength complete length of the file
     * @return first and last byte positions, or null if the header is invalid
     */
    public static Pair<Long, Long> parseContentRange(String contentRange,
                                                     long incompleteFileLength) {
        if (TextUtils.isEmpty(contentRange)) {
            LogUtil.w(TAG, "parseContentRange content-range is empty return null");
            return null;
        }

        // check prefix
        String unit = "bytes ";    //--unit

        if(!contentRange.startsWith(unit)) {
            LogUtil.w(TAG, "parseContentRange failed, not start with bytes:"+contentRange);
            return null;
        }

        int pos = unit.length();

        int index = contentRange.indexOf('-', pos);
        // The search starts after "bytes ", so the index is either -1 or at least 6; a zero never
        // occurs here.
        if(index <= 0) {
            LogUtil.w(TAG, "parseContentRange failed, not found - character:"+contentRange);
            return null;
        }

        // check first value
        long first = -1;

        String value = contentRange.substring(pos, index);
        if(!TextUtils.isEmpty(value)) {
            String firstTemp = value.trim();
            try {
                first = Long.parseLong(firstTemp);

            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "parseContentRange failed, first:" + firstTemp);
                return null;
            }
        }

        pos = index;

        // find the '/' separator
        index = contentRange.indexOf('/', pos);
        if(index <= 0) {
            LogUtil.w(TAG, "parseContentRange failed, no dash:"+contentRange);
            return null;
        }

        long last = -1;

        pos = pos + 1;

        value = contentRange.substring(pos, index);
        if(!TextUtils.isEmpty(value)) {
            String lastTemp = value.trim();
            try {
                last = Long.parseLong(lastTemp);

            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "parseContentRange failed, Invalid last-byte-pos:" + lastTemp);
                return null;
            }
        }

        if(first == -1 &&
                last == -1) {
            //invalid content-range
            return null;

        } else if (first == -1) {
            // The suffix form "bytes -500/..." gives only a count; with incompleteFileLength 5000
            // the first position becomes 4500.
            first = incompleteFileLength - last;

        } else if (last == -1) {
            // The open-ended form "bytes 1000-/..." runs to the last byte; with length 5000, last
            // becomes 4999.
            last = incompleteFileLength - 1;
        }

        long current = incompleteFileLength - 1;
        // With length 5000, "bytes 1000-9999/..." is cut back to 4999. Only the text between
        // "bytes " and '/' is parsed; the instance length after '/' is never read.
        last = last>current?current:last;   //-- clamp to the last byte of the file
        return new Pair<>(first,last);
    }
}
