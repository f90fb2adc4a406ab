package com.renrolor.markcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter with one row per viewer app: its label and its icon. getItem returns null, so callers
 * index their own lists by position.
 */
public class CustomAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] app_name;
    private String[] package_name;

    public CustomAdapter(Context context,String[] mapp_name,String[] mpackage_name)
    {
        this.mContext = context;
        this.app_name = mapp_name;
        this.package_name = mpackage_name;
    }

    public int getCount()
    {
        return app_name.length;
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
            title.setText(app_name[position]);
        } catch (Exception e) { }
        try
        {
            // An app whose icon cannot be loaded keeps a blank icon.
            ImageView icon=(ImageView)row.findViewById(R.id.imgIcon);
            icon.setImageDrawable(mContext.getPackageManager().getApplicationIcon(package_name[position]));
        } catch (Exception e) { }
        return row;
    }
}
