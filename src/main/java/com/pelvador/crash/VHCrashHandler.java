/*
 * Installs itself as the default uncaught-exception handler, writes a text report for each crash,
 * can record crash statistics, and uploads saved reports from a background thread. init(config,
 * app) creates one shared instance, and its constructor starts a HandlerThread. The WorkHandler on
 * that thread re-checks the installation every five seconds for eleven checks, and it scans and
 * uploads crash files ten seconds after start, or right after a crash when immediate upload is on.
 * uncaughtException builds the report through handleCrash and then forwards the crash to the
 * handler that was the default before. uploadCrashCount grows with each upload attempt and limits
 * how many crashes get recorded.
 */
package com.pelvador.crash;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelvador.crash.utils.CrashAnalyzer;
import com.pelvador.crash.utils.CrashUtils;
import com.pelvador.crash.utils.EXCrashInfo;
import com.pelvador.crash.utils.InternalUtils;
import com.pelvador.crash.utils.MemoryUtil;
import com.pelvador.crash.utils.ReinforcementUtil;
import com.pelvador.crash.utils.StatAnalyzer;
import com.pelvador.crash.utils.UploadUtil;
import com.pelvador.crash.utils.VHDeviceUtils;
import com.pelvador.crash.utils.VHFileUtils;
import com.pelvador.crash.utils.VLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * 当发生未捕获异常时，捕获，分析，分类，上传
 */
public class VHCrashHandler implements Thread.UncaughtExceptionHandler{
    public final static String TAG = VHCrashHandler.class.getSimpleName();

    private static final String MSGOFUNINITED = "are you invoked init method?";

    /**
     * The Application supplies storage paths, device and process details, and the context for
     * statistics events.
     */
    private Application mInstance;

    private WorkHandler mHandler;

    /**
     * The default handler captured just before this one was installed; it receives every crash
     * after this one has handled it.
     */
    private Thread.UncaughtExceptionHandler mSystemHandler;

    private ICrashConfig mConfig;

    private static final int INIT_WORK_WHAT = 1;

    private static final int SCAN_EXIT_FILE_WHAT = 2;

    /**
     * With 10, isInject removes the pending check on its eleventh call, so the installation is
     * checked eleven times, about fifty seconds in all.
     */
    private static final int THRESHOLD = 10;

    private static final long CHECK_DELAY = 5000L;

    public boolean debug;

    /**
     * Copied from the config during init so that it can be read without an instance.
     */
    public static String mCrashRootDir;

    /**
     * Increased in scanCrashFiles on the worker thread and read in uncaughtException on the
     * crashing thread.
     */
    private int uploadCrashCount = 0;

    /**
     * Static so it can be set before or after init; the built config reads it when formatting
     * extra infos.
     */
    private static String roomId = "";

    void setSystemHandler(Thread.UncaughtExceptionHandler systemHandler){
        this.mSystemHandler = systemHandler;
    }

    /**
     * The worker thread and its messages are started before the launch event is sent.
     */
    private VHCrashHandler(ICrashConfig config,Application application){
        this.mInstance = application;
        this.mConfig = config;
        init();

        //如若开启了统计，则使用start上报
        if(this.mConfig.uploadToStatistic())
            sendLaunchEvent(this.mInstance);
    }

    private void sendLaunchEvent(Context context){
        StatAnalyzer.putLaunchEvent(context);
    }

    /**
     * Injection is queued to run at once on the worker thread, and the first file scan is queued
     * ten seconds later.
     */
    private void init(){
        HandlerThread handlerThread = new HandlerThread(VHCrashHandler.class.getName());
        handlerThread.start();

        mHandler = new WorkHandler(handlerThread.getLooper());

        //inject
        mHandler.obtainMessage(INIT_WORK_WHAT)
                .sendToTarget();

        // Clears any scan already pending, so only the ten-second one remains.
        mHandler.removeMessages(SCAN_EXIT_FILE_WHAT);
        mHandler.sendEmptyMessageDelayed(SCAN_EXIT_FILE_WHAT,10 * 1000);

        this.debug = mConfig.isDebug();
        mCrashRootDir = mConfig.getCrashRootDir();
    }

