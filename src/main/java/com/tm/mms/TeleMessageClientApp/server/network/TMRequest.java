/*
 * Base class for HTTP requests that run off the main thread and report back on it. startRequest
 * runs preExecute on the caller, picks a thread, and that thread's startWork runs preRun and then
 * calls execute up to getNumberOfTries times, 5 seconds apart. execute opens an HttpURLConnection,
 * arms a watchdog on the shared static handlerThread, writes the body and stores the reply as text
 * in _messageData, as bytes in avatar, or as a file at downloadUri. The outcome is then posted to
 * the main looper, where postExecute, the listener callbacks, token refresh on 401 and the network
 * manager's onFinish run. Subclasses shape each request through the protected hooks and
 * overridable getters.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.airwatch.AWData;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Thread so startRequest can start the object itself, but the work may also run on a
 * separate Thread that wraps it or on the caller.
 */
public abstract class TMRequest extends Thread {

    private static final String TAG = "TMRequest";

    /**
     * Set from the static counter only by the three-argument constructor; the other constructors
     * leave it 0.
     */
    private int _id;
    /**
     * Counts attempts made by startWork; reset() puts it back to 0 so the same object can be run
     * again.
     */
    private int retryNumber;
    protected Context _context;
    protected boolean disableTimeOut;
    /**
     * Holds request input until execute replaces it with the reply text, with "" on a failed text
     * read, or with null for binary replies; setResult hands it to the listener.
     */
    protected Object _messageData;
    /**
     * When non-null before execute, the reply body is read into this array instead of into
     * _messageData.
     */
    protected byte[] avatar = null;
    /**
     * Checked before each attempt and inside the read and write loops; it is set only by
     * cancelRequest and cleared only by reset.
     */
    private boolean cancelled = false;
    protected URL _url;
    private ITMRequest _listener;
    /**
     * When set and the reply is not JSON, execute streams the body to this content URI.
     */
    protected Uri downloadUri;
    /**
     * Pre-incremented in the constructor, so the first request gets id 1.
     */
    private static int counter;
    /**
     * If non-null, execute writes it as the body in BUFFER_SIZE-character chunks; if null,
     * writeOutputStream supplies the body.
     */
    protected String _postString;
    /**
     * Reset to 0 before each attempt; afterwards it holds the HTTP code, an ITMRequest error
     * constant, a resultCode from getJasonObject, or 3, 4 or 5 set by execute.
     */
    protected int _statusCode;
    protected boolean _success = false;

    protected ITMNetorkManager _networkManagerListener;

    /**
     * 102,400 units, used as chars for text and as bytes for binary reads.
     */
    private static final int BUFFER_SIZE = 100 * 1024;
    /**
     * Set by startRequest and cleared on the main thread by the success and failure branches; the
     * 401 branch that has a listener leaves it true.
     */
    protected boolean startRun =false;

    /**
     * Shared by all instances and created lazily by the first three-argument constructor; execute
     * needs it, because the watchdog handler runs on its looper.
     */
    static HandlerThread handlerThread;

