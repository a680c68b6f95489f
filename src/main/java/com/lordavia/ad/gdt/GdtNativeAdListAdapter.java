/*
 * Loads a batch of GDT native express ads for a list, using the base adapter's loading state.
 * loadAds caps the count, builds the ad size and starts one SDK request. The SDK then calls
 * onADLoaded or onNoAD, and both end the loading state before reporting success or failure to the
 * base class. Each loaded view is remembered with its index, so a later close by the SDK can
 * record which position was closed. destroyAds destroys the loaded views.
 */
package com.lordavia.ad.gdt;

import android.content.Context;
import android.view.ViewGroup;

import com.lordavia.ad.base.BaseAdAdapter;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GdtNativeAdListAdapter extends BaseAdAdapter implements NativeExpressAD.NativeExpressADListener {

    private NativeExpressAD nativeExpressAD;
    private List<NativeExpressADView> adViews;
    /**
     * Maps each loaded view to its index in the loaded list; filled by onADLoaded and read by
     * onADClosed.
     */
    private HashMap<NativeExpressADView, Integer> viewPositions = new HashMap<>();
    private int adCount = 0;
    private int requestCount = 0, retryCount = 0, failCount = 0;
    /**
     * Indexes of ads the SDK closed, taken from viewPositions.
     */
    private Set<Integer> closedPositions = new HashSet<>();

    public GdtNativeAdListAdapter(Context context, String adId) {
        super(context, adId);
        setAdName("gdt");
    }

    @Override
    public void loadAds(ViewGroup parent, int adCount) {
        // A non-positive count does nothing. When the base adapter refuses to load, completion is
        // still reported and no request is made.
        if (adCount <= 0) return;
        if (!canLoad()) {
            onLoadComplete();
            return;
        }
        // A call made while a request is pending is ignored.
        if (isLoading()) return;

        // Example: 15 requested becomes 10, while 4 stays 4; the capped value is also kept in the
        // adCount field.
        adCount = adCount <= 10 ? adCount : 10; // 最多请求10个广告
        this.adCount = adCount;
        ADSize adSize = createAdSize(context);
        nativeExpressAD = new NativeExpressAD(context, adSize, getAppId(), unitId, this);

        nativeExpressAD.loadAD(adCount);

        // Loading is marked after the request is issued and is cleared by onADLoaded or onNoAD.
        startLoading();
    }

    protected ADSize createAdSize(Context context) {
        // Width falls back to 320 when no ad width is set, and the default height is 100. Size
        // types 3 and 1 replace both values and also set the adapter's ad type.
        int width = getAdWidth() == 0 ? 320 : getAdWidth();
        int height = 100;
        if (this.adSizeType == 3) { // 中等原生广告
            width = 300;
            height = 260;
            setAdType("native_middle");
        } else if (this.adSizeType == 1) { // 大原生广告
            width = 300;
            height = 340;
            setAdType("native_big");
        }
        return new ADSize(width, height);
    }

    @Override
    public void destroyAds() {
        super.destroyAds();
        // adViews stays null until the first successful load.
        if (adViews != null) {
            for (NativeExpressADView adView : adViews) {
                adView.destroy();
            }
            adViews.clear();
        }
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
    }

    /**
     * 全屏广告页关闭
     *
     * @param adView 对应的广告
     */
    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {
    }

    /**
     * 广告关闭后调用
     */
    @Override
    public void onADClosed(NativeExpressADView adView) {
        // A view that is already detached is ignored. Only views recorded by onADLoaded add their
        // index, and then the whole parent container is emptied.
        if (adView.getParent() != null) {
            if (viewPositions.get(adView) != null) {
                Integer pos = viewPositions.get(adView);
                closedPositions.add(pos); // 被广点通关闭了的广告
            }
            ((ViewGroup) adView.getParent()).removeAllViews();
        }
    }

    /**
     * 广告显示后调用
     */
    @Override
    public void onADExposure(NativeExpressADView adView) {
    }

    /**
     * 离开app后调用
     */
    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> ads) {
        // Each view is mapped, rendered and handed to the base adapter in SDK order, and
        // completion is reported once for the whole batch.
        stopLoading();
        adViews = ads;
        if (adViews != null) {
            for (int i = 0; i < adViews.size(); i++) {
                viewPositions.put(adViews.get(i), i);
                adViews.get(i).render();
                addAdView(adViews.get(i));
            }
        }

        onLoadComplete();
    }

    /**
     * 全屏广告页打开
     *
     * @param adView 对应的广告
     */
    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {
    }

    @Override
    public void onNoAD(AdError error) {
        // Failure ends the loading state first, then logs the SDK code and message and passes the
        // message to the base adapter.
        stopLoading();
        getLogger().error("GDTNativeAdListAdapter", String.format(Locale.US, "%s code:%d, msg:%s", getAdInfo(), error.getErrorCode(), error.getErrorMsg()));
        onLoadFailed(error.getErrorMsg());
    }

    /**
     * 渲染失败
     */
    @Override
    public void onRenderFail(NativeExpressADView adView) {
    }

    /**
     * 渲染成功
     */
    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
    }
}
