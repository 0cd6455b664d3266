/*
 * Downloads one URL to a local file on a worker thread and resumes an interrupted transfer when it
 * can. run first defers the task while the launch page is loading. It then calls download, tells
 * DownloadTaskListManager the task is done, and reports a mapped result through the callback.
 * download writes into a sibling temp file ending in .download and keeps its byte count in a
 * StreamDao record keyed by that temp path, so a later run can send a Range request and append. On
 * success the record is removed and the temp file is renamed to the target.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 文件下载任务。
 * 支持断点续传下载
 */
public class FileDownloadTask implements Runnable {

    private final String TAG="FileDownloadTask";
    /**
     * Used for the network availability check and to obtain the StreamDao instance.
     */
    private Context mContext;

    /**
     * 任务类型，分为FINISHED_SUCCESS 完成下载并成功，FINISHED_FAIL 完成下载任务但失败，UNFINISHED_UNBEGIN 没有开始，UNFINISHED_EXECUTING 已经开始但没有完成
     */
    public static enum DownloadTaskStatus {
        /**
         * 完成下载任务并成功
         */
        FINISHED_SUCCESS,
        /**
         * 完成下载任务但失败
         */
        FINISHED_FAIL,
        /**
         * 没有开始
         */
        UNFINISHED_UNBEGIN,
        /**
         * 已经开始但没有完成
         */
        UNFINISHED_EXECUTING
    }

    /**
     * Only run changes this; a task deferred by continueOrDoBackOption stays UNFINISHED_UNBEGIN.
     */
    private DownloadTaskStatus mStatus = DownloadTaskStatus.UNFINISHED_UNBEGIN;

    private String mUrl;
    private String mFilePath;
    private int mPriority;
    /**
     * Opaque to this class; it is handed back unchanged in onDownloadFinish.
     */
    private String mFlag;
    private DownloadTaskCallback mCallback;