    protected TMRequest(Context context, ITMRequest listener, ITMNetorkManager networkListener) {
        _id = ++counter;
        _context = context;
        _listener = listener;
        _networkManagerListener = networkListener;
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
        }
    }

    /**
     * These Thread-style constructors only forward to Thread: they set no id, context, listener or
     * handler thread.
     */
    public TMRequest(Runnable runnable) {
        super(runnable);
    }

    public TMRequest(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    public TMRequest(String threadName) {
        super(threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable) {
        super(group, runnable);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName) {
        super(group, runnable, threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName, long stackSize) {
        super(group, runnable, threadName, stackSize);
    }

    public TMRequest(ThreadGroup group, String threadName) {
        super(group, threadName);
    }

    public int getID() {
        return _id;
    }

    public void setID(int id) {
        _id = id;
    }


    public void setMessageData(Object data) {
        _messageData = data;
    }

    /**
     * A malformed URL is swallowed and _url keeps its previous value, which is null if it was
     * never set; dumpPost and execute both dereference it.
     */
    public void setUrl(String url) {
        try {
            _url = new URL(url);
        } catch (Exception e) {
        }
    }

    /**
     * Example with getNumberOfTries() returning 3 and every attempt failing: attempt 1 runs at
     * once, then 5 s pause, attempt 2, 5 s pause, attempt 3, then the failure branch. The loop
     * also stops at the first true result or once cancelled.
     */
    public void startWork() {
        try {
            startRun = true;
            preRun();
            boolean res =false;
            while (!res && retryNumber < getNumberOfTries()&& !cancelled) {
                if(retryNumber > 0)
                    Thread.sleep(5000);
                retryNumber++;
                try {
                    // Cleared so execute reads a fresh response code; a leftover nonzero code
                    // would make execute skip getResponseCode.
                    _statusCode = 0;
                    res = execute();
                }
                catch (Exception e)
                {
                    Log.e(getClass().getName().toString(), "run 11; Exception -" + e, e);
                    // Exceptions that escape execute itself, such as from openConnection, land
                    // here; only these types are mapped to ERROR_SERVER_NOT_FOUND, any other keeps
                    // its current code.
                    if (e instanceof SSLException || e instanceof TimeoutException || e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof SocketTimeoutException) {
                        _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
                        Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 11");
                    }
                    else
                        e.printStackTrace();
                }
            }
            // execute returns true for a 200, for a 401 under the token flavor, and for a binary
            // read not turned to false. postRun runs on this worker thread, only for 200 and
            // before the main-thread part.
            if (res){
                if(_statusCode ==200)
                    postRun();
                // Listener callbacks, token refresh and onFinish all happen on the main looper.
                new Handler(_context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Log.d(TAG, "myRunnable __statusCode = " + _statusCode);
                            if(_statusCode == 200)
                                postExecute();
                            if (_listener != null) {

                                if (_statusCode == 200) {
                                    // The listener gets setResult(), which by default is
                                    // _messageData; onFinish follows.
                                    _listener.onSuccess(TMRequest.this, setResult());
                                    _networkManagerListener.onFinish(TMRequest.this);
                                    startRun = false;
                                } else if (_statusCode == 401)
                                    handleUnauthorize();
                                else {
                                    handleFailure();
                                    startRun = false;
                                }
                            }
                            else {
                                // With no listener, for example after cancelRequest, a 401 still
                                // goes to token refresh; any other code only calls onFinish.
                                if(_statusCode == 401) {
                                    handleUnauthorize();
                                    startRun = false;
                                }
                                else
                                    _networkManagerListener.onFinish(TMRequest.this);
                            }

                         }
                         catch (Exception e)
                         {
                             e.printStackTrace();
                             Log.e(getClass().getName(), "run 22; Exception -" + e, e);
                             if (e instanceof SSLException || e instanceof TimeoutException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                 _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
                                 Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 22");
                             }
                             else
                                 e.printStackTrace();
                             // Any exception thrown by postExecute or by a callback ends up as a
                             // failure report with the current _statusCode.
                             handleFailure();
                        }
                    }
                });
             }
            else {
                // The code passed to onFailure is whatever the last attempt left: an error
                // constant, a non-200 HTTP code or an internal code.
                new Handler(_context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getClass().getName(), "run ; _statusCode =" + _statusCode);
                        handleFailure();
                        startRun = false;
                    }
                });
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "run 33; Exception -" + e, e);
            if (e instanceof SSLException || e instanceof TimeoutException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
                _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
                Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 333");
            }
            else
                e.printStackTrace();
            handleFailureOnThread();
        }
     }


    @Override
    public void run() {
            startWork();
       }

    private void handleFailureOnThread() {
        new Handler(_context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleFailure();
            }
        });
    }


    /**
     * Runs on the main thread from the posted result. If refreshToken gives a non-empty token, the
     * request is handed to addLoginTask; otherwise neither onFinish nor onFailure is called from
     * here.
     */
    protected void handleUnauthorize() {
        Log.d(TAG, "handleUnauthorize");
        if (_networkManagerListener != null) {
            String token = TMCredentialsStore.getInstance().refreshToken(_context);
            if (!TextUtils.isEmpty(token)) {
                _networkManagerListener.addLoginTask(this);
            }
        }
    }

    /**
     * onFinish comes before onFailure, so the manager is told before the listener; this needs a
     * non-null _networkManagerListener.
     */
    protected void handleFailure() {
        _networkManagerListener.onFinish(TMRequest.this);
        if (_listener != null) {
            _listener.onFailure(TMRequest.this, setError());
        }
    }

    /**
     * A failure in preExecute or in starting a thread calls only onFinish; the listener gets no
     * onFailure.
     */
    public void startRequest() {
       // Counts as running from here, so that onFinish's scan does not start it a second time
       // before its thread reaches startWork.
       startRun = true;
       try
       {
           // Runs on the caller's thread, before any thread is chosen.
           preExecute();
           Log.d("isAlive","thread state: "+ getState().name() );
           // On the main thread the work runs on a new plain Thread, not this one, so network I/O
           // never runs on the main looper. On other threads this thread is started (or a new
           // Thread runs it if this one has finished), or startWork runs on the caller if this
           // thread is already running.
           if (Looper.myLooper() == Looper.getMainLooper()) {
               Log.d("isAlive","start new Thread");
               Thread thread = new Thread(new Runnable() {
                   @Override
                   public void run() {
                       startWork();
                   }
               });
               thread.start();

            }
           else
            { if(getState() == Thread.State.NEW)
              {
                  Log.d("isAlive","isAlive ,start");
                  start();
              }
              else if (getState() == Thread.State.TERMINATED) {
                  Log.d("isAlive","isAlive ,start new Thread");
                  new Thread(this).start();
              }
              else {
                  Log.d("isAlive","isAlive ,do work");
                  // Reached when this thread is already started and not finished, for example when
                  // called from its own run.
                  startWork() ;
              }
           }
       }
       catch (Exception e)
       {
           _networkManagerListener.onFinish(TMRequest.this);
           Log.e(getClass().toString(), "run ; Exception -" + e);
       }

    }

    /**
     * Hook order: preExecute on the caller, preRun on the worker, execute on each attempt, postRun
     * on the worker and postExecute on the main thread; the last two run only after a 200.
     */
    protected void preExecute() throws Exception{}

    protected void preRun() throws Exception{}

    protected void postRun() throws Exception{}

    protected void postExecute() throws Exception {}

    /**
     * Returns true for a completed 200 read and for a 401 under the token flavor, false otherwise;
     * _statusCode records why. Exceptions of the caught types end in false, while others propagate
     * to startWork.
     */
    protected boolean execute() throws Exception {
        dumpPost();

        // Connectivity and the network-disabled flag are checked before any connection is opened.
        if (!CommonUtils.isWifiOr3GConnection(_context)) {
            _statusCode = ITMRequest.ERROR_NO_CONNECTION;
            Log.d(getClass().getName(), "ITMRequest.ERROR_NO_CONNECTION");
            return false;
        }

        if (AWData.getInstance().isNetworkDisabled()) {
            _statusCode = ITMRequest.ERROR_NOT_ALLOWED;
            Log.d(getClass().getName(), "ITMRequest.ERROR_NOT_ALLOWED");
            return false;
        }
        startRun = true;
        final HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();
        // disableTimeOut drops the connect timeout and the watchdog, but the read timeout stays at
        // getTimeOut().
        if(!disableTimeOut)
            urlConnection.setConnectTimeout(getTimeOut());
        urlConnection.setReadTimeout(getTimeOut());

        addCustomHeaders(urlConnection);
        Message msg = null;
        Handler mHandler = null;
        try {
            // Watchdog: forcibly closes the connection if the request stalls
            mHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Log.v(getClass().getName(), "urlConnection.disconnect()");
                    try {
                        Handler handler = (Handler) msg.getTarget();
                        // Re-arms itself every 20 s, so the watchdog keeps disconnecting until the
                        // finally block removes what-0 messages. Closing the streams after
                        // disconnect may throw; that is caught here.
                        handler.sendMessageDelayed(handler.obtainMessage(0), 20 * 1000);
                        urlConnection.disconnect();
                        urlConnection.getOutputStream().close();
                        urlConnection.getInputStream().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Caught exception" + Arrays.toString(e.getStackTrace()));
                    }
                    return true;
                }
            });

            msg = mHandler.obtainMessage();
            msg.what = 0;
            // The first watchdog fires after a fixed 40 s, whatever getTimeOut() returns.
            if(!disableTimeOut)
                mHandler.sendMessageDelayed(msg, 40000);


            urlConnection.setRequestMethod(getRequestMethod());
            // The setDoInput() hook decides both setDoOutput and, below, whether a body is
            // written; its default true means a body is always sent.
            urlConnection.setDoOutput(setDoInput());
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // A return value of 0 leaves chunked streaming off.
            if(getChuckedStreamingMode() != 0)
                urlConnection.setChunkedStreamingMode(getChuckedStreamingMode());
            if (setDoInput()) {
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                if (_postString != null) {
                    // Example with 250,000 chars: writes 102,400, 102,400 and then 45,200,
                    // reporting progress 102,400, 204,800 and 250,000 out of 250,000.
                    int postStringSize = _postString.length();
                    if (postStringSize > 0) {
                        int offset = 0;
                        int writeSize;
                        while (offset < postStringSize) {
                            if (cancelled) {
                                // Any nonzero code here makes the later check skip
                                // getResponseCode, so execute returns false.
                                _statusCode = 3;
                                break;
                            }
                            int prevOffset = offset;
                            offset += BUFFER_SIZE;
                            if (offset > postStringSize) {
                                writeSize = postStringSize - prevOffset;
                            } else {
                                writeSize = BUFFER_SIZE;
                            }
                            if (writeSize > 0) {
                                wr.write(_postString, prevOffset, writeSize);
                                wr.flush();
                                offset = prevOffset + writeSize;
                                updateUploadProgress(offset, postStringSize);
                            }
                        }
                    } else {
                        wr.flush();
                    }
                    // The writer is closed only on this path; when _postString is null it is
                    // handed to writeOutputStream and not closed here.
                    wr.close();
                }
                else
                    writeOutputStream(wr);
            }
            // A nonzero code at this point can only come from a cancel during the upload.
            if (_statusCode == 0) {
                _statusCode = urlConnection.getResponseCode();
            }
            if (_statusCode != 200) {

                boolean res =false;
                // Under the token flavor a 401 counts as done, so startWork stops retrying and the
                // main-thread path calls handleUnauthorize; any other non-200 returns false and
                // may be retried.
                if(FlavorConfig.instance().useToken() && (_statusCode == 401)) {
                    res = true;
                }
                Log.v(getClass().getName(), "execute ; statusCode =" + _statusCode + " res = " + res);
                return res;
            }
            // HttpURLConnection gives -1 when the length is unknown; the value is only passed on
            // to the progress hooks.
            int size = urlConnection.getContentLength();
            String contentType = urlConnection.getContentType();
            // && binds first, so avatar always takes the binary path, while a download takes it
            // only for a non-JSON reply; a JSON reply to a download is read as text.
            if (avatar != null || downloadUri != null && !contentType.contains("application/json")) {
                boolean res = true;
                _messageData = null;
                if (avatar != null) {
                    InputStream is = urlConnection.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    byte[] data = new byte[1024 * 100];
                    int read = 0;
                    while ((read = is.read(data, 0, data.length)) != -1) {
                        os.write(data, 0, read);
                        if (cancelled) {
                            _statusCode = 3;
                            break;
                        }
                    }
                    avatar = os.toByteArray();
                    urlConnection.getInputStream().close();
                } else {
                    InputStream is = urlConnection.getInputStream();
                    byte[] data = new byte[BUFFER_SIZE];
                    int read = 0;
                    int offset = 0;
                    // The output stream is closed in finally. When the code is not 200, after a
                    // cancel or a stream error, res becomes false and the deleteFile hook runs to
                    // remove the partial output.
                    OutputStream os = _context.getContentResolver().openOutputStream(downloadUri);
                    try {
                        while ((read = is.read(data)) != -1) {
                            offset += read;
                            os.write(data, 0, read);
                            os.flush();
                            if (cancelled) {
                                _statusCode = 3;
                                break;
                            }
                            updateDownloadProgress(offset, size);
                        }
                    } catch (Exception ex) {
                        // After finally, the rethrown exception is matched by the catch clauses
                        // below when its type fits, which replace this code; otherwise it goes to
                        // startWork.
                        _statusCode = 4;
                        throw ex;
                    } finally {
                        os.close();
                        if (_statusCode != 200) {
                            res = false;
                            Log.v(getClass().getName(), "failed to download ");
                            deleteFile();
                        } else {
                            Log.v(getClass().getName(), "success to  download ");
                        }
                    }
                    urlConnection.getInputStream().close();
                }
                return res;
            } else {
                boolean res = true;
                InputStreamReader responseReader = new InputStreamReader(urlConnection.getInputStream());
                StringBuilder stringBuilder = new StringBuilder();
                int read = 0;
                char[] data = new char[BUFFER_SIZE];
                while ((read = responseReader.read(data)) != -1) {
                    stringBuilder.append(data, 0, read);
                    if (cancelled) {
                        _statusCode = 3;
                        break;
                    }
                    updateDownloadProgress(stringBuilder.length(), size);
                }
                urlConnection.getInputStream().close();
                // Here only a cancel can leave a non-200 code.
                if (_statusCode != 200) {
                    res = false;
                }

                // A cancelled read stores "" so a partial reply is never passed to the listener.
                if (res)
                    _messageData = stringBuilder.toString();
                else
                    _messageData = "";

                dumpResponse();
                return res;
            }
        } catch (OutOfMemoryError e) {

            System.gc();
            Log.e(getClass().getName(), "execute ; Error!!!!!!!!!!!!!!!!!!!! OUT OF MEMORY!!!!!!!!!!!!!!!!!!!!!", e);

            _statusCode = 5;
        } catch (SSLException ssl) {

            ssl.printStackTrace();
            Log.e(getClass().getName(), "run 22--; Exception -" + ssl, ssl);
            _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
            Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 22");
        } catch (TimeoutException t) {

            t.printStackTrace();
            Log.e(getClass().getName(), "run 22a Exception -" + t, t);
            _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
            Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 22");
        } catch (SocketException so) {

            so.printStackTrace();
            Log.e(getClass().getName(), "run 22b; Exception -" + so, so);
            _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
            Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 22");
        } catch (SocketTimeoutException so) {

            so.printStackTrace();
            Log.e(getClass().getName(), "run 22c; Exception -" + so, so);
            _statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND;
            Log.d(getClass().getName(), "_statusCode = ITMRequest.ERROR_SERVER_NOT_FOUND; 22");
        }
        finally {
            if (mHandler != null) {
                mHandler.removeMessages(0);
                urlConnection.disconnect();

            }
        }
        // Reached only after one of the catch clauses above.
        return false;
    }

    protected void dumpResponse() {
        String text = (String) _messageData;
        // Masks quoted values of those keys, for example "password":"abc1" becomes
        // "password":"****". The value class allows no spaces or '&', so such values are not
        // masked by this pattern.
        String res = Pattern.compile("\"(?i)(Password|Username|password|username|textMessage|text)\":\"[\\w\\p{Punct}&&[^&]]*?\"")
                .matcher(text)
                .replaceAll("\"$1\":\"****\"");
        // Cuts everything from the first "text": up to the first "ttl":; for example "text":"hi
        // there","ttl":5 becomes text : ********** "ttl":5.
        if (res.contains("\"text\":")) {
            int tI = res.indexOf("\"text\":");
            int ttlI = res.indexOf("\"ttl\":");
            if (tI >-1 && ttlI > -1)
                res = res.substring(0, tI) + " text : ********** "+ res.substring(ttlI);
        } else if (res.contains("\"textMessage\":")) {
        }

        Log.v(getClass().getName(), "execute ; response =" + res);
    }

    /**
     * The same masking as dumpResponse, case-insensitive; the log line needs _url to be non-null.
     */
    protected void dumpPost() {
        String res = _postString;
        if (res != null)
            res = Pattern.compile("\"(?i)(password|username|textMessage|text)\":\"[\\w\\p{Punct}&&[^&]]*?\"")
                .matcher(res)
                .replaceAll("\"$1\":\"****\"");
        Log.v(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + res);
    }

    protected int getChuckedStreamingMode() {
        return 0;
    }

    public boolean setDoInput() {
        return true;
    }

    protected String getResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity);
    }

    /**
     * Needs a Content-Length header, reading index 0 and parsing it as int. On cancel it returns
     * "" and sets code 3.
     */
    protected String getChunckedResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        int read = 0;
        int offset = 0;
        StringBuffer responseBuffer = new StringBuffer();
        byte[] data = new byte[BUFFER_SIZE];
        String messageLength = response.getHeaders("Content-Length")[0].getValue();
        int size = Integer.parseInt(messageLength);

        if (entity != null) {
            InputStream responseStream = entity.getContent();
            do {
                read = responseStream.read(data);
                if (read > 0) {
                    responseBuffer.append(new String(data, 0, read));
                    offset += read;
                    if (cancelled) {
                        _statusCode = 3;
                        responseBuffer = new StringBuffer("");
                        break;
                    }
                    updateDownloadProgress(offset, size);
                }

            }
            while (read > 0);

            responseStream.close();
        }
        return responseBuffer.toString();
    }

    /**
     * Returns the status code boxed, which is what onFailure receives.
     */
    protected Object setError() {
        return _statusCode;
    }

    protected Object setResult() {
        return _messageData;
    }

    public boolean workSerial() {
        return false;
    }

    public void updateDownloadProgress(int offset, int size) {

    }

    public void updateUploadProgress(int offset, int size) {

    }

    public String getRequestMethod() {
        return "POST";
    }

    /**
     * Milliseconds used for both the connect and read timeouts; the watchdog's 40 s delay is
     * separate.
     */
    public int getTimeOut() {
        return 40000;
    }

    /**
     * With _listener null, later main-thread handling calls only onFinish and skips onSuccess and
     * onFailure.
     */
    public void cancelRequest() {
        cancelled = true;
        _listener = null;
    }

    protected void writeOutputStream(Writer wr) throws Exception {};

    public ITMRequest getListener() {
        return _listener;
    }

    /**
     * Expects a JSON array whose first object has resultCode; 0 returns that object. Otherwise the
     * code goes into _statusCode and null is returned, and 45 with IP messaging support also runs
     * handleUserDisabled. Parse errors and an empty array throw.
     */
    protected JSONObject getJasonObject() throws Exception {
        JSONArray userResponse = new JSONArray((String) _messageData);
        JSONObject job = userResponse.getJSONObject(0);
        int status = job.getInt("resultCode");

        if (status == 0) {
            return job;
        } else {
            _statusCode = status;
            if (_statusCode == 45 && CommonUtils.getInstance(_context).getSupportIpMessaging()) {
                handleUserDisabled();
            }
        }
        return null;
    }

    protected void handleUserDisabled() {
        FlavorConfig flavor = new FlavorConfig();
        if (flavor.isNeedAppSettings()) {
            try {
                // execute is called directly, so this nested request runs on the current thread
                // without startWork's retries, thread choice or callbacks.
                TMNetworkManager.getInstance().getUserUpdatesRequest(_context, null).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logout();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getNumberOfTries()
    {
        return 1;
    }

    protected void logout() {
        // The token flavor goes through CommonUtils.handleUserDisabled with the app context;
        // otherwise it does a plain logout.
        if(FlavorConfig.instance().useToken())
            CommonUtils.handleUserDisabled(TeleMessageApp.getTeleMessageAppContext());
        else
            CommonUtils.logout();
    }

    public boolean isRunning() {
        return startRun;
    }

    /**
     * Subclasses override this to change headers. Under the token flavor it adds a Bearer header
     * from the current access token plus keep-alive headers.
     */
    protected void addCustomHeaders(HttpURLConnection urlConnect) {

        urlConnect.addRequestProperty("Accept", "application/json");
        urlConnect.addRequestProperty("Content-type", "application/x-www-form-urlencoded");

        if (FlavorConfig.instance().useToken()) {
            String token = TMCredentialsStore.getInstance().accessToken(_context);
            String authString = "Bearer " + token;
            urlConnect.addRequestProperty("Authorization", authString);
             urlConnect.setRequestProperty("Connection", "Keep-Alive");
             urlConnect.setRequestProperty("Keep-Alive", "header");
        }
    }

    /**
     * Clears only the retry count and cancel flag; _statusCode, startRun and the cleared listener
     * are left as they are.
     */
    public void reset() {
        retryNumber = 0;
        cancelled = false;
    }

    public String get_postString() {
        return _postString;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Called when a download to downloadUri does not end with 200.
     */
    protected void deleteFile() {}
}
