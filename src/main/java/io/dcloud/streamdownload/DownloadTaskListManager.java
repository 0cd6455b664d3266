/*
 * Keeps one process-wide download queue with a waiting list and a downloading list, dispatching at
 * most three tasks at a time to a thread pool. Tasks are identified by url: scheduling a url that
 * is already known only changes its priority instead of adding a duplicate. Dispatch picks the
 * waiting task with the smallest priority value. A slot frees only when removeDownloadingTasks is
 * called, and a later insertWaitingTasks call then fills it. All list changes happen in
 * synchronized methods on the single instance.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载任务列表管理器。负责管理下载任务队列<br>
 * 下载任务列表中将之前包含的下载任务列表进行归类管理。<br>
 * 单例模式。<br>
 */
public class DownloadTaskListManager {

    /**
     * 单例
     */
    private static DownloadTaskListManager sInstance;

    /**
     * 最大等待任务数量
     */
    private static final int WAITING_TASK_MAX_COUNT = 10000;

    /**
     * Smaller values mean higher priority; only values below this bound can be picked by
     * getHighestPriorityWaitingTask.
     */
    public static final int MAX_TASK_PRIORITY = 9999;

    /**
     * 保存正在执行的下载任务列表
     */
    private List<FileDownloadTask> mDownloadingTasks;

    /**
     * 保存等待下载的下载任务列表
     */
    private List<FileDownloadTask> mWaitingTasks;

    /**
     * The cached pool itself is unbounded; concurrency is limited only by counting
     * mDownloadingTasks against MAX_KERNEL_EXECUTOR_TASK_COUNT.
     */
    private ExecutorService mKernelExecutor;

    /**
     * 能够立即参与下载的线程数量
     */
    private static final int MAX_KERNEL_EXECUTOR_TASK_COUNT = 3;

    /**
     * 获取DownloadTaskListManager的实例
     * @return DownloadTaskListManager的实例
     */
    public static DownloadTaskListManager getInstance(){
        // Created lazily on first use.
        if (sInstance == null){
            sInstance = new DownloadTaskListManager();
        }
        return sInstance;
    }

    /**
     * 构造函数
     */
    private DownloadTaskListManager(){
        mDownloadingTasks = new ArrayList<FileDownloadTask>();
        mWaitingTasks = new ArrayList<FileDownloadTask>();
        mKernelExecutor = Executors.newCachedThreadPool();
    }

    /**
     * 找到当前优先级最高的等待中任务<br>
     * 优先级相同时选择列表中靠前的任务
     * @return 优先级最高(优先级值较小)的等待中任务
     */
    private synchronized FileDownloadTask getHighestPriorityWaitingTask(){
        // Starting at the bound means only priorities below it qualify; if none do, null is
        // returned and the caller dispatches nothing.
        int currentHighestPriority = MAX_TASK_PRIORITY;
        FileDownloadTask currentHighestPriorityTask = null;
        for (FileDownloadTask downloadTask : mWaitingTasks){
            // Strict comparison keeps the earliest task among equals: priorities [5, 1, 1] select
            // the first 1.
            if (downloadTask.getPriority() < currentHighestPriority){
                currentHighestPriority = downloadTask.getPriority();
                currentHighestPriorityTask = downloadTask;
            }
        }
        return currentHighestPriorityTask;
    }

    public synchronized void removeTask(List<DownloadTaskInfo> infos){
        for (DownloadTaskInfo downloadTaskInfo : infos){
            removeTask(downloadTaskInfo);
        }
    }
    
    /**
     * 将指定任务从等待任务列表中删除
     * @param info 被删除包含下载任务信息的任务信息
     */
    public synchronized boolean removeTask(DownloadTaskInfo info){
        // Only waiting tasks can be removed; a task already handed to the executor keeps running.
        FileDownloadTask waitingTask = getTaskInWaitingList(info.url);
        if (waitingTask != null){
            mWaitingTasks.remove(waitingTask);
            return true;
        }
        return false;
    }

    public synchronized void resetTaskPriority(List<DownloadTaskInfo> infos){
        for (DownloadTaskInfo downloadTaskInfo : infos){
            resetTaskPriority(downloadTaskInfo);
        }
    }