    public FileDownloadTask(Context context, String url, String path, int prio, String flag, DownloadTaskCallback callback) {
        this.mContext = context;
        this.mUrl = url;
        this.mFilePath = path.startsWith("file://") ? path.substring("file://".length()) : path;
        this.mPriority = prio;
        this.mFlag = flag;
        this.mCallback = callback;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * 得到优先级
     */
    public int getPriority() {
        // Only stored and exposed here; nothing in this class reads the priority.
        return mPriority;
    }

    /**
     * 设置优先级
     * @param priority 优先级
     */
    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    @Override
    public void run() {
        // When deferred, the task has already moved itself back to the waiting list, so it returns
        // without any callback.
        if (!continueOrDoBackOption()) {
            return;
        }
        //添加下载标记
        mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
        int status = download();
        // The manager is notified before either callback, so the slot is released whether the
        // download failed or succeeded.
        callListManagerCallback();
        if(status!=0&&status!=1){//下载失败
            Logger.d(TAG,"receive other error!!!status>>>"+status+";url="+mUrl);
            mStatus=DownloadTaskStatus.FINISHED_FAIL;
            if(mCallback != null){
                // Collapses the detailed codes: status 5 (HTTP 404) becomes 3, and every other
                // failure, e.g. 20 or 10, becomes 2.
                int transformStatus =2;
                if(status==5){
                    transformStatus = 3;//状态5（404）返回错误3，其他错误都返回错误2
                }
                mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, transformStatus,status);
            }
            return;
        }
        mStatus=DownloadTaskStatus.FINISHED_SUCCESS;//下载成功
        if(mCallback != null){
            // Both 0 (downloaded now) and 1 (target already present) report 1; the raw status goes
            // in the last argument so the receiver can tell them apart.
            mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, 1,status);
        }
    }

    /**
     * 下载任务完成，回调给管理器
     */
    private void callListManagerCallback() {
        // Removes this task from the downloading list, then calls insertWaitingTasks on the same
        // manager.
        DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
        DownloadTaskListManager.getInstance().insertWaitingTasks();
    }

    /**
     * 加载启动页时，把任务放回等待列表
     */
    private boolean continueOrDoBackOption() {
        // A deferred task leaves the downloading list and rejoins the waiting list, so a later run
        // can start it again from the beginning.
        if (BaseInfo.isLoadingLaunchePage()) {
            // 从执行列表中删除
            DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
            DownloadTaskListManager.getInstance().addWaitingTasks(this);
            return false;
        }
        return true;
    }

    /**
     * Upper bound of the read buffer, 102400 bytes; smaller responses get a buffer of their own
     * size.
     */
    private static final int BUFFER_SIZE = 100 * 1024;
    //临时文件以rws模式打开
    private static final String MODE = "rws";
    /**
     * The partial file is mFilePath plus this suffix, and the same string is the key of its
     * database record.
     */
    private static final String TEMP_SUFFIX = ".download";

    /**
     * Blocks the calling thread. Returns 0 on success, 1 if a non-empty target exists, and another
     * code for each failure; the checks before the database opens return without touching the
     * network.
     */
    private int download() { //同步类型
        LogUtils.debugDownloadMsg("Download task begin : " + mUrl);

        int result = 0;

        /**检查基本条件*/
        if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {// SD卡错误
            LogUtils.debugDownloadMsg("sdcard error.");
            return 4;
        }
        File outputFile = new File(mFilePath);
        // A zero-length target is treated as absent and downloaded again.
        if (outputFile.exists() && outputFile.length() != 0) {
            LogUtils.debugDownloadMsg("Output file already exists. Skipping download." + mUrl);
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            LogUtils.debugDownloadMsg("network error." + mUrl);
            return 20;
        }
        if (!StorageUtils.checkAvailableStorage()) {
            LogUtils.debugDownloadMsg("ERROR --- SD卡内存空间不足10M" + mUrl);
            return 9;
        }

        /**
         * 判断是重新下载还是续传
         */
        File tempFile = null;
        RandomAccessFile randomAccessFile = null;
        InputStream inputStream = null;
        HttpResponse httpResponse = null;
        HttpClient httpClient = null;
        String tempPath = mFilePath + TEMP_SUFFIX;
        StreamDownloadModel downloadModel = null;
        boolean isWriteAppend = false;
        StreamDao dao=StreamDao.getInstance(mContext);
        // The database opened here is closed in the finally block below, which also runs for the
        // early returns inside the try.
        dao.openDateBase();
        try {
            downloadModel = dao.isExist(tempPath);
            // Only a record with some bytes already written counts as resumable; an exception
            // while looking it up leaves isWriteAppend false.
            if (downloadModel != null && downloadModel.getCompleteSize() > 0) {
                isWriteAppend = true;
            } else {
                isWriteAppend = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (isWriteAppend) {
                tempFile = new File(tempPath);
                // The record is discarded and the transfer restarts if the temp file is gone or
                // empty, or if the recorded progress exceeds the recorded length.
                if (!tempFile.exists()||tempFile.length()==0||downloadModel.getCompleteSize()>downloadModel.getLength()) {
                   dao.delete(downloadModel);
                    tempFile.delete();
                    isWriteAppend = false;
                } else {
                    randomAccessFile = new RandomAccessFile(tempFile, MODE);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            httpClient = getHttpClient();
            HttpGet httpUrl = new HttpGet(mUrl);
            httpUrl.setHeader("Connection", "Keep-Alive");
            if (isWriteAppend) {
                try {
                    // With completeSize 4096 and length 10000, the file pointer moves to 4096 and
                    // the request asks for "bytes=4096-10000".
                    randomAccessFile.seek(downloadModel.getCompleteSize());
                    httpUrl.addHeader(
                            "Range",
                            "bytes=" + downloadModel.getCompleteSize() + "-"
                                    + downloadModel.getLength());
                    Log.e(TAG, "断点续传：bytes=" + downloadModel.getCompleteSize() + "-"
                            + downloadModel.getLength() + "; url" + mUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    isWriteAppend = false;//如果续传过程中出现任何异常，就删除记录，重新下载
                    dao.delete(downloadModel);
                }
            }
            httpResponse = httpClient.execute(httpUrl);
            int code = httpResponse.getStatusLine().getStatusCode();
            if (isWriteAppend) {// 如果是续传
                // A resumed request accepts both 206 and 200; any other code ends the task with 5
                // for 404 or 2 otherwise. A 200 carries the whole body, so the file starts over.
                if (code == 206 || code == 200) {
                    //可以断点续传
                    if (code == 200) {
                        randomAccessFile.setLength(0);
                        downloadModel.setCompleteSize(0);
                    }
                } else {
                    Log.e(TAG, "断点 getStatusCode：" + code);
                    if (code == HttpStatus.SC_NOT_FOUND) {
                        return 5;
                    }
                    return 2;
                }
            }
            //如果不是续传、或续传时状态正确

            if (!isWriteAppend) {
                // Only codes 200 and 206 let a fresh download continue; 404 gives 5 and anything
                // else gives 2.
                if (code == 206 || code == 200) {
                } else {
                    Log.e(TAG, "getStatusCode：" + code);
                    LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " +
                            mUrl);
                    if (code == HttpStatus.SC_NOT_FOUND) {
                        return 5;
                    }
                    return 2;//如果不是续传，如果状态码不是正常值，就返回下载失败
                }
            }
            inputStream = httpResponse.getEntity().getContent();
            Header header=httpResponse.getFirstHeader("Content-Encoding");
            // When the body is gzip-encoded the stream is decompressed, so the bytes written and
            // counted are decompressed bytes.
            if(header!=null&&header.getValue().equalsIgnoreCase("gzip")){
                inputStream=new GZIPInputStream(new BufferedInputStream(inputStream));
            }
            if (!isWriteAppend) {//如果已经包含了临时文件，那么就不用新建临时文件了
                downloadModel = new StreamDownloadModel();
                downloadModel.setCompleteSize(0);
                // getContentLength is -1 when the server sends no length, and it is narrowed to
                // int before being stored.
                downloadModel.setLength((int) httpResponse.getEntity().getContentLength());
                downloadModel.setUrl(tempPath);
                dao.insert(downloadModel);
                try {
                    tempFile = new File(tempPath);
                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }
                    // If createNewFile returns false, it is called once more and the file is
                    // opened after a 5 ms pause instead of failing at once.
                    if (tempFile.createNewFile()) {
                        randomAccessFile = new RandomAccessFile(tempFile, MODE);
                    } else {
                        Logger.d("createNewFile false wait 5ms ");
                        tempFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                        randomAccessFile = new RandomAccessFile(tempFile, MODE);
                    }
                } catch (FileNotFoundException e) {
                    // A second attempt after a short pause; if opening still fails, the task
                    // returns 13.
                    try {
                        Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                        tempFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e1) {
                        }
                        randomAccessFile = new RandomAccessFile(tempFile, MODE);
                    } catch (FileNotFoundException e1) {
                        Logger.d("FileNotFoundException " + "文件创建失败" + e1.getMessage());
                        return 13;
                    }
                }
            }
            int size = (int) httpResponse.getEntity().getContentLength();
            // For a 5000-byte body the buffer is 5000 bytes; a 0 or -1 length falls back to the
            // full 102400.
            int bufferSize = Math.min(BUFFER_SIZE, size);//buffer最大为BUFFER_SIZE
            if (bufferSize == 0 || bufferSize == -1) {//长度未知时就把buffer设置为BUFFER_SIZE
                bufferSize = BUFFER_SIZE;
            }
            byte[] buffer = new byte[bufferSize];
            int len;
            // Starts at the resumed offset, or at 0 for a fresh download or after a 200 reset,
            // because setLength(0) also moves the file pointer back to 0.
            int completeSize =downloadModel.getCompleteSize();
            while ((len = inputStream.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, len);
                completeSize += len;
                // The record is updated after every chunk, and rws mode syncs each write, so an
                // interrupted run leaves a count that matches the bytes on disk.
                dao.update(tempPath, completeSize);
            }
            // The record is dropped before the rename, so a rename failure (code 12) leaves no
            // resume record, and the next run starts over.
            dao.delete(downloadModel);
            boolean success = tempFile.renameTo(outputFile);
            if (!success) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 等待后重试一次重命名
                if (!tempFile.renameTo(outputFile)) {
                    Logger.d("FileNotFoundException 文件重命名 错误");
                    return 12;
                }
            }
            LogUtils.debugDownloadMsg("Download task success : " + mUrl);
            result = 0;
        } catch (IllegalArgumentException e) {
            LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl
                    + "," + 3);
            e.printStackTrace();
            result = 3;
        } catch (SocketException e) {
            LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + mUrl
                    + "," + 3);
            e.printStackTrace();
            result = 16;
        } catch (ConnectTimeoutException e) {
            LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : "
                    + e.getMessage() + ";" + mUrl + "," + 7);
            e.printStackTrace();
            result = 7;
        } catch (SocketTimeoutException e) {
            LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : "
                    + e.getMessage() + ";" + mUrl + "," + 8);
            e.printStackTrace();
            result = 8;
        } catch (IOException e) {
            LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage()+e.toString()
                    + mUrl + "," + "路径=" + tempPath + "错误号=" + 10);
            e.printStackTrace();
            result = 10;
        } catch (Exception e) {
            LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + mUrl
                    + ",6");
            e.printStackTrace();
            result = 6;
        } finally {
            try {
                // An IOException from any close skips the closes after it and is not reported; the
                // result already chosen is still returned.
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if(dao!=null){
                    dao.closeDatabase();
                }
                if (httpClient != null) {
                    // Each download owns its client, so shutting down its connection manager here
                    // releases the connection.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (IOException e) {
                // intend to be left blank.
            }
        }
        return result;
    }

    public HttpClient getHttpClient() {
        // In milliseconds; with ConnManagerParams this bounds the wait for a free pooled
        // connection, not the network connect.
        int timeout = 1000;
        HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setTimeout(httpParams, timeout);
        ConnPerRoute connPerRoute = new ConnPerRouteBean(10);// 每个路由的最大连接数
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        // Stale checking is off, so a pooled connection is not tested before reuse.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpClientParams.setRedirecting(httpParams, true);
        // 设置超时时间
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        // A read stall longer than 10 s raises SocketTimeoutException (code 8), and a connect
        // attempt longer than 30 s raises ConnectTimeoutException (code 7).
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        return new DefaultHttpClient(httpParams);
    }

}
