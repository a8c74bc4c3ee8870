package com.mivania.clientbase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The tracks of an album. A 500 ms timer refreshes each row's play and download state while the
 * page shows.
 */
public class PlaylistFragment extends Fragment {
    public String m_itemsTitle = "";
    public Map[] m_items = null;

    private PlaylistRecyclerViewAdapter m_adapter = null;
    private Timer m_checkTimer = null;

    private void setupCheckTimer() {
        // Created on the main thread, so onTickCount runs there and not on the timer's thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && m_adapter != null) {
                    m_adapter.onTickCount();
                }
                super.handleMessage(msg);
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        m_checkTimer = new Timer(true);
        m_checkTimer.schedule(task, 500, 500);
    }

    private void cancelCheckTimer() {
        if (m_checkTimer != null) {
            m_checkTimer.cancel();
            m_checkTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A removed page stays in the back stack without being destroyed, so the tracker follows
        // the page's view.
        Common.FragmentTracker.getInstance().push(this);
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        ((TextView) v.findViewById(R.id.list_title)).setText(m_itemsTitle);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_adapter = new PlaylistRecyclerViewAdapter(m_items, getActivity());
        m_adapter.m_recyclerView = recyclerView;
        recyclerView.setAdapter(m_adapter);
        m_adapter.registerNotifications(getActivity());

        setupCheckTimer();
        return v;
    }

    @Override
    public void onDestroyView() {
        cancelCheckTimer();
        m_adapter.unregisterNotifications(getActivity());
        m_adapter = null;
        Common.FragmentTracker.getInstance().pop();
        super.onDestroyView();
    }

}
