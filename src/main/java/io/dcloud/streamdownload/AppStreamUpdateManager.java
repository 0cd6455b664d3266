/*
 * Checks a remote endpoint for a newer package, downloads it and applies it to one app's files on
 * disk. requestCheckUpdate queries on a new thread and reports the result. downloadUpdateFile then
 * queues the package through DownloadTaskListManager as update.wgt (full) or update.wgtu
 * (incremental) in the app's root directory. needImplementUpdate and implementUpdate later look
 * for those same file names and apply the package to the www directory. The only state shared
 * between steps is these files and the temporary updateDir directory.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流应用更新管理器。负责处理流应用更新的请求流程
 */

public class AppStreamUpdateManager implements IReflectAble{

    /**
     * 用于升级的wgtu资源名称
     */
    private static final String UPDATE_WGTU_FILE_NAME = "update.wgtu";
    /**
     * 用于升级的wgt资源名称
     */
    private static final String UPDATE_WGT_FILE_NAME = "update.wgt";
    
    /**
     * 判断指定appid是否需要更新。<br>
     * 只要程序根目录下存在update.wgt或update.wgtu文件，就表示需要更新
     *
     * @param appid 被判断的应用服务的appid
     * @return true表示需要更新，false表示不需要更新
     */
    public static boolean needImplementUpdate(String appid) {
        // Both packages sit in the app root directory, beside www rather than inside it, and the
        // presence of either one counts.
        File wgtFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
        File wgtuFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
        return wgtuFile.exists() || wgtFile.exists();
    }
    
    /**
     * 实施应用更新
     * @param appid 需要进行更新的应用appid
     * @return 是否更新成功
     */
    public static boolean implementUpdate(String appid){
        File wgtuFile = new File(AppidUtils.getAppFilePathByAppid(appid) +  "/" + UPDATE_WGTU_FILE_NAME);
        File wgtFile = new File(AppidUtils.getAppFilePathByAppid(appid) +  "/" + UPDATE_WGT_FILE_NAME);
        // wgtu is tested first, so if both files exist only the wgtu is applied and update.wgt
        // stays on disk, keeping needImplementUpdate true.
        if (wgtuFile.exists()){
            // 更新wgtu
            return implementWgtuUpdate(appid);
        } else if (wgtFile.exists()){
            // 更新wgt
            return implementWgtUpdate(appid);
        }
        // Neither package exists, so nothing on disk is touched.
        return false;
    }

