/*
 * Picks one ad from a configured strategy, loads it and shows it in a container, moving on to
 * other entries when one fails. The caller sets a listener and calls show(container). show tears
 * down the current ad, asks the subclass for a start index through pickIndex, then selectAndLoad
 * scans the display list in a circle. The scan skips entries whose channel or country rule does
 * not match, and loadAd builds or reuses a BaseAd for the first entry that can be created. Ad
 * errors come back through onAdError, which advances currentIndex and calls show again within the
 * retry limit.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.lordavia.ad.base.AdEventListener;
import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.base.InterlaceAd;
import com.lordavia.ad.base.NativeAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.splash.SplashAdHandler;
import com.lordavia.ad.config.AdAppIdsImpl;
import com.lordavia.ad.strategy.AdDisplay;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdUnit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 策略的广告展示基类
 */

public abstract class StrategyAd implements AdEventListener {

    /**
     * Size of the strategy's display list, fixed at construction; onAdError uses it as the modulus
     * when it steps currentIndex.
     */
    protected int displayCount = 0;
    private AdListener listener;

    /**
     * 策略配置
     */
    protected AdStrategy strategy;
    /**
     * Cache of ads created so far, matched by name and type in loadAd so that a display entry seen
     * again reuses its instance.
     */
    protected List<BaseAd> loadedAds; // 根据策略加载的广告
    private BaseAd currentAd; // 当前生效的广告
    private boolean listMode = false; // 是否是信息流广告
    private int currentIndex = 0; // 当前从第几个开始
    private WeakReference<ViewGroup> containerRef; // 广告容器的弱引用
    private Class adClass; // 广告关联的类
    private boolean topMost; // 广告是否遮盖最顶层的广告
    /**
     * Counts retries started by onAdError and is never reset here, so the limit covers the whole
     * lifetime of this object.
     */
    protected int retryCount = 0; // 当前重试的次数，如果当前次数大于重试次数，就不重新请求广告

    public StrategyAd(AdStrategy strategy) {
        this.strategy = strategy;
        // Any position containing "list" switches native entries to interlaced native-express ads
        // in loadAd.
        this.listMode = strategy.getAdPosition().contains("list");
        if (strategy.getDisplay() != null) {
            displayCount = strategy.getDisplay().size();
        }
        loadedAds = new ArrayList<>();
    }

