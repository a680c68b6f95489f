package com.lordavia.core.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.lordavia.core.region.RegionConfig;

import java.util.List;

/**
 * 渠道配置：根据渠道名确定打开的应用市场和所属地区
 */

public class CoreConfig {

    /**
     * Holds the country and channel name written by detectChannel and read by getChannel,
     * getCountry and isOverseaRegion.
     */
    private RegionConfig region = new RegionConfig();
    /**
     * Created on the first call to getInstance or configure, and shared from then on.
     */
    private static CoreConfig instance = null;
    // 渠道类型，默认 1 (Google Play)
    private int channelType = 1;
    /**
     * True only when the channel name ends with "free". It is recomputed on every detectChannel
     * call, including one with an empty name.
     */
    private boolean free = false;

    public static CoreConfig getInstance() {
        if (instance == null) {
            instance = new CoreConfig();
        }
        return instance;
    }

    /**
     * 根据渠道名初始化配置
     *
     * @param channel   渠道名
     */
    public static void configure(String channel) {
        if (instance == null) {
            instance = new CoreConfig();
        }
        instance.detectChannel(channel);
    }

    /**
     * 启动市场页
     *
     * @param context     页面的上下文
     * @param uri         跳转的地址
     * @param packageName 目标市场
     * @return 失败返回false 成功返回true
     */
    private boolean startMarketActivity(Context context, String uri, String packageName) {
        // With a package name, the intent is pinned to that package only if it is among the
        // activities that resolve the URI. Otherwise the method returns false without launching,
        // which lets callers fall back. With a null or empty package any handler may open the URI.
        // A failure in startActivity is caught and reported as false.
        Intent intent = buildViewIntent(uri);
        if (!TextUtils.isEmpty(packageName)) {
            boolean found = false;
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);
            for (ResolveInfo info : infoList) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    found = true;
                    intent.setPackage(packageName);
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private Intent buildViewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private boolean openUrl(Context context, String url) {
        return startMarketActivity(context, url, null);
    }

    public void openStore(Context context, String packageName) {
        switch (channelType) {
            case 1:
                openGooglePlay(context, packageName);
                break;
            case 2:
                openXiaomiStore(context, packageName);
                break;
            case 4:
                openTencentStore(context, packageName);
                break;
            case 7:
            case 10:
            case 11:
                openHuaweiStore(context, packageName);
                break;
            case 9:
                openSamsungStore(context, packageName);
                break;
            case 12:
                openWandoujiaStore(context, packageName);
                break;
            default:
                openGenericMarket(context, packageName);
                break;
        }
    }

    public String getChannel() {
        return region.getChannel();
    }

    public void openDeveloperPage(Context context, String packageName) {
        switch (channelType) {
            case 1:
                openGoogleDeveloperPage(context, packageName);
                break;
            case 2:
                openXiaomiStore(context, packageName);
                break;
            case 4:
                openTencentStore(context, packageName);
                break;
            default:
                openMarketDeveloperPage(context, packageName);
                break;
        }
    }

    /**
     * Branches test substrings in order and the first match wins. For example, "google_oppo" is
     * type 1, and "huawei_intl_gtd" is type 7 because "intl" is tested before "gtd". Country is
     * first set to "china" and then overridden for the oversea cases. A null or empty name leaves
     * type and region unchanged.
     */
    public void detectChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            region.setCountry("china");
            if (channel.contains("google")) {
                channelType = channel.contains("intl") ? 8 : 1;
                region.setChannel("googleplay");
                region.setCountry("oversea");
            } else if (channel.contains("xiaomi") || channel.contains("xiao_mi")) {
                channelType = 2;
                region.setChannel("mi");
            } else if (channel.contains("oppo")) {
                channelType = 3;
                if (channel.contains("intl")) {
                    region.setCountry("oversea");
                }
                region.setChannel("oppo");
            } else if (channel.contains("qq")) {
                channelType = 4;
                region.setChannel("tencent");
            } else if (channel.contains("huawei")) {
                channelType = 10;
                if (channel.contains("intl")) {
                    channelType = 7;
                    region.setCountry("oversea");
                } else if (channel.contains("gtd")) {
                    channelType = 11;
                }
                region.setChannel("huawei");
            } else if (channel.contains("vivo")) {
                channelType = 5;
                region.setChannel("vivo");
            } else if (channel.contains("samsung")) {
                channelType = 9;
                region.setChannel("samsung");
                region.setCountry("oversea");
            } else if (channel.contains("alia")) {
                channelType = 12;
                region.setChannel("uc");
            } else if (channel.contains("m360")) {
                channelType = 13;
                region.setChannel("qihoo360");
            } else if (channel.contains("sogou")) {
                channelType = 14;
                region.setChannel("sogou");
            } else if (channel.contains("lenovo")) {
                channelType = 99;
                region.setChannel("lenovo");
            } else if (channel.contains("flyme")) {
                channelType = 15;
                region.setChannel("flyme");
            }
            else {
                // Unmatched names: one containing "cn" keeps country "china" with type 99, and any
                // other becomes type 6 with country "other".
                if (channel.contains("cn")) {
                    channelType = 99;
                } else {
                    channelType = 6;
                    region.setCountry("other");
                }
                region.setChannel("other");
            }
        }
        free = channel != null && channel.endsWith("free");
    }


    public String getCountry() {
        return region.getCountry();
    }

    public void openSamsungStore(Context context, String packageName) {
        // The fallback web page is started directly with FLAG_ACTIVITY_NEW_TASK, outside
        // startMarketActivity's try/catch.
        boolean success = openUrl(context, "samsungapps://ProductDetail/" + packageName);
        if (!success) {
            Intent intent = buildViewIntent("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openHuaweiStore(Context context, String packageName) {
        // The market URI is pinned to the Huawei store package. If it is absent, the same URI goes
        // to any market handler.
        boolean success = startMarketActivity(context, "market://details?id=" + packageName, "com.huawei.appmarket");
        if (!success) {
            openGenericMarket(context, packageName);
        }
    }

    public boolean isGooglePlay() {
        // Covers both plain Google channels (1) and "intl" Google channels (8).
        return channelType == 1 || channelType == 8;
    }

    public void openWandoujiaStore(Context context, String packageName) {
        boolean success = startMarketActivity(context, "market://details?id=" + packageName, "com.wandoujia.phoenix2");
        if (!success) {
            openGenericMarket(context, packageName);
        }
    }

    public boolean isSamsung() {
        return channelType == 9;
    }

    public void openGooglePlay(Context context, String packageName) {
        // Tries the Play Store app first, then the https details page in whatever handles it. The
        // result of the fallback is ignored.
        if (!startMarketActivity(context, "market://details?id=" + packageName, "com.android.vending")) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public boolean isOverseaRegion() {
        if (region != null) {
            return "oversea".equals(region.getCountry());
        }
        return false;
    }



    public void openXiaomiStore(Context context, String packageName) {
        if (!startMarketActivity(context, "market://details?id=" + packageName, "com.xiaomi.market")) {
            openUrl(context, "http://app.mi.com/details?id=" + packageName);
        }
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Google Play asks for a rating.
     */
    public boolean isRateRequired() {
        // Depends only on channelType. An unconfigured instance (type 1) therefore reports true
        // here.
        return isGooglePlay();
    }

    /**
     * The stores in China ask for a comment.
     */
    public boolean isCommentRequired() {
        // Any country other than "oversea" counts, including "other". An unconfigured instance
        // ("china") reports true here as well as for isRateRequired.
        return !isOverseaRegion();
    }

    /**
     * The ad config of the online parameters; this build has no such service, so null, and the
     * ads use the config.json asset.
     */
    public String getAdConfig() {
        return null;
    }

    /**
     * Would fetch the online parameters for the next start; this build has no such service.
     */
    public void prepare() {
    }

    public void openTencentStore(Context context, String packageName) {
        boolean success = startMarketActivity(context, "market://details?id=" + packageName, "com.tencent.android.qqdownloader");
        if (!success) {
            openUrl(context, "http://sj.qq.com/myapp/detail.htm?apkName=" + packageName);
        }
    }

    public boolean isVivo() {
        return channelType == 5;
    }

    public void openGenericMarket(Context context, String packageName) {
        openUrl(context, "market://details?id=" + packageName);
    }

    public void openGoogleDeveloperPage(Context context, String developerName) {
        // Searches the Play Store app for the publisher name, falling back to the web search page.
        if (!startMarketActivity(context, "market://search?q=pub:" + developerName, "com.android.vending")) {
            openUrl(context, "http://play.google.com/store/search?q=pub:" + developerName);
        }
    }

    public void openMarketDeveloperPage(Context context, String developerName) {
        openUrl(context, "market://search?q=pub:" + developerName);
    }


}