    /**
     * Double-checked creation: only the first call builds the instance, and later calls with
     * another config or application are ignored.
     */
    public static void init(ICrashConfig config, Application application){
        if(sCrashHandler == null){
            synchronized (VHCrashHandler.class){
                if(sCrashHandler == null){
                    sCrashHandler = new VHCrashHandler(config,application);
                }
            }
        }
    }

    private static volatile VHCrashHandler sCrashHandler ;

    /**
     * Returns null until init has run.
     */
    public static VHCrashHandler share(){
        return sCrashHandler;
    }

    /**
     * 设置房间ID，必须在调用init方法之后调用
     * 注意：多房间之间切换时，需要手动调用setRoomId
     * @param roomId
     * @return
     */
    public static VHCrashHandler setRoomId (String roomId){
        // Only logs when init has not run; the room id is stored anyway and null is returned.
        if(sCrashHandler == null) {
            VLog.e(MSGOFUNINITED);
        }
        VHCrashHandler.roomId = roomId;
        return sCrashHandler;
    }

    public static String getRoomId(){
        return roomId;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // uploadCrashCount counts upload attempts made by scanCrashFiles, whether they succeed or
        // fail. Once it reaches the limit (default 2), later crashes are no longer recorded, but
        // they are still passed on to mSystemHandler.
        if(uploadCrashCount < mConfig.getUploadLimit()){
            try{
                handleCrash(t, e);
            }catch (Exception ex){
                // Exceptions whose message CrashAnalyzer recognises as threshold exceptions are
                // swallowed silently; any others are printed.
                if(!CrashAnalyzer.isThresholdEx(ex.getMessage()))
                    ex.printStackTrace();
            }
        }

        // Forwarded even when handleCrash was skipped, returned early or threw, so the previous
        // handler still sees the crash.
        if (mSystemHandler != null) {
            mSystemHandler.uncaughtException(t, e);
        }
    }

    /**
     * Runs the callback, dumps the crash, and returns early if no stack was found. Otherwise it
     * analyses the crash, writes a report made of device, process, runtime, extras and crash
     * sections, and may record statistics and trigger an upload.
     */
    void handleCrash(Thread t,Throwable e) throws IllegalAccessException{
        if(this.mConfig.getCallBack()!= null){
            mConfig.getCallBack().onCrash(t,e);
        }
        Map<String,String> crashStackTraceMap = CrashUtils.dumpCrashInfo(e);

        String crashStackTrace = crashStackTraceMap.containsKey(CrashUtils.K_CRASH)? crashStackTraceMap.get(CrashUtils.K_CRASH) : null;
        String crashTag = crashStackTraceMap.containsKey(CrashUtils.K_TAG)? crashStackTraceMap.get(CrashUtils.K_TAG) : null;
        // A crash with no K_TAG entry counts as one of this SDK's own.
        boolean isPelvadorCrash = null == crashTag;

        //崩溃栈不存在,走系统默认处理
        if(null == crashStackTrace) return;

        // Runs for every crash that has a stack, before either SDK-only filter is applied.
        CrashAnalyzer.analyse(this.mInstance,this.mConfig.fingerprintThreshold(),CrashUtils.dumpCrashMessage(e));

        StringBuilder appCrashInfo = new StringBuilder();
        appCrashInfo.append("-----------------------------------------------start-------------------------------------------------\n");
        appendDeviceInfo(appCrashInfo);

        appendProcessInfo(appCrashInfo,t);

        appendRuntimeInfo(appCrashInfo);

        appendExtraInfos(appCrashInfo);

        appendCrashInfo(appCrashInfo,crashStackTrace);
        appCrashInfo.append("-----------------------------------------------end-------------------------------------------------");

        //存储文件
        String fileName = null;
        // Amounts to "filter off or SDK crash". For example, with the collection filter on and a
        // K_TAG crash, no file is written and fileName stays null.
        if(!this.mConfig.filterNonPelvadorOfCollection() ||
                (this.mConfig.filterNonPelvadorOfCollection() && isPelvadorCrash))
            fileName = VHFileUtils.writeFileToStorage(this.mInstance,appCrashInfo.toString());

        // Statistics need uploadToStatistic plus the same "filter off or SDK crash" test, using
        // the separate statistics filter. The fileName passed here is null when the file step was
        // skipped.
        if(this.mConfig.uploadToStatistic() &&
                (!this.mConfig.filterNonPelvadorOfStat() || (this.mConfig.filterNonPelvadorOfStat() && isPelvadorCrash))){
            EXCrashInfo crashInfo = new EXCrashInfo(CrashUtils.dumpCrashCause(e),CrashUtils.dumpCrashMessage(e),fileName);
            StatAnalyzer.putCrashEvent(this.mInstance,crashInfo.toJsonString());
        }

        //打印日志
        VLog.e(String.format("thread %s   throwable  %s",t.getName(),appCrashInfo.toString()));

        immediatelyUploadImpl();
    }

