package com.mivania.clientbase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * A list page of folders or albums. Pages are added on top of each other in contentFrame, and each
 * one is on Common.FragmentTracker while its view lives, so the root list is the first entry.
 */
public class ItemsFragment extends Fragment {
    public boolean m_isRoot = false;
    public String m_itemsTitle = "";
    public Map[] m_items = null;
    public OnListFragmentInteractionListener m_listener = null;

    private ItemsRecyclerViewAdapter m_adapter = null;

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Map item);
    }

    /**
     * May come before the view exists. The items are then kept and shown when the view is built.
     */
    public void reloadData(Map[] items) {
        m_items = items;
        if (m_adapter != null) {
            m_adapter.reloadData(items);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A removed page stays in the back stack without being destroyed, so the tracker follows
        // the page's view.
        Common.FragmentTracker.getInstance().push(this);
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        TextView title = (TextView) v.findViewById(R.id.list_title);
        if (m_isRoot) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(m_itemsTitle);
        }

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_adapter = new ItemsRecyclerViewAdapter(m_items, m_listener);
        recyclerView.setAdapter(m_adapter);
        m_adapter.registerNotifications(getActivity());
        return v;
    }

    @Override
    public void onDestroyView() {
        m_adapter.unregisterNotifications(getActivity());
        m_adapter = null;
        Common.FragmentTracker.getInstance().pop();
        super.onDestroyView();
    }

}
