/*
 * Shows the user's message list. Rows come first from a cached JSON file, then from the
 * "informationList" web call for pageIndex. informationList is the merged set of all items kept so
 * far and is written back to the cache file, while tempInformationList holds the latest server
 * page. parseInformation turns items into row maps and adds to the merged set only those whose
 * infoId is not already in it. isRefreshing decides whether parsing starts a new row list, and a
 * null cbAdapter decides whether a new adapter is set instead of notifying the old one. A tap
 * opens the detail screen for the row's infoId, and a long press deletes the row.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.InformationList;
import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.CustomBaseAdapter;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends BaseActivity {
    ListView listView;
    List<Map<String, Object>> informationArrayList;
    CustomBaseAdapter cbAdapter;
    InformationList informationList;
    /**
     * The latest server page. It is set to null when rows are rebuilt from the merged set, so
     * repeatCheck does no de-duplication in that case.
     */
    InformationList tempInformationList;
    //method
    WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
    Map<String, String> informationListMap = new HashMap<>();
    String informationListMethod = "informationList";
    //search parameter
    int pageIndex = 1;
    //when true, the next parse starts a fresh item list
    boolean isRefreshing = true;
    //ListView
    String[] mapTitle = new String[]{"title", "subTitle", "date"};
    /**
     * Parallel to mapTitle: "title", "subTitle" and "date" fill these three views in order.
     */
    int[] viewId = new int[]{R.id.item_information_tv_title, R.id.item_information_tv_subTitle, R.id.item_information_tv_date};

    FilesHelp fh = new FilesHelp();

    //OnClick
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row map carries the item's infoId so the tap can pass it on.
            String informationId = informationArrayList.get(position).get("infoId").toString();
            intent = new Intent(getApplicationContext(), InformationDetailActivity.class);
            intent.putExtra("informationId", informationId);
            startActivity(intent);
        }
    };
    private AdapterView.OnItemLongClickListener onItemLongClickLisener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Deletes the pressed row's item (found by infoId) from the merged list, then rebuilds
            // the shown list and a new adapter from the merged list alone, which also saves it.
            Object infoId = informationArrayList.get(position).get("infoId");
            // The loop runs backwards so that removing an element does not skip the one after it.
            // Every item with a matching infoId is removed.
            for (int i = informationList.getList_info().size() - 1; i >= 0; i--) {
                if (informationList.getList_info().get(i).getInfoId().equals(infoId)) {
                    informationList.getList_info().remove(i);
                }
            }
            // These resets make parseInformation start a new row list, skip repeatCheck and set a
            // new adapter. Because the argument is this.informationList itself, nothing is added
            // to the merged set again.
            isRefreshing = true;
            tempInformationList = null;
            cbAdapter = null;
            parseInformation(informationList);
            return true;
        }
    };
    AutoLoadListener autoLoadListener = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {
            // Moves to the next page, then asks for it with a fresh row list.
            pageIndex += 1;
            refresh();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        init();
    }

    private void init() {
        initPublicHead("消息");
        initControls();
        // Cached rows are parsed before the request. That leaves isRefreshing false, so rows from
        // the reply are added after the cached ones.
        initCacheData();
        wsh.setOnWebServiceCallback(wsCallBack);
        getWSData();
    }

    private void initControls() {
        listView = (ListView) findViewById(R.id.information_listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickLisener);
    }

    private void initCacheData() {
        if (fh.fileIsExists("informationList.txt", getApplicationContext())) {
            String tempInformationList = fh.getTxtFileStr("informationList.txt", getApplicationContext());
            Gson gson = new Gson();
            informationList = gson.fromJson(tempInformationList, InformationList.class);
            parseInformation(informationList);
        }
    }

    private void getWSData() {
        // Clearing the adapter makes the reply set a new adapter rather than notifying the old
        // one.
        cbAdapter = null;
        informationListMap.put("yzm", "YOUR_YZM_KEY");
        informationListMap.put("userId", UserInfoHelp.userId);
        informationListMap.put("pageIndex", String.valueOf(pageIndex));
        // Requests up to 1000 items per page.
        informationListMap.put("pageSize", "1000");
        wsh.RequestWebService(informationListMethod, informationListMap, true, "正在加载...");
    }

    private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

        @Override
        public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(Json);
                if (informationListMethod.equals(Method)) {
                    // A top-level "code" is treated as an error and its "content" is toasted.
                    // Parsing happens only when status.code is "0".
                    if (jsonObj.has("code")) {
                        Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
                    } else if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
                        Gson gson = new Gson();
                        tempInformationList = gson.fromJson(Json, InformationList.class);
                        // With no cache, the first page becomes the merged set itself.
                        // parseInformation then sees the same object on both sides and copies
                        // nothing.
                        if (informationList == null) {
                            informationList = tempInformationList;
                        }
                        parseInformation(tempInformationList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void refresh() {
        isRefreshing = true;
        getWSData();
    }

    /**
     * Returns true when page item i has the same infoId as any merged item. It returns false when
     * there is no page, the page is empty, or the page is the merged set itself. For example, with
     * merged ids {a, b} and page ids {b, c}, i=0 is a repeat and i=1 is new.
     */
    private boolean repeatCheck(int i) {
        boolean isRepeat = false;
        if (tempInformationList != null && tempInformationList.getList_info().size() != 0) {
            for (int j = 0; j < informationList.getList_info().size(); j++) {
                if (informationList != tempInformationList) {
                    if (informationList.getList_info().get(j).getInfoId().equals(tempInformationList.getList_info().get(i).getInfoId())) {
                        isRepeat = true;
                    }
                }
            }
            return isRepeat;
        }
        return isRepeat;
    }

    /**
     * The parameter hides the field; this.informationList is always the merged set. Each new item
     * is added to the row list and, when the argument is a different object, to the merged set as
     * well.
     */
    private void parseInformation(InformationList informationList) {
        if (isRefreshing) {
            isRefreshing = false;
            informationArrayList = new ArrayList<>();
        }
        HashMap<String, Object> tempHashMap;
        for (int i = 0; i < informationList.getList_info().size(); i++) {
            if (!repeatCheck(i)) {
                tempHashMap = new HashMap<>();
                tempHashMap.put("infoId", informationList.getList_info().get(i).getInfoId());
                tempHashMap.put(mapTitle[0], informationList.getList_info().get(i).getTitle());
                tempHashMap.put(mapTitle[1], informationList.getList_info().get(i).getSubTitle());
                tempHashMap.put(mapTitle[2], informationList.getList_info().get(i).getDate());
                informationArrayList.add(tempHashMap);
                if (this.informationList != informationList) {
                    this.informationList.getList_info().add(informationList.getList_info().get(i));
                }
            }

        }
        if (pageIndex == 1) {
            // Only page 1 is sorted by date, newest first.
            Collections.sort(informationArrayList, new DateComparator());
        }
        if (cbAdapter == null) {
            cbAdapter = new CustomBaseAdapter(R.layout.item_information, viewId, mapTitle, informationArrayList, this);
            listView.setAdapter(cbAdapter);
        } else {
            // An empty page with an existing adapter shows a "no more" toast and returns before
            // saving.
            if (informationList.getList_info().size() == 0) {
                Toast.makeText(this, "没有更多消息了!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                cbAdapter.notifyDataSetChanged();
                // Tells the auto-load listener that loading has finished, so it can trigger the
                // next page.
                autoLoadListener.setFinishLoding();
            }
        }
        Gson gson = new Gson();
        // The merged set is saved only when it is not empty, so the last non-empty cache stays on
        // disk.
        if (this.informationList.getList_info().size() != 0) {
            fh.saveTextStr("informationList.txt", gson.toJson(this.informationList), getApplicationContext());
        }
    }

    /**
     * Sorts rows by their "date" text parsed with this pattern, with later dates first. If either
     * date fails to parse, the stack trace is printed and the pair compares as equal.
     */
    class DateComparator implements Comparator<Map<String, Object>> {
        DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");

        @Override
        public final int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            int i = 0;
            try {
                Date dt1 = df.parse(lhs.get(mapTitle[2]).toString());
                Date dt2 = df.parse(rhs.get(mapTitle[2]).toString());
                if (dt1.getTime() > dt2.getTime()) {
                    i = -1;
                } else if (dt1.getTime() < dt2.getTime()) {
                    i = 1;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return i;
        }
    }
}