    /**
     * Sets currentAd for one display entry, either from the cache or by creating a new ad through
     * AdManager and adding it to the cache.
     */
    private void loadAd(Context context, AdDisplay adDisplay) {
        // 已加载的广告中如果有的话就启用
        for (BaseAd loadedAd : loadedAds) {
            // Both name and type must match, so one network can hold, for example, a banner and an
            // interstitial as separate cached ads.
            if (loadedAd.getAdName().equals(adDisplay.getAdName())
                    && loadedAd.getAdType().equals(adDisplay.getAdType())) {
                currentAd = loadedAd;
                return;
            }
        }

        // 创建广告

        String adName = adDisplay.getAdName();
        String adType = adDisplay.getAdType();
        String unitId;
        String version = adDisplay.getVersion();
        BaseAd dstAd = null;
        // A null handler means no ad is created for this entry, and currentAd ends up null at the
        // final assignment.
        SplashAdHandler splashAdHandler = AdManager.getInstance().selectAd(adName, adType);
        if (splashAdHandler != null) {
            // 更换广告名称
            if(!adName.equals(splashAdHandler.getAdName())) {
                // The handler may serve under a different name; the display entry is rewritten so
                // later lookups see that name.
                adDisplay.setAdName(splashAdHandler.getAdName());
            }

            AdAppIdsImpl adAppIds = splashAdHandler.getAdAppIds();
            unitId = adDisplay.getUnitId();
            // 如果未设置unitId，则通过unitName查找
            if (TextUtils.isEmpty(unitId)) {
                // Only when no unitId is configured is the unit looked up by name and type, and
                // its version then replaces the display's version.
                AdUnit adUnit = adAppIds.findUnit(adDisplay.getUnitName(), adDisplay.getAdType());
                if (adUnit != null) {
                    unitId = adUnit.getUnitId();
                    version = adUnit.getVersion();
                }
            }

            // With no unit id no ad is created for this entry.
            if (TextUtils.isEmpty(unitId)) {
                currentAd = null;
                return;
            }
            if ("banner".equals(adType)) {
                dstAd = AdManager.getInstance().createBannerAd(context, unitId, adName, version);
            } else if ("float_button".equals(adType)) {
                dstAd = AdManager.getInstance().createFloatAd(unitId, adName, version);
            } else if ("splash".equals(adType)) {
                Activity activity = BaseAd.getActivity(context);
                dstAd = AdManager.getInstance().createSplashAd(activity, unitId, adName, version);
            } else if ("interstitial".equals(adType)) {
                Activity activity = BaseAd.getActivity(context);
                dstAd = AdManager.getInstance().createInterstitialAd(activity, unitId, adName, version);
            } else if ("reward".equals(adType)) {
                dstAd = AdManager.getInstance().createRewardAd(context, unitId, adName, version);
            } else if (adType.contains("native")) {
                if (listMode) {
                    InterlaceAd interlaceAd = AdManager.getInstance().createNativeExpressAd(context, unitId, adName);
                    dstAd = interlaceAd;
                    // A backup frequency of 0 is taken to mean none is configured, and the ad
                    // keeps its own setting.
                    int backupFrequency = AdManager.getInstance().getBackupFrequency();
                    if (backupFrequency != 0) {
                        interlaceAd.setBackupFrequency(backupFrequency);
                    }
                    interlaceAd.setUseTopMost(adDisplay.isUseTopMost());
                } else {
                    dstAd = AdManager.getInstance().createNativeAd(context, unitId, adName, version);
                }
                ((NativeAd) dstAd).setNativeType(adType);
            }
            if (dstAd != null) {
                dstAd.setAdType(adType);
            }
        }
        if (dstAd != null) {
            dstAd.setAdPosition(strategy.getAdPosition());
            loadedAds.add(dstAd);
        }
        // Null here when the type matched no branch, which lets selectAndLoad move on to the next
        // entry.
        currentAd = dstAd;
    }

    /**
     * 通道、国家 匹配规则
     *
     * @param pattern 规则
     * @param srcStr  判断是否符合规则的字符串
     */
    private boolean matchesRule(String pattern, String srcStr) {
        if (TextUtils.isEmpty(pattern)) {
            return true;
        }
        if (pattern.equals("*")) {
            return true;
        }
        if (pattern.startsWith("@") && srcStr != null && pattern.contains(srcStr)) {
            return true;
        }
        if (pattern.startsWith("!") && (srcStr == null || !pattern.contains(srcStr))) {
            return true;
        }
        return false;
    }