    /**
     * 实施wgtu更新
     * @param appid 需要更新的应用appid
     * @return 是否更新成功
     */
    private static boolean implementWgtuUpdate(String appid){
        File wgtuFile = new File(AppidUtils.getAppFilePathByAppid(appid) +  "/" + UPDATE_WGTU_FILE_NAME);
        // Same updateDir location that implementWgtUpdate uses; the trailing slash lets file names
        // be appended directly.
        String unZipDir = AppidUtils.getAppFilePathByAppid(appid) + "/" + "updateDir" + "/";
        String appDir = AppidUtils.getWWWFilePathByAppid(appid);
        InputStream is = null;
        XmlUtil.DHNode removeEle = null;
        // Any failure in unzipping or parsing returns false before any file under appDir is
        // changed.
        try {
            // 解压
            ZipUtils.upZipFile(wgtuFile, unZipDir);
            // 解析新版本信息
            is = DHFile.getInputStream(DHFile.createFileHandler(unZipDir + BaseInfo.WGTU_UPDATE_XML));
            // removeEle stays null when the XML has no root or no remove element, and the later
            // null check then skips deletion.
            XmlUtil.DHNode wgtuEle = XmlUtil.XML_Parser(is);
            if (wgtuEle != null) {
                removeEle = XmlUtil.getElement(wgtuEle, "remove");
            }
        } catch ( Exception e) {
            return false;
        } finally {
            IOUtil.close(is);
        }
        // 覆盖文件
        DHFile.copyFile(unZipDir + "www" + "/", appDir);
        // 删除原应用文件
        ArrayList<XmlUtil.DHNode> items = XmlUtil.getElements(removeEle, "item");
        if (items != null && !items.isEmpty()){
            final int itemCount = items.size();
            for (int i = 0; i < itemCount; ++i){
                XmlUtil.DHNode itemEle = items.get(i);
                // Item paths are relative to appDir: path "js/old.js" gives appDir/js/old.js,
                // while "../x" resolves outside and is skipped by the check below.
                String removeFilePath = appDir + "/" + XmlUtil.getAttributeValue(itemEle, "path");
                if (!isInsideDir(appDir, removeFilePath)) {
                    continue;
                }
                // A failed deletion is only logged; the loop goes on and the update is still
                // reported as successful.
                try {
                    DHFile.deleteFile(removeFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 删除无用文件
        wgtuFile.delete();
        StorageUtils.delete(new File(unZipDir));
        return true;
    }

    /**
     * 判断指定路径是否位于给定目录之内
     * @param baseDir 目录
     * @param path 被判断的路径
     * @return true表示位于目录之内
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and links; adding the separator stops a prefix match,
            // so with base /a/www the target /a/www2/x is rejected.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so its item is skipped.
            return false;
        }
    }

    /**
     * 实施wgt更新
     * @param appid 需要更新的应用appid
     * @return 是否更新成功
     */
    private static boolean implementWgtUpdate(String appid){
        File wgtFile = new File(AppidUtils.getAppFilePathByAppid(appid) +  "/" + UPDATE_WGT_FILE_NAME);
        String appDir = AppidUtils.getWWWFilePathByAppid(appid);
        // Stays true unless unzipping or file handling throws.
        boolean succeed = true;
        final File appDirFile = new File(appDir);
        final File unZipDir = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + "updateDir");
        try {
            // 释放更新文件，先解压到 updateDir，成功后才替换原程序文件
            ZipUtils.upZipFile(wgtFile, unZipDir.getPath());
            // 删除原程序文件
            StorageUtils.delete(appDirFile);
            // The old www is removed first so the extracted tree can take its name; renameTo's
            // boolean result does not affect succeed.
            unZipDir.renameTo(appDirFile);
            // 删除无用文件
            wgtFile.delete();
        } catch (ZipException e) {
            succeed = false;
            e.printStackTrace();
        } catch (IOException e) {
            succeed = false;
            e.printStackTrace();
        }
        // After a successful rename updateDir no longer exists; after a failure this clears any
        // partial extraction.
        StorageUtils.delete(unZipDir);
        return succeed;
    }

    /**
     * 请求应用更新检测
     * @param context 所在的Activity，用于读取应用信息
     * @param oldVersion 当前应用的版本
     * @param callback 请求执行后的回调
     */
    public static void requestCheckUpdate(final Context context, final String appid, final String oldVersion, final CheckUpdateCallback callback){
        // The network request runs on a new thread, and the callback is invoked on that worker
        // thread, not the main thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                boolean needUpdate = false;
                // Defaults reported when there is no update or the request fails: no update, type
                // 1 (wgtu), empty url and version.
                int type = 1;
                String url = "";
                String updateVersion = "";
                // A null oldVersion skips the request, but the callback is still called with
                // needUpdate false.
                if (oldVersion != null){
                    HttpParams httpParams = new BasicHttpParams();
                    // Ten second connect and read timeouts bound how long the callback can be
                    // delayed by the server.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                    HttpConnectionParams.setSoTimeout(httpParams, 10000);
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    HttpGet httpGet = new HttpGet(AppStreamUpdateUtils.getCheckUpdateUrl(context, appid, oldVersion));
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        InputStream in = response.getEntity().getContent();

                        String jsonStr= getStringFromInputstream(in);
                        if(jsonStr != null){
                            JSONObject jsonObj= new JSONObject(jsonStr);
                            // status, type and url are required: a missing key throws
                            // JSONException, which is caught, so the defaults are reported;
                            // version is optional and becomes "" when absent.
                            int jsonStatus = jsonObj.getInt("status");
                            String jsonType = jsonObj.getString("type");
                            String jsonUrl = jsonObj.getString("url");
                            // Example: {"status":1,"type":"wgt","url":"u","version":"1.1"} gives
                            // needUpdate true, type 0; any type other than "wgt" keeps type 1.
                            if (jsonStatus == 1){
                                needUpdate = true;
                                url = jsonUrl;
                                updateVersion = jsonObj.optString("version");
                                if (jsonType.equals("wgt")){
                                    type = 0;
                                }
                            }
                        }


                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                    } catch(Exception e){
                    }
                }
                callback.onCheckUpdate(needUpdate, type, url, oldVersion, updateVersion);
            }
        };
        new Thread(r).start();
    }

