/*
 * Lets the user pick one storage path from TransferAgent.mUsbPath and stores the choice in the
 * static Config.patition and Config.usbselect. The fragment stays registered on the default
 * EventBus for its whole life. Showing the view, or pulling to refresh, posts CheckDeviceEvent,
 * which runs the blocking device check on a background thread and posts a MessageEvent back to the
 * main thread. That handler either fills the list from mUsbPath or shows a no-USB dialog, and then
 * stops the refresh spinner.
 */
package com.lorsara.cloud;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.customui.MultiStorageAdapter;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StorageSelection extends Fragment {
    private static final String TAG = "StorageSelection";
    private ListView list;
    private SwipeRefreshLayout refreshLayout;


    public static StorageSelection newInstance() {
        StorageSelection fragment = new StorageSelection();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscriber outlives view
        // re-creation; results that arrive later use list and refreshLayout, which onCreateView
        // sets.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 取得 fragment_storage_selection.xml 畫面 layout
        View view = inflater.inflate(R.layout.fragment_storage_selection, container, false);
        list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent , View view ,
                                    int position, long id)
            {
                // The row position indexes mUsbPath directly, so the adapter rows must keep that
                // list's order. Picking the path already stored leaves Config untouched.
                if (Config.patition.equals(TransferAgent.mUsbPath.get(position)))
                {// 重複點選的路徑不更新設定，直接返回
                    getActivity().onBackPressed();
                }
                else
                {// 紀錄所選取的位址
                    // usbselect keeps the index beside the path: for the paths "/a" and "/b",
                    // tapping the second row stores "/b" and 1.
                    Config.patition = TransferAgent.mUsbPath.get(position);

                        Config.usbselect = position;

                    getActivity().onBackPressed();
                }
            }
        });

        refreshLayout=  (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.routerMainColorPrimary);
        // The spinner starts at once because onViewCreated posts the first check, and
        // onMessageEvent stops it.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An adapter built with a null list empties the rows while the check runs again.
                list.setAdapter(new MultiStorageAdapter(null, getActivity(), null));
                EventBus.getDefault().post(new CheckDeviceEvent()); // 異步api操作
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().post(new CheckDeviceEvent()); // 異步api操作
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC delivery runs this on an EventBus background thread, so the blocking call stays off
     * the UI thread; it must not touch views and hands its result over as a MessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckDeviceEvent(CheckDeviceEvent event) {
        // 異步執行api操作，下面方法會block，直到通訊結果回傳
        boolean result = APIHelper.deviceAvailable();
        EventBus.getDefault().post(new MessageEvent(result)); // 通知執行結果
    }

    /**
     * MAIN delivery lets this method update views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // 在ui thread下更新畫面顯示
        if (event.result) {
            showStorageSelect();
        } else {
            new MaterialDialog.Builder(getActivity())
                .content(R.string.nousb)
                .negativeText(R.string.btn_ok)
                .show();
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * If the stored path is not in mUsbPath, the first entry is used instead: for "/a" and "/b"
     * with a stored "/c", Config becomes "/a" and 0. A null list leaves both the view and Config
     * unchanged.
     */
    public void showStorageSelect() {

        if (TransferAgent.mUsbPath != null)
        {
            boolean check_path = false;
            for (int i = 0; i < TransferAgent.mUsbPath.size(); i++)
            {
                if (TransferAgent.mUsbPath.get(i).equals(Config.patition))
                    check_path = true;
            }

            if (!check_path)
            {
                Config.patition = TransferAgent.mUsbPath.get(0);
                Config.usbselect = 0;
            }


            MultiStorageAdapter adapter = new MultiStorageAdapter(null, getActivity(),
                    TransferAgent.mUsbPath);
            list.setAdapter(adapter);
        }
    }

    private static class CheckDeviceEvent{}

    private static class MessageEvent{
        private boolean result;

        public MessageEvent(boolean result) {
            this.result = result;
        }
    }

}