    /**
     * Replaces whatever ad is showing with a freshly selected one and registers this object as
     * that ad's event listener.
     */
    private void showInContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        containerRef = new WeakReference<>(container);
        int startIndex = 0;
        // The old ad is destroyed and removed from the cache, so a retry on the same display entry
        // creates a new instance instead of reusing the destroyed one.
        if (getCurrentAd() != null) {
            getCurrentAd().destroy();
            getCurrentAd().resume();
            getCurrentAd().hide();
            if (loadedAds != null) {
                loadedAds.remove(getCurrentAd());
            }
            currentAd = null;
        }
        startIndex = pickIndex();
        selectAndLoad(container.getContext(), startIndex);
        if (getCurrentAd() != null) {
            getCurrentAd().setListener(this);
        }
    }

    public AdStrategy getStrategy() {
        return strategy;
    }

    /**
     * 选择并加载生效的广告, 从startIndex开始依次查找匹配的广告，如果没有匹配，则通知加载失败
     */
    protected void selectAndLoad(Context context, int startIndex) {
        // Both values are lowercased, so configured rules are expected in lower case.
        String appChannel = AdManager.getInstance().getChannel();
        if (appChannel != null) {
            appChannel = appChannel.toLowerCase();
        }
        String country = Locale.getDefault().getCountry();
        if (country != null) {
            country = country.toLowerCase();
        }
        List<AdDisplay> displays = getStrategy().getDisplay();
        // 从上次启用的广告开始找
        int i = startIndex;
        int count = 0;
        while (displays != null && i < displays.size()) {
            count++;
            // count stops the scan after every entry has been tried once, which prevents an
            // endless loop when nothing matches.
            if (count > displays.size()) {
                break;
            }
            AdDisplay display = displays.get(i);
            boolean valid = display != null;
            // 检查通道
            if (valid) {
                String channel = display.getChannel();
                if (channel != null) {
                    valid = matchesRule(channel, appChannel);
                }
            }
            // 检查国家
            if (valid) {
                String cntr = display.getCountry();
                if (cntr != null) {
                    valid = matchesRule(cntr, country);
                }
            }
            // 加载广告
            if (valid) {
                loadAd(context, display);
                if (getCurrentAd() != null) {
                    // Remembers the index that succeeded; the sequential strategy starts its next
                    // search from here.
                    currentIndex = i;
                    Log.d("StrategyAd", String.format(Locale.getDefault(), "active spaceAd adName:%s adtype:%s  unitName:%s", display.getAdName(), display.getAdType(), display.getUnitName()));
                    if (listener != null) {
                        listener.onAdLoaded(getCurrentAd());
                    }
                    break;
                }
            }
            i = ++i % displays.size();
        }
        // onAdFailed fires only when the scan leaves no current ad.
        if (getCurrentAd() == null) {
            if (listener != null) {
                listener.onAdFailed();
            }
        }
    }

    /**
     * Selects and loads an ad, then configures and displays it. When nothing loads, nothing is
     * shown.
     */
    public void show(ViewGroup container) {
        showInContainer(container);
        if (getCurrentAd() != null) {
            if(getCurrentAd().getAdType().contains("native")) {
                // Native ads size themselves, so the container height is switched to wrap_content
                // before showing.
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                container.setLayoutParams(params);
            }
            getCurrentAd().setTopMost(topMost);
            if (getCurrentAd() instanceof SplashAd) {
                ((SplashAd) getCurrentAd()).setTargetClass(adClass);
            }
            getCurrentAd().show(container);
        }
    }

    /**
     * 返回开始查找的广告index（0开始）
     */
    protected abstract int pickIndex();

    protected int getCurrentIndex() {
        return currentIndex;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShown() {

    }

    /**
     * 显示广告失败后，会根据重试次数重试，并切换当前的广告为下一个广告
     */
    @Override
    public void onAdError(String errorMsg) {
        // 是否重试
        if (getStrategy().getRetryTimes() == 0 ? retryCount > displayCount
                : retryCount > getStrategy().getRetryTimes()) {
            return;
        }
        // Retrying also needs a container that has not been garbage-collected.
        if (getStrategy().canRetry() && containerRef != null && containerRef.get() != null) {
            // 重试
            retryCount++;
            // Moves past the failed entry so that pickIndex in the sequential strategy starts one
            // later. For example, index 2 of 3 wraps to 0.
            currentIndex = (currentIndex + 1) % displayCount;
            show(containerRef.get());
        }
        Log.d("StrategyAd", String.format(Locale.getDefault(), "strategy adPosition:%s, retryTimes:%d", getStrategy().getAdPosition(), retryCount));
    }

    @Override
    public void onClosed() {

    }

    public void setAdClass(Class adClass) {
        this.adClass = adClass;
    }

    public void setTopMost(boolean topMost) {
        this.topMost = topMost;
    }

    public BaseAd getCurrentAd() {
        return currentAd;
    }

    public void pauseAd() {
        if (getCurrentAd() != null) {
            getCurrentAd().pause();
        }
    }

    public void resumeAd() {
        if (getCurrentAd() != null) {
            getCurrentAd().resume();
        }
    }

    /**
     * 销毁所有的广告
     */
    public void destroyAll(){
        if(loadedAds != null){
            for (BaseAd ad : loadedAds) {
                if(ad == null){
                    continue;
                }
                ad.hide();
                ad.destroy();
            }
            loadedAds.clear();
            currentAd = null;
        }
    }

    public interface AdListener {
        void onAdFailed();

        void onAdLoaded(BaseAd ad);
    }
}