    /**
     * 重置任务的优先级<br>
     * 若存在等待中任务则对其优先级进行重置即可。若不存在等待中任务查看下载中任务中是否存在目标任务<br>
     * 对下载中任务的优先级进行重置。<br>
     * 若等待/下载中任务都不存在则不做任何操作
     * @param info 任务的信息
     * @return 成功或失败
     */
    public synchronized boolean resetTaskPriority(DownloadTaskInfo info){
        // The waiting list is searched first; a true result also tells scheduleTask(s) that the
        // url is already known.
        FileDownloadTask waitingTask = getTaskInWaitingList(info.url);
        if (waitingTask != null){
            waitingTask.setPriority(info.priority);
            return true;
        } else {
            FileDownloadTask downloadTask = getTaskInDownloadList(info.url);
            if (downloadTask != null){
                downloadTask.setPriority(info.priority);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 根据给定的任务信息列表，进行任务调度
     * @param cx
     * @param infos
     */
    public synchronized void scheduleTasks(Context cx, List<DownloadTaskInfo> infos) {
        LogUtils.debugDownloadMsg("DownloadTaskListManager#scheduleTasks");
        for (DownloadTaskInfo downloadTaskInfo : infos){
            // A known url gets only its priority updated, so the same url is never queued twice
            // through this path.
            if (resetTaskPriority(downloadTaskInfo)){
                // 做优先级重置处理
                continue;
            }
            // Once the limit is exceeded the remaining infos are dropped, but tasks already added
            // are still dispatched below.
            if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT){
                break;
            }
            FileDownloadTask task = downloadTaskInfo.createDownloadTask(cx);
            addWaitingTasks(task);
        }
        // Dispatching once after the whole batch lets the highest-priority task of the batch start
        // first.
        insertWaitingTasks();
    }

    /**
     * 根据给定的下载任务信息，进行单个任务的调度
     * @param cx 下载服务的Context
     * @param info 下载任务的各种参数
     * @return true表示放入了等待队列，false表示无法加入等待队列
     */
    public synchronized boolean scheduleTask(Context cx, DownloadTaskInfo info){
        // Returns true both when a new task was queued and when an existing task only had its
        // priority updated.
        if (!resetTaskPriority(info)){
            if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT){
                return false;
            }
            FileDownloadTask task = info.createDownloadTask(cx);
            addWaitingTasks(task);
            insertWaitingTasks();
        }
        return true;
    }

    /**
     * 将指定任务添加到等待下载任务列表中去
     * @param task 被添加的任务
     */
    public synchronized void addWaitingTasks(FileDownloadTask task){
        // No duplicate check here; callers check for the url with resetTaskPriority first.
        mWaitingTasks.add(task);
    }

    /**
     * 将列表中的任务插入到下载中任务内容中去进行下载
     */
    public synchronized void insertWaitingTasks(){
        // 若不是加载首页的情况下，才进行添加
        if (!BaseInfo.isLoadingLaunchePage()){
            // Example: with 1 task downloading and 5 waiting, 2 slots are idle and 2 tasks are
            // started; while the launch page is loading nothing is started and tasks wait for a
            // later call.
            int idleThreadNum = MAX_KERNEL_EXECUTOR_TASK_COUNT - mDownloadingTasks.size();
            int insertTaskNum = Math.min(idleThreadNum, mWaitingTasks.size());
            for (int i = 0; i < insertTaskNum; i++){
                insertNextTaskToKernel();
            }
        }
    }

    /**
     * 将列表中到下一个任务插入到下载中任务内容中去进行下载
     */
    private synchronized void insertNextTaskToKernel(){
        // Re-checks the limit so each call starts at most one task and never goes past three
        // running.
        if (!mWaitingTasks.isEmpty() && mDownloadingTasks.size() < MAX_KERNEL_EXECUTOR_TASK_COUNT){
            FileDownloadTask currentHighestPriorityTask = getHighestPriorityWaitingTask();
            if (currentHighestPriorityTask != null){
                mKernelExecutor.execute(currentHighestPriorityTask);
                mDownloadingTasks.add(currentHighestPriorityTask);
                // Moving the task between lists happens under the same lock as the count check, so
                // concurrent callers cannot overfill the slots.
                mWaitingTasks.remove(currentHighestPriorityTask);
            }
        }
    }
    
    /**
     * 从下载中任务列表中删除指定任务
     * @param task 删除的任务
     */
    public synchronized void removeDownloadingTasks(FileDownloadTask task){
        // Frees a slot but starts nothing; insertWaitingTasks must be called afterwards for the
        // next waiting task to run.
        mDownloadingTasks.remove(task);
    }

    /**
     * Not synchronized itself; in this class it is called only from synchronized methods, which
     * guard list access.
     */
    private FileDownloadTask getTaskInDownloadList(String url) {
        for (FileDownloadTask downloadTask : mDownloadingTasks){
            if (downloadTask.getUrl().equals(url)){
                return downloadTask;
            }
        }
        return null;
    }

    private FileDownloadTask getTaskInWaitingList(String url) {
        for (FileDownloadTask downloadTask : mWaitingTasks){
            if (downloadTask.getUrl().equals(url)){
                return downloadTask;
            }
        }
        return null;
    }
    
    /**
     * 包含下载任务必须执行到参数的类<br>
     * 用于传递下载任务信息
     */
    public static class DownloadTaskInfo{
        
        public String url;
        public String filePath;
        /**
         * Defaults to 0, the highest priority the selection can pick.
         */
        public int priority = 0;
        public String flag = "";
        public DownloadTaskCallback callback;
        
        public DownloadTaskInfo(){
            
        }
        
        public DownloadTaskInfo(String url, String filePath, int priority, String flag, DownloadTaskCallback callback){
            this.url = url;
            this.filePath = filePath;
            this.priority = priority;
            this.flag = flag;
            this.callback = callback;
        }
        
        public FileDownloadTask createDownloadTask(Context cx){
            // Builds a new task from the current field values; the manager then holds that task,
            // not this info object.
            return new FileDownloadTask(cx, url, filePath, priority, flag, callback);
        }
        
    }
    
    
}