    /**
     * 下载应用升级的更新资源
     * @param cx 用于创建下载任务的Context
     * @param appid 需要升级的应用appid
     * @param url 资源对应的URL
     * @param oldVersion 老版本号
     * @param updateVersion 更新版本号
     * @param type 更新类型，type = 0表示更新wgt，type = 1表示更新wgtu
     * @param callback 资源下载完成的回调
     */
    public static void downloadUpdateFile(Context cx, String appid, String url, String oldVersion, String updateVersion, int type, final UpdateFileDownloadCallback callback){
        final DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
        final DownloadTaskCallback downloadCallback = new DownloadTaskCallback() {

            @Override
            public void onDownloadFinish(String url, final String filePath, String flag, int status, int code) {
                // Download status 1 is the only value treated as success.
                final boolean downloadSucceed = status == 1;
                Runnable r = new Runnable() {
                    
                    @Override
                    public void run() {
                        callback.onUpdateFileDownload(downloadSucceed, filePath);
                    }
                };
                // Posting to the main looper makes the download callback run on the UI thread.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(r);
            }
        };
        // type 0 maps to update.wgt and any other value to update.wgtu, the names implementUpdate
        // looks for.
        if (type == 0){
            info.filePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME;
        } else {
            info.filePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME;
        }
        // Lower values run first in DownloadTaskListManager; if this url is already queued or
        // downloading, scheduleTask only updates its priority.
        info.priority = 1;
        info.url = url;
        info.callback = downloadCallback;
        DownloadTaskListManager.getInstance().scheduleTask(cx, info);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; returns null when the stream is null or
     * reading fails.
     */
    private static String getStringFromInputstream(InputStream in) {
        String content = null;
        if (in != null){

            try {


                content = new String(IOUtil.getBytes(in), "UTF-8");
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return content;
    }
    
    /**
     * 用于接收应用更新检测请求回调的监听器
     *
     */
    public interface CheckUpdateCallback{
        
        /**
         * 当应用检测请求结束时调用此函数
         * @param needUpdate true表示需要更新，false表示不需要更新
         * @param type 如果需要更新，该参数表示应用升级时的资源类型。0表示wgt，1表示wgtu
         * @param url 如果需要更新，该参数表示下载升级资源时的URL
         * @param oldVersion 当前应用的旧版本号
         * @param updateVersion 如果需要更新，该参数表示应用更新后的版本号
         */
        public void onCheckUpdate(boolean needUpdate, int type, String url, String oldVersion, String updateVersion);
    }
    
    /**
     * 用于接收应用更新文件下载完成的监听器
     *
     */
    public interface UpdateFileDownloadCallback{
        
        /**
         * 当应用更新资源下载完毕后，调用该函数，回调下载信息
         * @param succeed 下载是否成功
         * @param filePath 下载到本地的文件名
         */
        public void onUpdateFileDownload(boolean succeed, String filePath);
    }
    
}
