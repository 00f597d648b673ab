/*
 * Sends tracking events as fire-and-forget GET requests to a log store through the
 * "TapBillboardTrackSDK" client. submitEvent collects fixed SDK, device, region and orientation
 * fields, plus a XUA string built by getXUA, and merges the caller's extras over them. It
 * subscribes so the request runs on the io scheduler, and both result and error are ignored. One
 * shared instance is reached through getInstance.
 */
package com.tapsdk.billboard.model;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackDataModel {

    private static TrackDataModel instance;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static TrackDataModel getInstance() {
        if (instance == null) {
            instance = new TrackDataModel();
        }
        return instance;
    }

    private String getXUA(TapConfig tapConfig) {

        Map<String, String> XUA = new HashMap<>();
        XUA.put("V", "1");
        // regionType 0 selects "tdsBillboard"; any other value selects "tdsBillboardIntl".
        XUA.put("PN", tapConfig.regionType == 0 ? "tdsBillboard" : "tdsBillboardIntl");
        // If one of these lookups throws, the keys put before it stay and the rest are skipped;
        // the string is still built.
        try {
            XUA.put("LANG", LocalizeManager.getPreferredLanguageString());
            XUA.put("UID", GUIDHelper.INSTANCE.getUID());
            XUA.put("PLT", "Android");
            XUA.put("SDKVC", "32802001");
            XUA.put("CID", tapConfig.clientId);
            XUA.put("DEB", Build.MANUFACTURER);
            XUA.put("DEM", Build.MODEL);
            XUA.put("OSV", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder str = new StringBuilder();
        // Entries are joined as key=value pairs separated by "&", like "V=1&PN=tdsBillboard&...".
        // The order follows HashMap iteration, which is not fixed, and values are not URL-encoded
        // here.
        for (Map.Entry<String, String> entry : XUA.entrySet()) {
            if (str.length() != 0) {
                str.append("&");
            }
            str.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return str.toString();
    }

    public void submitEvent(Activity activity, TapConfig tapConfig,
            Map<String, String> extras) {
        // The event is dropped silently without an activity and config, or when the activity is no
        // longer alive; the activity supplies the current screen orientation.
        if (activity == null || tapConfig == null) {
            return;
        }
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");

        Map<String, String> params = new HashMap<>();
        String region;
        // As in getXUA, an exception stops filling the remaining fields, but the request is still
        // sent with the fields already set.
        try {
            params.put("APIVersion", "0.6.0");
            params.put("client_id", tapConfig.clientId);
            params.put("os", "Android");
            // Portrait is reported as "1". Every other value, including undefined, is reported as
            // "2".
            params.put("orientation", activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1":"2");
            // Only a region that RegionUtil resolves to CN is reported as "cn"; every other region
            // is "intl".
            region = RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn"
                    : "intl";
            params.put("area", region);
            params.put("log_type", "events");
            params.put("time", String.valueOf(System.currentTimeMillis()));
            params.put("t_log_id", UUID.randomUUID().toString());
            params.put("sdk_vc", "32802001");
            params.put("sv", Build.VERSION.RELEASE);
            params.put("dv", DeviceUtils.getManufacturer());
            params.put("md", DeviceUtils.getModel());
            params.put("XUA", getXUA(tapConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Extras are copied after the built-in fields, so an extra with the same key, such as
        // "os", replaces that value.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        Observable<String> taskObservable =
                tdsApiClient.getAsync(
                        "/logstores/web_tds_logs/track",
                        params,
                        new HashMap<String, String>());

        // Subscribing here starts the request on the io scheduler and delivers to the main thread.
        // Both callbacks do nothing, so the caller never learns the outcome.
        taskObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String result) {
                        // Nothing to do here
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Nothing to do here
                    }
                });
    }
}
