/*
 * Shows an array of item maps in a RecyclerView, sorted so that entries with a numeric "order"
 * come first in ascending order and the rest follow in their input order. Each row shows the
 * item's name, a cover bitmap from ContentManager or a fallback no-cover image, and a description
 * chosen by the item's "style". registerNotifications listens on the local broadcast channel for
 * image-load notifications and redraws the row whose cover URL matches; unregisterNotifications
 * with a context removes that receiver. Tapping a row passes the bound item map to the listener
 * given at construction.
 */
package com.mivania.clientbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} that can display item maps and makes a call to the
 * specified {@link ItemsFragment.OnListFragmentInteractionListener}.
 *
 */
public class ItemsRecyclerViewAdapter extends RecyclerView.Adapter<ItemsRecyclerViewAdapter.ViewHolder> 
{

    /**
     * The sorted array from sortItems, or null when built with null, in which case getItemCount is
     * 0.
     */
    private Map[] m_items;
    private final ItemsFragment.OnListFragmentInteractionListener m_listener;
    private BroadcastReceiver m_receiver;
    /**
     * Weak reference to this adapter, which the broadcast receiver uses to call notifyItemChanged.
     */
    private WeakReference<ItemsRecyclerViewAdapter> m_weakSelf;

    /**
     * Fallback image for rows without a loaded cover; when it is null those rows keep the
     * transparent image.
     */
    private Bitmap m_noCoverBitmap = null;

    public ItemsRecyclerViewAdapter(Map[] items, ItemsFragment.OnListFragmentInteractionListener listener) 
    {
	    if( items != null )
        {
            m_items = ItemsRecyclerViewAdapter.sortItems(items);
        }
        else 
        {
		    m_items = null;	
        }
        m_listener = listener;
        m_receiver = null;
        m_weakSelf = new WeakReference(this);
        m_noCoverBitmap = Common.getInstance().getImageNoCover();
    }

    /**
     * Splits the items by whether "order" is present, sorts the ordered ones and appends the rest
     * unchanged, so orders 3, none and 1 come out as 1, 3, none. Collections.sort is stable, so
     * equal orders keep their input order. Null input is logged and returned as null, and every
     * element must be a non-null map.
     */
    private static Map[] sortItems(Map[] items)
    {
        ArrayList<Map> orderedItems = new ArrayList();
        ArrayList<Map> unorderedItems = new ArrayList();

        if( items==null )
        {
            Common.Debug.w("invalid input items");
        }
        else 
        {
            int i=0;
            for( i=0;i<items.length;++i )
            {
                Map item = items[i];
                Number num = (Number)item.get("order");
                if( num != null )
                {
                    orderedItems.add(item);
                }
                else 
                {
                    unorderedItems.add(item);
                }
            }

            //order items
            if( orderedItems.size() > 0 )
            {
                Collections.sort(orderedItems,new Comparator<Map>()
                {
                    public int compare(Map l,Map r)
                    {
                        int ret = 0;
                        Number ln = (Number)l.get("order");
                        Number rn = (Number)r.get("order");

                        // Values are compared by intValue, so orders such as 1.2 and 1.7 count as
                        // equal and keep their input order.
                        if( ln.intValue() < rn.intValue() )
                            ret = -1;
                        else if( ln.intValue() == rn.intValue() )
                            ret = 0;
                        else 
                            ret = 1;
                        return ret;
                    }
                });
            }
            if( unorderedItems.size() > 0 )
            {
                //append
                for( i=0;i<unorderedItems.size();++i )
                {
                    Map item = unorderedItems.get(i);
                    orderedItems.add(item);
                }
            }

            //convert
            items = new Map[orderedItems.size()];
            for( i=0;i<orderedItems.size();++i )
            {
                items[i] = orderedItems.get(i);
            }
        }
        return items;
    }

    public void reloadData(Map[] items)
    {
        // The assert only runs when assertions are enabled; otherwise a null array is logged and
        // the current data is kept.
        assert items != null;

        if( items == null )
        {
            Common.Debug.w("ItemsRecyclerViewAdapter::reloadData param items can't be null!");
        }
        else 
        {
            m_items = ItemsRecyclerViewAdapter.sortItems(items);
            notifyDataSetChanged();
        }
    }

