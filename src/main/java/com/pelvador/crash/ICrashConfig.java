/*
 * Defines the settings the crash handler reads, plus a chained Builder that collects them. Each
 * Builder setter changes a Builder field and returns the same Builder. build() returns an
 * anonymous implementation whose getters read the Builder's fields directly instead of copying
 * them, so changing the Builder after build() also changes what the built config reports.
 * getExtraInfos merges the extra fields with the room id held statically by VHCrashHandler into
 * one JSON string.
 */
package com.pelvador.crash;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface ICrashConfig {
    /**
     * 是否Debug模式
     * @return
     */
    public boolean isDebug();

    /**
     * 崩溃被处理后，上报的log地址
     * @return
     */
    public String getUploadUrl();

    /**
     * 崩溃跟目录
     * @return
     */
    public String getCrashRootDir();

    /**
     * The built config returns the Builder's own map, not a copy, so entries added to it later
     * appear in later reports.
     */
    public Map<String,String> getExtraFields();

    public String getExtraInfos();

    /**
     * Null when no callback was set; VHCrashHandler checks for null before calling it.
     */
    public ICrashConfig.CrashCallBack getCallBack();

    /**
     * When true, VHCrashHandler queues a scan-and-upload right after recording a crash and holds
     * the crashing thread for two seconds.
     */
    public boolean isImmediatelyUpload();

    /**
     * Compared with VHCrashHandler's count of upload attempts. Once that count reaches this value,
     * the handler records no further crashes and only passes them on.
     */
    public int getUploadLimit();

    /**
     * 统计上报地址
     * @return
     */
    public String getStatUploadUrl();

    /**
     * Passed unchanged to CrashAnalyzer.analyse together with the crash message; the Builder
     * default is 0.
     */
    public int fingerprintThreshold();

    /**
     * 是否上传崩溃至统计
     * @return
     */
    public boolean uploadToStatistic();

    /**
     * When true, a crash goes to statistics only if CrashUtils reported no K_TAG entry for it,
     * which VHCrashHandler treats as this SDK's own crash.
     */
    public boolean filterNonPelvadorOfStat();

    /**
     * Same test as the statistics filter, but it decides whether the crash report file is written.
     */
    public boolean filterNonPelvadorOfCollection();

    /**
     * Called on the crashing thread, before the crash is dumped or written.
     */
    public interface CrashCallBack {
        void onCrash(Thread t, Throwable e);
    }

    /**
     * 链式设计，设置Builder
     */
    public static class Builder {
        private static final String DEV_URL  = "https://crash-dev.sdk.example:6587/upload";
        private static final String RELEASE_URL  = "https://crash-prod.sdk.example/upload";

        //统计
        private static final String DEV_URL_STAT  = "https://stat-dev.sdk.example/prostat";
        private static final String RELEASE_URL_STAT  = "https://stat-prod.sdk.example/prostat";

        /**
         * debug starts false, but both URLs start at the dev endpoints; they switch to release
         * only when setDebug(false) is actually called.
         */
        private boolean debug;
        private String crashRootDir = "pelvador";
        /**
         * Order matters: calling setDebug(false) after setUploadUrl replaces the custom URL with
         * the release one.
         */
        private String uploadUrl = DEV_URL;
        private String uploadUrlStat = DEV_URL_STAT;
        private Map<String,String> extraFields = new HashMap<>();
        private CrashCallBack callback;
        private boolean mImmediately = false;
        /**
         * Default of two upload attempts before the handler stops recording crashes.
         */
        private int uploadLimitCount = 2;
        private int mFingerprintThreshold = 0;
        private boolean mUploadToStatistic = false;
        private boolean mFilterNonPelvadorOfStat = false;
        private boolean mFilterNonPelvadorOfCollection = false;

        /**
         * Debug模式，如果Debug模式为false，则默认使用线上环境
         * @param debug
         * @return
         */
        public Builder setDebug(boolean debug){
            // setDebug(true) never switches the URLs back, so calling false and then true leaves
            // the release URLs in place.
            if(!debug) {
                uploadUrl = RELEASE_URL;
                uploadUrlStat = RELEASE_URL_STAT;
            }

            this.debug = debug;
            return this;
        }

        /**
         * 自定义崩溃log的根目录
         * @param crashDir
         * @return
         */
        public Builder setCrashRootDir(String crashDir){
            this.crashRootDir = crashDir;
            return this;
        }

        /**
         * 设置崩溃log上传地址
         * @param url
         * @return
         */
        public Builder setUploadUrl(String url){
            this.uploadUrl = url;
            return this;
        }

        public Builder setCallback(CrashCallBack callback){
            this.callback = callback;
            return this;
        }

        /**
         * 扩展字段，可重复调用，都会加入其中
         * 例如：用户信息，房间信息等...
         * @param extraFields
         * @return
         */
        public Builder addExtraFields(Map<String,String> extraFields){
            // A null argument is ignored; a key that appears again replaces its earlier value.
            if(this.extraFields == null) this.extraFields = new HashMap<>();
            if(null != extraFields)
                this.extraFields.putAll(extraFields);
            return this;
        }

        public Builder addExtraField(String k,String v){
            // A later value for the same key replaces the earlier one.
            if(this.extraFields == null) extraFields = new HashMap<>();
            extraFields.put(k,v);
            return this;
        }

        /**
         * 崩溃是否已经发生就立即尽可能的上传
         * @param immediately
         * @return
         */
        public Builder setImmediately(boolean immediately){
            this.mImmediately = immediately;
            return this;
        }

        public Builder setUploadLimitCount(int count){
            this.uploadLimitCount = count;
            return this;
        }

        public Builder setFingerprintThreshold(int threshold){
            this.mFingerprintThreshold = threshold;
            return this;
        }

        public Builder uploadToStatistics(boolean uploadToStatistics){
            this.mUploadToStatistic = uploadToStatistics;
            return this;
        }

        /**
         * 对统计分析的崩溃做一些过滤，只统计本SDK相关的崩溃
         * @param filterNonPelvador
         * @return
         */
        public Builder filterNonPelvadorOfStat(boolean filterNonPelvador){
            this.mFilterNonPelvadorOfStat = filterNonPelvador;
            return this;
        }

        /**
         * 对本地采集崩溃，做一些过滤，只采集本SDK相关的崩溃
         * @param filterNonPelvador
         * @return
         */
        public Builder filterNonPelvadorOfCollection(boolean filterNonPelvador){
            this.mFilterNonPelvadorOfCollection = filterNonPelvador;
            return this;
        }

        /**
         * The anonymous class keeps a reference to this Builder, so each getter returns the
         * Builder's current field value at the time it is called.
         */
        public ICrashConfig build(){
            return new ICrashConfig() {

                @Override
                public boolean isDebug() {
                    return debug;
                }

                @Override
                public String getCrashRootDir() {
                    return crashRootDir;
                }

                @Override
                public Map<String, String> getExtraFields() {
                    return extraFields;
                }

                @Override
                public String getUploadUrl() {
                    return uploadUrl;
                }

                @Override
                public String getStatUploadUrl() {
                    return uploadUrlStat;
                }

                @Override
                public CrashCallBack getCallBack() {
                    return callback;
                }

                @Override
                public boolean isImmediatelyUpload() {
                    return mImmediately;
                }

                @Override
                public int getUploadLimit() {
                    return uploadLimitCount;
                }

                @Override
                public int fingerprintThreshold() {
                    return mFingerprintThreshold;
                }

                @Override
                public boolean uploadToStatistic() {
                    return mUploadToStatistic;
                }

                @Override
                public boolean filterNonPelvadorOfStat() {
                    return mFilterNonPelvadorOfStat;
                }

                @Override
                public boolean filterNonPelvadorOfCollection() {
                    return mFilterNonPelvadorOfCollection;
                }

                @Override
                public String getExtraInfos() {
                    // Builds a new JSON object on each call, so it reflects the current extra
                    // fields and room id. A key that fails to insert is logged and skipped, and
                    // the remaining keys are still added.
                    JSONObject jsonObject = new JSONObject();
                    if(extraFields != null) {
                        for (String k : extraFields.keySet()) {
                            try {
                                jsonObject.put(k, extraFields.get(k));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The default empty room id adds no key. A non-empty one overwrites any extra
                    // field also named roomId; for example, extras {uid:7} with room r1 give
                    // {"uid":"7","roomId":"r1"}.
                    if(!VHCrashHandler.getRoomId().isEmpty()){
                        try{
                            jsonObject.put("roomId",VHCrashHandler.getRoomId());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    return jsonObject.toString();
                }
            };
        }

    }//builder end
}
