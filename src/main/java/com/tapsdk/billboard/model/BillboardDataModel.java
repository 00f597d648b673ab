/*
 * Builds the billboard REST requests and returns them as Observables from the shared
 * "TapBillboardSDK" API client. Every request carries client_id as a query parameter, plus the
 * x-lc-id and x-lc-sign headers; the signature comes from HttpUtil.getLcSign(signKey). The pattern
 * queries map the raw response text to PatternAllConfig or MarqueeConfig when its success flag is
 * true, and to null otherwise. getAllPatternDetail also caches the fetched data through
 * PatternAllConfig. The announcement calls query unread items and their details, turn
 * marquee-template details into Marquee objects, and mark or unmark marquee reading state with
 * JSON POST bodies.
 */
package com.tapsdk.billboard.model;

import android.content.Context;

import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillboardDataModel {

    /**
     * Fetches every pattern template at once. The Context is passed on so that a successful
     * response is saved as the PatternAllConfig cache.
     */
    public Observable<PatternAllConfig> getAllPatternDetail(
            Context context,
            String clientId,
            String uuid,
            String signKey) {
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        Map<String, String> params = new HashMap<>();

        params.put("client_id", clientId);
        params.put("uuid",uuid);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));
        Observable<String> objectObservable = tdsApiClient.getAsync(
                "/billboard/rest-api/v1/pattern/detail-all",
                params,
                headers);

        return objectObservable.map(new Func1<String, PatternAllConfig>() {
            @Override
            public PatternAllConfig call(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A body without "success" or "data", or text that is not JSON, throws
                    // JSONException and ends as null, the same as success false. The data field is
                    // read as a string, so a nested object comes back as its JSON text and is
                    // parsed again downstream.
                    if (object.getBoolean("success")) {
                        return new PatternAllConfig(
                                context,
                                object.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public Observable<MarqueeConfig> getMarqueePatternDetail(
            String clientId,
            String uuid,
            String signKey) {
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        Map<String, String> params = new HashMap<>();

        params.put("client_id", clientId);
        params.put("uuid",uuid);
        // Asks for the single marquee pattern. Unlike getAllPatternDetail, nothing is cached, and
        // the data string is parsed directly into a MarqueeConfig.
        params.put("template","marquee");

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));
        Observable<String> objectObservable = tdsApiClient.getAsync(
                "/billboard/rest-api/v1/pattern/detail",
                params,
                headers);

        return objectObservable.map(new Func1<String,MarqueeConfig>(){
            @Override
            public MarqueeConfig call(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        return new MarqueeConfig(
                                new JSONObject(object.getString("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public Observable<ListResponseBean<Announcement>> queryUnreadDetailsAsync(
            String clientId,
            String uuid,
            List<Integer> ids,
            String signKey,
            String lang
    ) {
        // A null or empty id list never reaches the network: the returned Observable just emits
        // this error.
        if (ids == null || ids.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }
        StringBuilder idList = new StringBuilder();
        // Every id gets a trailing comma, which is cut off, so [3, 7] is sent as "ids" "3,7".
        for (Integer id : ids) {
            idList.append(id).append(",");
        }

        // The list is non-empty here, so there is always one trailing comma to trim.
        String idMultiString = idList.substring(
                0,
                idList.length() - 1
        );

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        Map<String, String> params = new HashMap<>();

        params.put("client_id", clientId);
        params.put("uuid", uuid);
        params.put("ids", idMultiString);
        params.put("lang", lang);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));

        Observable<ListResponseBean<Announcement>> taskObservable =
                tdsApiClient.getAsync( new TypeRef<ListResponseBean<Announcement>>(){},
                        "/billboard/rest-api/v1/announcement/detail/multi",
                        params,
                        headers);

        return taskObservable.map(new Func1<ListResponseBean<Announcement>
                                    , ListResponseBean<Announcement>>() {
            @Override
            public ListResponseBean<Announcement>
            call(ListResponseBean<Announcement> result) {
                    // Items are replaced in place by index, keeping order. A marquee detail
                    // becomes a Marquee built from the original Announcement, and items with other
                    // templates are returned unchanged.
                    if(result != null && result.dataList != null && result.dataList.size() != 0) {
                        for(int index = 0; index < result.dataList.size(); index++) {
                            if(result.dataList.get(index).template.equals("marquee")) {
                                result.dataList.set(index, new Marquee(result.dataList.get(index)));
                            }
                        }
                    }

                    return result;
            }
        });
    }

    /**
     * Posts the dimension filters and template as a JSON body and returns the server's unread list
     * parsed into UnreadItem beans.
     */
    public Observable<ListResponseBean<UnreadItem>> queryUnreadItemAsync(
            String client,
            String uuid,
            Set<Pair<String, String>> dimensionList,
            String template,
            String signKey) {

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject json = new JSONObject();

        Map<String, String> params = new HashMap<>();

        params.put("client_id", client);

        // An exception while building the body is ignored, and the request still goes out with the
        // keys already set. A null dimensionList, for example, leaves out dimension_list and
        // template.
        try {
            json.put("client_id", client);
            json.put("uuid",uuid);
            JSONArray dimensArray = new JSONArray();
            // Each pair becomes its own single-key object, so pairs ("k1","v1") and ("k2","v2")
            // give [{"k1":"v1"},{"k2":"v2"}], in the Set's iteration order.
            for (Pair<String, String> pair : dimensionList) {
                JSONObject object = new JSONObject();
                object.put(pair.first, pair.second);
                dimensArray.put(object);
            }
            json.put("dimension_list", dimensArray);

            json.put("template", template);
        } catch (Exception e) {

        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",client);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));

        return tdsApiClient.postAsync( new TypeRef<ListResponseBean<UnreadItem>>(){},
                        "/billboard/rest-api/v1/announcement/unread",
                    params,
                    headers,
                    json);
    }

    public Observable<String> submitMarqueeReadingRecord(
            String clientId,
            String uuid,
            List<Integer> ids,
            String signKey) {
        if (ids == null || ids.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }
        // Ids go into the body as a JSON array of numbers, e.g. [3, 7], not as the comma string
        // used by queryUnreadDetailsAsync.
        JSONArray idList = new JSONArray();
        for (Integer id : ids) {
            idList.put(id);
        }
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject json = new JSONObject();

        Map<String, String> params = new HashMap<>();

        params.put("client_id", clientId);

        try {
            json.put("uuid",uuid);
            json.put("client_id", clientId);
            json.put("ids", idList);
            // The template is always "marquee" here, whatever ids are passed.
            json.put("template","marquee");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));

        return tdsApiClient.postAsync("/billboard/rest-api/v1/announcement/mark",
                        params,
                        headers,
                        json);
    }

    /**
     * Sends only uuid and client_id to the unmark endpoint, with no ids or template in the body.
     */
    public Observable<String> submitMarqueeUnReading(
            String clientId,
            String uuid,
            String signKey) {

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject json = new JSONObject();

        Map<String, String> params = new HashMap<>();

        params.put("client_id", clientId);

        try {
            json.put("uuid",uuid);
            json.put("client_id", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id",clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(signKey));

        return tdsApiClient.postAsync("/billboard/rest-api/v1/announcement/unmark",
                        params,
                        headers,
                        json);
    }
}