    /**
     * m_receiver holds only the latest receiver, so each call should be paired with one
     * unregisterNotifications call.
     */
    public void registerNotifications(Context ctx)
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.NOTI_TAG);

        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Common.Debug.d("ItemsRecyclerViewAdapter::BroadcastReceiver::Intent::getAction()::%s",intent.getAction());

                if( action.equals(Common.NOTI_TAG) )
                {
                    String name = intent.getStringExtra("name");
                    Common.Debug.d("name : %s",name);

                    // Only image-load notifications are handled; other names on the same tag, such
                    // as download events, are ignored.
                    if( name.equals(ContentManager.NOTI_CONTENT_LOADIMAGE_DONE) )
                    {
                        String url = intent.getStringExtra("url");
                        if( url != null )
                        {
                            // Stops at the first row whose cover matches, so a later row with the
                            // same URL is refreshed only when it is next bound.
                            for(int i = 0; i < ItemsRecyclerViewAdapter.this.getItemCount() ;++i)
                            {
                                String cover = (String)ItemsRecyclerViewAdapter.this.m_items[i].get("cover");
                                if( cover != null && cover.equals(url) )
                                {
                                    ItemsRecyclerViewAdapter.this.m_weakSelf.get().notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        };
        lbm.registerReceiver(m_receiver,filter);
    }

    public void unregisterNotifications(Context ctx)
    {
        if( m_receiver != null )
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        ViewHolder result = new ViewHolder(view);

        // The holder is its own click listener and reads m_item, which onBindViewHolder sets.
        result.m_view.setOnClickListener(result);
        return result;
    }

    @Override
    public int getItemCount() {
        return (m_items!=null?m_items.length:0);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.m_item = m_items[position];

        // Holders are recycled, so image and text are reset first; otherwise a row could keep the
        // previous item's content.
        holder.m_logoImageView.setImageResource(android.R.color.transparent);
        holder.m_titleTextView.setText("");
        holder.m_descTextView.setText("");

        String style = (String)holder.m_item.get("style");
        String name = (String)holder.m_item.get("name");
        if( name != null )
        {
            holder.m_titleTextView.setText(name);

            String cover = (String)holder.m_item.get("cover");
            if( cover != null )
            {
                // When the cover is not available here, cover is cleared so the fallback shows;
                // once the image-load broadcast names this URL, the receiver rebinds the row.
                Bitmap bmp = ContentManager.getInstance().queryImageFromUrl(cover);
                if( bmp == null )
                    cover = null;
                else
                {
                    holder.m_logoImageView.setImageBitmap(bmp);
                }
            }
            // Cover handling only runs for items that have a name.
            if( cover == null && m_noCoverBitmap != null )
            {
                holder.m_logoImageView.setImageBitmap(m_noCoverBitmap);
            }
        }
        // The item must have a "style"; values other than "items" and "album" leave the
        // description empty.
        if( style.equals("items") )
        {
            ArrayList<Map> items = (ArrayList)holder.m_item.get("items");
            if( items==null )
            {
                
            }
            else 
            {
                // The text is the count line, a blank line, then one child name per line; two
                // children "A" and "B" give the count line followed by "\n\nA\nB".
                String msg = String.format("专辑数 : %d",items.size());
                msg += "\n";
                for(Object obj : items)
                {
                    Map m = (Map)obj;
                    String n = (String)m.get("name");
                    msg += "\n";
                    msg += n;
                }
                holder.m_descTextView.setText(msg);
            }
        }
        else if( style.equals("album") )
        {
            // A description that is missing or only whitespace is replaced by the item's name.
            String desc = (String)holder.m_item.get("desc");
            if( desc != null )
                desc = desc.trim();
            if( desc != null && desc.length() > 0 )
            {
                holder.m_descTextView.setText(desc);
            }
            else
            {
                holder.m_descTextView.setText(name);
            }
        }
    }

    /**
     * Holds the row's views and the item bound to it, and forwards taps on the row view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View m_view;
        public ImageView m_logoImageView;
        public TextView m_titleTextView;
        public TextView m_descTextView;

        public Map m_item;

        public ViewHolder(View view) {
            super(view);
            m_view = view;
            m_logoImageView = (ImageView) view.findViewById(R.id.item_logo);
            m_titleTextView = (TextView) view.findViewById(R.id.item_title);
            m_descTextView = (TextView) view.findViewById(R.id.item_desc);
        }

        @Override
        public void onClick(View v) 
        {
            if( null != m_listener )
            {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                m_listener.onListFragmentInteraction(m_item);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + m_titleTextView.getText() + "'" + m_descTextView.getText() + "'";
        }
    }
}
