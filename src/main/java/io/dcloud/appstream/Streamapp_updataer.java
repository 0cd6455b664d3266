/*
 * Checks for and installs updates of the running app, keeping its progress as JSON in a config
 * file so that a later start can resume. The constructor stores itself in the static updataHandle,
 * which the static mHandler uses, then loads the saved state, so it must run before
 * CheckStreamPlatformUpdata. That method posts the server's JSON to mHandler, which shows a dialog
 * unless the offered version was cancelled or installed before. The download button enqueues a
 * DownloadManager request, registers this receiver and saves the task. On completion, or later
 * through checkLocakDownloadedAPK, the downloaded file's package name and signatures are checked
 * before the installer is launched.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Streamapp_updataer extends BroadcastReceiver
{
	/**
	 * Set by each constructor call, so the static handler and its dialog callbacks act on the most
	 * recently built instance.
	 */
	public static Streamapp_updataer updataHandle = null;
	private static final int TASK_BEGIN = 1;
	public Activity mCurrentContext = null;
	/**
	 * In-memory id matched by onReceive. mDownloadTaskId holds the same id but is persisted, so
	 * checkLocakDownloadedAPK can find the file after a restart.
	 */
	public long currentDownTaskID = 0;
	public String mLastInstallVersion = null;
	public String mnLastCancleVersion = null;
	public String mCurrentUpdVersion = null;
	public long mDownloadTaskId = 0;
	public String mUpdataConfigFile = "StreamappUpdata.info";
	public String mAppRootPath = null;
	public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";
	public static String UPDATAINFO_CURRENTUPDVER = "CurUPDVer";
	public static String UPDATAINFO_DOWNLOADTASKID = "CurDownTaskID";
	public static String UPDATAINFO_LASTINSTALLVER = "LastInstallVer";
	public String mLocalAppUpdatafilePath = null;
	
	public Streamapp_updataer(Activity mact)
	{
		// The cast throws ClassCastException if the activity is not a StreamAppMainActivity.
		mCurrentContext = (StreamAppMainActivity)mact;
		updataHandle = this;
		mAppRootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
		// The file name is appended to the root path with no separator added.
		mLocalAppUpdatafilePath = mAppRootPath+mUpdataConfigFile;
		ReadUpdataConfig();
	}
	
	public boolean checkLocakDownloadedAPK()
	{ // 检查本地是否有已下载但未安装的apk，有则安装
		boolean bret = false;
		if(mCurrentUpdVersion != null)
		{
			//升级到的新版本不等于当前版本且不已经安装时提示安装
			String sCurApkVersion = StreamAppUtil.getPackageVersionName(mCurrentContext);
			// Example: the running version is "1.0", the saved update is "1.1" and the last
			// install is null. The versions differ and nothing was installed yet, so the file is
			// looked up. Once mLastInstallVersion is "1.1" this branch is skipped, so the
			// installer is not offered on every call.
			if(sCurApkVersion.compareTo(mCurrentUpdVersion) != 0 && (mLastInstallVersion ==  null || mLastInstallVersion.compareTo(mCurrentUpdVersion) != 0))
			{
				String sApkPath = getDownloadedFilePathByID(mDownloadTaskId);
				if(sApkPath != null && isUpdateOfThisApp(sApkPath))
				{
					installAPK(sApkPath,mCurrentContext);
					mLastInstallVersion = new String(mCurrentUpdVersion);
					SaveUpdataConfig();
					bret = true;
				}
			}
		}
		return bret;
	}
	
	public void setCurrentTaskId(long lTaskID)
	{
		currentDownTaskID = lTaskID;
	}
	
	@Override
	@SuppressLint("InlinedApi")	
	public void onReceive(Context context, Intent intent)
	{
		String sAction = intent.getAction();
		if(sAction != null && sAction.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		{
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Completion broadcasts for other downloads are ignored and leave the receiver
			// registered.
			if(id == currentDownTaskID)
			{
				String sApkPath = getDownloadedFilePathByID(id);
				if(sApkPath != null && isUpdateOfThisApp(sApkPath))
				{
					installAPK(sApkPath,mCurrentContext);
					mLastInstallVersion = new String(mCurrentUpdVersion);
					SaveUpdataConfig();
				}
				// The task's one completion, failed or not, ends the wait; the receiver is
				// unregistered from the context it was registered on.
				context.unregisterReceiver(this);
			}
		}
	}
	
	private void ReadUpdataConfig()
	{
		try
		{
			File hFileHandle = new File(mLocalAppUpdatafilePath);
			if(!hFileHandle.exists())
				return;
			FileInputStream fin = new FileInputStream(hFileHandle);
			if(fin != null)
			{
				byte[] buffer = new byte[fin.available()]; 
				fin.read(buffer);
				String AppinfoString = EncodingUtils.getString(buffer, "UTF-8");
				if(AppinfoString != null)
				{
					String AppInfo = StreamAppUtil.stringToUnicode(AppinfoString);
					if(AppInfo != null)
					{
						JSONObject json;
						try
						{
							json = new JSONObject(AppInfo);
							if(json != null)
							{
								// optString and optLong return "" and 0 for a missing key, so
								// absent fields come back as empty strings rather than null.
								mnLastCancleVersion = json.optString(UPDATAINFO_LASTCANCELVERSION);
								mCurrentUpdVersion = json.optString(UPDATAINFO_CURRENTUPDVER);
								mDownloadTaskId = json.optLong(UPDATAINFO_DOWNLOADTASKID);
								mLastInstallVersion = json.optString(UPDATAINFO_LASTINSTALLVER);
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				fin.close();
			}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}
	
	private JSONObject getNewUpdataJsonObj()
	{
		JSONObject outJosnObj = new JSONObject();
		if(outJosnObj != null)
		{
			try
			{
				// Android's JSONObject.put removes the key when the value is null, so an unset
				// version is not written and reads back as "" in ReadUpdataConfig.
				outJosnObj.put(UPDATAINFO_LASTCANCELVERSION, mnLastCancleVersion);
				outJosnObj.put(UPDATAINFO_CURRENTUPDVER, mCurrentUpdVersion);
				outJosnObj.put(UPDATAINFO_DOWNLOADTASKID, mDownloadTaskId);
				outJosnObj.put(UPDATAINFO_LASTINSTALLVER,mLastInstallVersion);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return outJosnObj;
	}
	
	/**
	 * Overwrites the config file with the current four fields, creating its directory and the file
	 * first if needed. Failures are only printed, so the in-memory state stays as it was set.
	 */
	final void SaveUpdataConfig()
	{
		JSONObject jsObj = getNewUpdataJsonObj();
		if(jsObj != null)
		{
			String pStorageJsonString = jsObj.toString();
			try
			{
				File hFileHandle = new File(mLocalAppUpdatafilePath);
				if(!hFileHandle.exists())
				{
					// 不存在则重新生成配置文件
					File destDir = new File(mAppRootPath);
					if (!destDir.exists())
					{
					   destDir.mkdirs();
					}
					hFileHandle.createNewFile();
				}
				FileOutputStream fsave = new FileOutputStream(hFileHandle);
				if(fsave != null)
				{
					byte[] buffer = pStorageJsonString.getBytes();
					fsave.write(buffer);
					fsave.close();
				}
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	private String getDownloadedFilePathByID(long id)
	{
		String sFilePath = null;
		DownloadManager downloadManager = (DownloadManager) mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query=new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = downloadManager.query(query);
		   int columnCount = cursor.getColumnCount();
		   // With the id filter the cursor has at most one row. Each column name is compared to
		   // find the local file name, and null is returned if the download no longer exists.
		   while(cursor.moveToNext())
		   {
		       for(int j=0;j<columnCount;j++){         
		           String columnName = cursor.getColumnName(j);
		           // 取出下载文件的本地路径
		          if(columnName.equals(DownloadManager.COLUMN_LOCAL_FILENAME)){
		               sFilePath =cursor.getString(j);
		          }
		       }
		   }
		cursor.close();
		return sFilePath;
	}
	
	// 校验下载的apk与当前应用包名一致且签名相同
	private boolean isUpdateOfThisApp(String sApkPath)
	{
		try
		{
			PackageManager pm = mCurrentContext.getPackageManager();
			String sSelfPackage = mCurrentContext.getPackageName();
			PackageInfo apkInfo = pm.getPackageArchiveInfo(sApkPath, PackageManager.GET_SIGNATURES);
			if(apkInfo == null || !sSelfPackage.equals(apkInfo.packageName))
				return false;
			if(apkInfo.signatures != null && apkInfo.signatures.length > 0)
			{
				PackageInfo selfInfo = pm.getPackageInfo(sSelfPackage, PackageManager.GET_SIGNATURES);
				if(selfInfo == null || selfInfo.signatures == null)
					return false;
				// Every signature of the archive must equal one of the installed app's signatures.
				// Any failure, including a package lookup that throws, yields false.
				for(Signature apkSig : apkInfo.signatures)
				{
					boolean bFound = false;
					for(Signature selfSig : selfInfo.signatures)
					{
						if(apkSig.equals(selfSig))
						{
							bFound = true;
							break;
						}
					}
					if(!bFound)
						return false;
				}
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	private void installAPK(String sUrl,Context context)
	{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The flag lets the installer start in its own task. The data is a file Uri typed as
			// an Android package archive.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(sUrl)), "application/vnd.android.package-archive");
			context.startActivity(intent);
	}
	
	public void CheckStreamPlatformUpdata(String sPlatUpdataJson,Activity mActivity)
	{
		// mCurrentContext holds the new activity before the message is sent, so the dialog is
		// built on it from whatever thread this is called.
		mCurrentContext = mActivity;
		Message msg = mHandler.obtainMessage(TASK_BEGIN); //创建Message对象	
		msg.obj = sPlatUpdataJson;
		mHandler.sendMessage(msg); //发送Message对象
	}
	
	/**
	 * A Handler built with no Looper argument is bound to the thread that creates it, here the
	 * thread that first initializes this class, so dialogs are built and shown on that thread.
	 */
	static Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case TASK_BEGIN:
					{
						try
						{
							String sPlatUpdataJson = (String)msg.obj;
							JSONObject updJson = new JSONObject(sPlatUpdataJson);
							if(updJson != null)
							{
								// Only status 1 means an update is offered. Any other value, or a
								// missing key read as 0, does nothing.
								final int nStatus = updJson.optInt("status");
								if(nStatus == 1)
								{ // 有跟新存在
									final String mStreamPlatfromUpdUrl = updJson.optString("url");
									final String sStreamPlatformUpdDesc = updJson.optString("desc");
									final String sStreamPlatformNewVersion = updJson.optString("version");
									// Example: a saved cancel of "2.0" and an offer of "2.0"
									// return silently, while an offer of "2.1" shows the dialog.
									if((updataHandle.mnLastCancleVersion != null && sStreamPlatformNewVersion.compareTo(updataHandle.mnLastCancleVersion) == 0) || 
											(updataHandle.mLastInstallVersion != null && updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion) == 0))
									{
										// 上次曾经取消过当前更新的相同版本或者当前最后一次安装的同一个更新，则不在提示更新
										return;
									}
									final AlertDialog pUpdAlert = 
											  new AlertDialog.Builder(updataHandle.mCurrentContext).create();
									if(pUpdAlert != null)
									{
										pUpdAlert.setTitle("更新");
										pUpdAlert.setMessage(sStreamPlatformUpdDesc);
										pUpdAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "下载安装", new DialogInterface.OnClickListener()
										{
											@SuppressLint("InlinedApi")
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												pUpdAlert.dismiss();
												if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
												{ // 系统版本高于API 9时使用系统下载功能
													DownloadManager downlaodermanager = (DownloadManager)updataHandle.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
													Uri uri = Uri.parse(mStreamPlatfromUpdUrl);
													DownloadManager.Request request = new DownloadManager.Request(uri);
													// 设置下载任务对象属性
													request.setTitle(StreamAppUtil.getAppName(updataHandle.mCurrentContext)+" "+sStreamPlatformNewVersion);
													request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI );
													request.setVisibleInDownloadsUi(true);  
													request.setAllowedOverRoaming(false);
													request.setMimeType("application/vnd.android.package-archive");
													// 从下载链接中获取当前下载文件名称
													int start = mStreamPlatfromUpdUrl.lastIndexOf("/");
													String sFileName = mStreamPlatfromUpdUrl.substring(start+1);
													request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
													//添加下载任务，并返回任务ID
													long id = downlaodermanager.enqueue(request);
													//注册下载完成广播
													IntentFilter filter =new IntentFilter();
													filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
													// The receiver is registered on the activity
													// context. onReceive unregisters it through the
													// context it receives once the matching task
													// completes.
													updataHandle.mCurrentContext.registerReceiver(updataHandle, filter);
													//记录当前下载更新的版本
													updataHandle.mCurrentUpdVersion = sStreamPlatformNewVersion;
													// 纪录当前下载任务ID
													updataHandle.mDownloadTaskId = id;
													// Saving keeps the id for checkLocakDownloadedAPK
													// after a restart, and setCurrentTaskId sets the id
													// that onReceive matches.
													updataHandle.SaveUpdataConfig();
													updataHandle.setCurrentTaskId(id);
												}
												else
												{ // 老版本直接运行浏览器下载
													// Every backslash is stripped from the URL before it
													// is opened in a viewer, so "a\b" becomes "ab".
													String url = removeString(mStreamPlatfromUpdUrl,"\\");
													Intent i = new Intent(Intent.ACTION_VIEW);
													i.setData(Uri.parse(url));
													updataHandle.mCurrentContext.startActivity(i);
												}
											}
										});
										pUpdAlert.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												pUpdAlert.dismiss();
												// Persisting the cancelled version makes the version
												// check before the dialog skip this same version
												// later.
												updataHandle.mnLastCancleVersion = sStreamPlatformNewVersion;
												updataHandle.SaveUpdataConfig();
											}
										});
										pUpdAlert.show();
									}
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				    break;
			}
			// Runs after each message, handled or not, but the early return for a suppressed
			// version skips it.
			super.handleMessage(msg);
		}
	
	     // 从s1中去掉s2里出现的所有字符
	     final String removeString(String s1, String s2) 
	     {
		     // Compacts s1 in place: t is the write position and advances only for characters
		     // absent from the set built from s2. Example: with s1 "a\b\c" and s2 "\", the kept a,
		     // b and c give t = 3 and the result "abc".
		     char[] thisChars = s1.toCharArray();
		     HashMap<String,String> hashTable = new HashMap<String, String>();
		     for(int i = 0;i<s2.length(); i++){
		       hashTable.put(s2.charAt(i)+"", "");
		     }
		     int t=0;
		   for(int i = 0; i<thisChars.length; i++)
		   { 
		    String curChar = thisChars[i]+"";
		    String res = hashTable.get(curChar);
		    if(res == null)
		    {
		     thisChars[t] = thisChars[i];
		     t++;
		    }
		   }
		   StringBuilder sb = new StringBuilder();
		   for(int i = 0; i<t; i++)
		   {
		    sb.append(thisChars[i]);
		   }
		   return sb.toString();
		}

	};
}