    /**
     * 一旦有错误了，马上扫描文件，上传到服务器
     */
    private void immediatelyUploadImpl() {
        // Sleeping delays the return to uncaughtException, so the worker thread gets two seconds
        // to scan and upload before the previous handler receives the crash.
        if(this.mConfig.isImmediatelyUpload()){
            //扫描文件
            mHandler.sendEmptyMessage(SCAN_EXIT_FILE_WHAT);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes pro_nam, pro_pid, nat_tid, jvm_tna and jvm_tid lines. The process name is left out
     * when there is no Application.
     */
    private void appendProcessInfo(StringBuilder appCrashInfo, Thread crashThread){
        appCrashInfo.append("[Process/Thread info]\n");
        /*Get current android.os.Process name*/
        if(null != mInstance)
            appCrashInfo.append("pro_nam:").append(InternalUtils.getCurrentProcessName(mInstance));
        /*Get current android.os.Process pid*/
        appCrashInfo.append("\npro_pid:").append(android.os.Process.myPid());
        /*Get current android.os.Process tid*/
        appCrashInfo.append("\nnat_tid:").append(android.os.Process.myTid());

        // When the crashed thread is null, the name and id of the calling thread are used instead,
        // and a note says so.
        if(null != crashThread){
            /*Get crashed jvm thread name'*/
            appCrashInfo.append("\njvm_tna:").append(crashThread.getName());
            /*Get crashed jvm thread id*/
            appCrashInfo.append("\njvm_tid:").append(crashThread.getId());
        }else{
            appCrashInfo.append("\ncrashed thread is null, using currentThread api.");
            /*Get current jvm thread name'*/
            appCrashInfo.append("\njvm_tna:").append(Thread.currentThread().getName());
            /*Get current jvm thread id*/
            appCrashInfo.append("\njvm_tid:").append(Thread.currentThread().getId());
        }

        appCrashInfo.append("\n");
    }

    private void appendRuntimeInfo(StringBuilder appCrashInfo){
        /*----------runtime info------------- */
        appCrashInfo.append("[Runtime info]\n");

        // Each runtime line is a label padded to the same width, followed by the value from the
        // helper.
        appCrashInfo.append("reinforcement:").append(ReinforcementUtil.checkRFType());
        appCrashInfo.append("\n");
        // 总内存
        appCrashInfo.append("mem_total    :").append(MemoryUtil.getTotalMemory());
        appCrashInfo.append("\n");
        // 剩余内存
        appCrashInfo.append("mem_available:").append(MemoryUtil.getAvailableMemory());
        appCrashInfo.append("\n");
        appCrashInfo.append(VHDeviceUtils.getBatterySimpInfo(mInstance));
        appCrashInfo.append("\n");
    }

    private void appendExtraInfos(StringBuilder appCrashInfo){
        /*----------extras info------------- */
        appCrashInfo.append("[Extras info]\n");
        // A JSON object, or {} when there are no extra fields and no room id.
        appCrashInfo.append(this.mConfig.getExtraInfos());
        appCrashInfo.append("\n");
    }

    private void appendCrashInfo(StringBuilder appCrashInfoBuilder,String crashInfo){
        appCrashInfoBuilder.append("[Crash info]\n");
        appCrashInfoBuilder.append(crashInfo);
        appCrashInfoBuilder.append("\n");
    }

    private void appendDeviceInfo(StringBuilder appCrashInfo){
        /*----------Device info------------- */
        appCrashInfo.append("[Device info]\n");
        appCrashInfo.append(VHDeviceUtils.getDeviceInfo(mInstance));
        appCrashInfo.append("\n");
    }

    /**
     * Runs on the worker HandlerThread's looper, so injection checks and file scans never overlap.
     */
    class WorkHandler extends Handler{
        /**
         * Number of isInject calls so far, used to stop the periodic check.
         */
        private int count;
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case INIT_WORK_WHAT:
                    // The next check is queued before injecting, so it keeps repeating until
                    // isInject removes it on the eleventh call.
                    sendEmptyMessageDelayed(INIT_WORK_WHAT,CHECK_DELAY);
                    injectHandlerToSystem();
                    break;
                case SCAN_EXIT_FILE_WHAT:
                    // Crash files are uploaded first, then pending statistics are reported.
                    scanCrashFiles();
                    uploadStatToServer();
                    break;
                default:
                    break;
            }
        }

        void injectHandlerToSystem(){
            //check
            if(isInject()){
                VLog.d("do nothing");
            }else{
                injectHandlerImpl();
                VLog.e("inject handler to system!");
            }
        }

        /**
         * The current default is captured before being replaced, so crashes still reach whichever
         * handler was installed most recently before this one.
         */
        void injectHandlerImpl(){
            Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
            setSystemHandler(systemHandler);
            Thread.setDefaultUncaughtExceptionHandler(VHCrashHandler.this);
        }

        boolean isInject(){
            // The count is checked before the comparison below, so the pending check is removed
            // even on a call where this handler is already installed.
            if(++count > THRESHOLD){
                this.removeMessages(INIT_WORK_WHAT);
            }

            //check
            return Thread.getDefaultUncaughtExceptionHandler() == VHCrashHandler.this;
        }
    }

