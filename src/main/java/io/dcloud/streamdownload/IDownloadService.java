/*
 * A hand-written Binder interface for the download service. Stub registers itself under
 * DESCRIPTOR, and asInterface hands back that same object when the binder lives in this process.
 */
package io.dcloud.streamdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 下载服务接口；服务与调用者在同一进程
 */
public interface IDownloadService extends IInterface {

	void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException;

	void scheduleAppTask(String appid) throws RemoteException;

	void removeAppTask(String appid) throws RemoteException;

	void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "io.dcloud.streamdownload.IDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadService asInterface(IBinder obj) {
			// queryLocalInterface yields the interface only for a binder created in this process
			// with this descriptor. For any other binder the result is null.
			return obj == null ? null : (IDownloadService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
