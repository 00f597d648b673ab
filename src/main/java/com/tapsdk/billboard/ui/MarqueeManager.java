package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.billboard.Callback;
import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.model.TrackDataModel;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class MarqueeManager implements MarqueeTextView.ScrollStateChangeListener, MarqueeDialog.DialogShowStateListener {
    private WeakReference<Activity> activityWeakReference;
    private String deviceId;
    private TapConfig tapConfig;
    private volatile boolean runInBackground = false;
    private boolean needShowing = false;
    private final Set<MarqueeListener> marqueeListenerSet = new CopyOnWriteArraySet<>();
    private MarqueeConfig marqueeConfig;
    private final BillboardDataModel marqueeDataModel = new BillboardDataModel();
    private final ArrayList<Marquee> dataCache = new ArrayList<>();
    private Marquee currentShowData;
    private WeakReference<MarqueeDialog> dialogWeakReference;

    private Timer timer;
    private TimerTask timerTask;

    private MarqueeManager() {
    }

    private void fetchMarqueeDataAndShow() {
        marqueeDataModel.queryUnreadItemAsync(tapConfig.clientId,
                        deviceId, tapConfig.tapBillboardConfig.dimensionSet,
                        "marquee", tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponseBean<UnreadItem>>() {
                    @Override
                    public void call(ListResponseBean<UnreadItem> unreadItemListResponseBean) {
                        if (unreadItemListResponseBean.success) {
                            final List<UnreadItem> tempResult = unreadItemListResponseBean.dataList;
                            if (tempResult != null && tempResult.size() > 0) {
                                List<Integer> list = new ArrayList<>();
                                for (UnreadItem item : tempResult) {
                                    list.add(item.id);
                                }
                                marqueeDataModel.queryUnreadDetailsAsync(tapConfig.clientId, deviceId, list,
                                        tapConfig.clientToken, LocalizeManager.getPreferredLanguageString())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<ListResponseBean<Announcement>>() {
                                            @Override
                                            public void call(ListResponseBean<Announcement> announcementListResponseBean) {
                                                if (announcementListResponseBean.success) {
                                                    ArrayList<Announcement> result = announcementListResponseBean.dataList;
                                                    if (result != null && result.size() > 0) {
                                                        ArrayList<Marquee> temp = new ArrayList<>();
                                                        for (Announcement a : announcementListResponseBean.dataList) {
                                                            if (a instanceof Marquee) {
                                                                temp.add((Marquee) a);
                                                            }
                                                        }
                                                        if (temp.size() > 0) {
                                                            showMarquee(temp);
                                                        }
                                                    }
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        });
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    private void fetchTemplateDetail(Callback<Void> callback) {
        if (tapConfig == null) {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1, "params error : tapConfig is null"));
            }
            return;
        }
        if (marqueeConfig == null) {
            marqueeDataModel.getAllPatternDetail(tapConfig.appContext, tapConfig.clientId, deviceId,
                            tapConfig.clientToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PatternAllConfig>() {
                                   @Override
                                   public void call(PatternAllConfig allConfig) {
                                       if (allConfig != null && allConfig.getMarqueeConfig() != null) {
                                           marqueeConfig = allConfig.getMarqueeConfig();
                                           if (callback != null) {
                                               callback.onSuccess(null);
                                           }
                                       } else {
                                           getCacheConfig(callback);
                                       }
                                   }
                               }
                            , new Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    e.printStackTrace();
                                    getCacheConfig(callback);
                                }
                            });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    private void getCacheConfig(Callback<Void> callback) {
        PatternAllConfig allConfig = PatternAllConfig.getCache(tapConfig.appContext);
        if (allConfig != null && allConfig.getMarqueeConfig() != null) {
            marqueeConfig = allConfig.getMarqueeConfig();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1, "no valid marqueeConfig"));
            }
        }
    }

    enum Single {
        INSTANCE;
        MarqueeManager marqueeManager = new MarqueeManager();
    }

    public static MarqueeManager getInstance() {
        return Single.INSTANCE.marqueeManager;
    }

    /**
     * 预加载字体文件
     */
    private void preloadFontFile(final MarqueeConfig config) {
        if (config == null || config.useSystemFont) {
            return;
        }
        String customFont = config.customFont;
        if (!TextUtils.isEmpty(customFont)) {
            FontCacheUtil.getInstance().getTypeFaceByFontUrl(customFont, new FontCacheUtil.FontCallback() {
                @Override
                public void onFail(Throwable e) {
                    TapBillboardLogger.d(" preload billboard marquee font fail" + e.getMessage());
                }

                @Override
                public void onSuccess(final Typeface typeface) {
                    TapBillboardLogger.d(" preload billboard marquee font success");
                }
            });
        }
    }

    /**
     * 预加载icon
     */
    private void preloadIcon(Context context, final MarqueeConfig config) {
        if (context == null || config == null ||
                config.icon == null ||
                TextUtils.isEmpty(config.icon.url)) {
            return;
        }
        TdsImage.get(context)
                .load(config.icon.url)
                .into(new ImageTarget() {
                    @Override
                    public void onFailure(Throwable e) {
                        TapBillboardLogger.d(" preload billboard marquee icon fail");
                    }

                    @Override
                    public void onSuccess(Bitmap resource) {
                        TapBillboardLogger.d(" preload billboard marquee icon success");
                    }
                });
    }

    private void showMarquee(ArrayList<Marquee> data) {
        if (data == null || data.size() == 0 || !needShowing || activityWeakReference == null || activityWeakReference.get() == null) {
            return;
        }
        dataCache.clear();
        dataCache.addAll(data);
        currentShowData = dataCache.get(0);
        Map<String, String> param = new HashMap<>();
        param.put("template", "marquee");
        param.put("action", "app_init");
        param.put("init_from", "sdk");
        TrackDataModel.getInstance().submitEvent(activityWeakReference.get(), tapConfig, param);
        if (dialogWeakReference != null && dialogWeakReference.get() != null && dialogWeakReference.get().getDialog() != null && dialogWeakReference.get().getDialog().isShowing()) {
            dialogWeakReference.get().resetMarqueData(currentShowData);
        } else {
            Activity activity = activityWeakReference.get();
            MarqueeDialog dialog = new MarqueeDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail", currentShowData);
            bundle.putSerializable("marqueeConfig", marqueeConfig);
            dialog.setArguments(bundle);
            dialog.setStyle(android.app.DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            dialog.setScrollStateChangeListener(this);
            dialog.registerShowStateListener(this);
            dialog.setMarqueeListener(new MarqueeListener() {
                @Override
                public void onClose() {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onClose();
                    }
                }

                @Override
                public void onShow(Marquee detail, MarqueeConfig config) {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onShow(detail, config);
                    }
                }
            });
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(dialog, MarqueeDialog.class.getSimpleName());
            ft.commitAllowingStateLoss();
            dialogWeakReference = new WeakReference<>(dialog);
        }
    }

    private void startFetchAndTask() {
        if (this.timer != null) {
            return;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (dialogWeakReference != null && dialogWeakReference.get() != null && runInBackground) {
                    return;
                }
                fetchTemplateDetail(new Callback<Void>() {
                    @Override
                    public void onError(TapBillboardException exception) {
                        TapBillboardLogger.d(" fetch marquee config fail "
                                + (exception == null ? "" : exception.message));
                    }

                    @Override
                    public void onSuccess(Void data) {
                        fetchMarqueeDataAndShow();
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 300 * 1000);
    }

    private void submitReadingRecord(int id) {
        if (tapConfig == null) {
            return;
        }
        ArrayList<Integer> list = new ArrayList<>();
        list.add(id);
        marqueeDataModel.submitMarqueeReadingRecord(tapConfig.clientId,
                        deviceId, list, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        TapBillboardLogger.d("submit marquee result success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        TapBillboardLogger.d("submit marquee result fail : " + e.getMessage());
                    }
                });
    }

    public void config(TapConfig tapConfig, String deviceId) {
        this.tapConfig = tapConfig;
        this.deviceId = deviceId;
    }

    @Override
    public void onEnterBackground() {
        this.runInBackground = true;
    }

    @Override
    public void onEnterForeground() {
        this.runInBackground = false;
    }

    @Override
    public void onScrollFinish() {
        if (currentShowData != null) {
            dataCache.remove(currentShowData);
            submitReadingRecord(currentShowData.id);
        }
        if (dialogWeakReference != null &&
                dialogWeakReference.get() != null &&
                dialogWeakReference.get().getDialog().isShowing()) {
            if (dataCache.size() == 0) {
                dialogWeakReference.get().clearAndDismiss();
                dialogWeakReference.clear();
            } else {
                currentShowData = dataCache.get(0);
                dialogWeakReference.get().resetMarqueData(dataCache.get(0));
            }
        }
    }

    public void registerMarqueeListener(MarqueeListener listener) {
        this.marqueeListenerSet.add(listener);
    }

    public void setMarqueeConfig(MarqueeConfig marqueeConfig) {
        if (tapConfig == null || marqueeConfig == null) {
            return;
        }
        this.marqueeConfig = marqueeConfig;
        preloadFontFile(this.marqueeConfig);
        preloadIcon(tapConfig.appContext, marqueeConfig);
    }

    public void startFetchMarqueeData(Activity activity, final MarqueeListener listener) {
        needShowing = true;
        if (activity == null) {
            return;
        }
        activityWeakReference = new WeakReference<>(activity);
        startFetchAndTask();
    }

    public void stopFetchMarqueeData(boolean destroyExistDialog) {
        if (destroyExistDialog) {
            needShowing = false;
            // 清除已有对话框
            if (dialogWeakReference != null && dialogWeakReference.get() != null && dialogWeakReference.get().getDialog() != null && dialogWeakReference.get().getDialog().isShowing()) {
                dialogWeakReference.get().clearAndDismiss();
                dialogWeakReference.clear();
            }
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void unRegisterAllMarqueeListeners() {
        this.marqueeListenerSet.clear();
    }

    public void unRegisterMarqueeListener(MarqueeListener listener) {
        this.marqueeListenerSet.remove(listener);
    }
}