    /**
     * Uploads files from the crash directory one by one. After two succeed, every remaining file
     * is deleted without upload, while files that fail are kept for the next scan. For example,
     * with files A to D where A fails: B and C upload, D is deleted, A remains, and
     * uploadCrashCount grows by 3. listFiles gives no set order, so which files are kept varies.
     */
    private synchronized void scanCrashFiles(){
        int count = 0;
        try {
            // The folder scanned is the parent of the internal crash path, not that path itself.
            File dirFile = new File(VHFileUtils.getInternalCrashPath(mInstance)).getParentFile();
            File[] files = dirFile.listFiles();
            if(files != null){//最多成功上传两个，其余删除
                for(File f : files){
                    if(count >= 2){
                        f.delete();
                    }else{
                        //create params
                        StringBuilder builder = createParams(f);
                        //request
                        boolean result = upFileToServer(String.format("%s?%s", this.mConfig.getUploadUrl(), builder),f);
                        // Increased on success and failure alike, so failed uploads also count
                        // toward the limit checked in uncaughtException.
                        ++uploadCrashCount;
                        if(result){
                            f.delete();
                            VLog.e(String.format("%s,%s",f.getAbsolutePath(),"crash log uploaded and delete"));
                            ++count;
                        }else{
                            VLog.e(String.format("%s,%s",f.getAbsolutePath(),"crash log upload fail"));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean upFileToServer(String url,File file){
        try{
            // Success only means that upload returned a body that could be read; any exception,
            // including a null body, gives false.
            ResponseBody responseBody = UploadUtil.getInstance().upload(url,file);
            responseBody.string();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Skipped when the Application or config is missing; otherwise pending statistics are sent to
     * the statistics URL.
     */
    public void uploadStatToServer(){
        if(null != mInstance && null != mConfig){
            StatAnalyzer.doReport(this.mInstance,this.mConfig.getStatUploadUrl());
        }
    }

    /**
     * Builds a query string such as "filename=a.log&version=1.0&…". HashMap iteration sets the
     * order of the pairs, and the trailing '&' is removed at the end.
     */
    private StringBuilder createParams(File f){
        Map<String,String> params = new HashMap<>();
        params.put("streamID", "YOUR_STREAM_ID");
        params.put("version",VHDeviceUtils.getVerName(mInstance));
        params.put("filename", f.getName());
        // The file's last-modified time in milliseconds serves as the crash time.
        params.put("crashTime", f.lastModified()+"");
        params.put("MengZhu", "0");
        params.put("token", "YOUR_TOKEN");

        StringBuilder builder = new StringBuilder();
        for(String k : params.keySet()){
            builder.append(String.format("%s=%s",k,params.get(k)));
            builder.append("&");
        }
        if(builder.length() > 0) builder.setLength(builder.length() - 1);
        return builder;
    }
}
