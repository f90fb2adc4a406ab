package com.renrolor.markcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter with one row per item of dialog_select_class, its text item_size sp high. getItem
 * returns null, so callers index the item array by position.
 */
public class CustomDialogSelectAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] items;
    private int item_size;

    public CustomDialogSelectAdapter(Context context,String[] mitems,int mitem_size)
    {
        this.mContext = context;
        this.items = mitems;
        this.item_size = mitem_size;
    }

    public int getCount()
    {
        return items.length;
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row=LayoutInflater.from(mContext).inflate(R.layout.row, parent, false);
        try
        {
            TextView title=(TextView)row.findViewById(R.id.txtTitle);
            // setTextSize(float) takes sp
            title.setTextSize(item_size);
            title.setText(items[position]);
        } catch (Exception e) { }
        return row;
    }
}
