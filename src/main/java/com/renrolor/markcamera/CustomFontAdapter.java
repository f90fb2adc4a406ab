/*
 * Fills the font list: each row is a fresh layout whose title shows one font name drawn in that
 * font from the app's assets. Names that are blank after trimming fall back to the bold default
 * typeface.
 */
package com.renrolor.markcamera;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CustomFontAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] font_name;
    
    public CustomFontAdapter(Context context,String[] mfont_name)
    {
        this.mContext = context;
        this.font_name = mfont_name;
    }
    
    public int getCount()
    {
        // The row count is the array length; the array is never copied, so it must not be null.
        return font_name.length;
    }
 
    public Object getItem(int position)
    {
        return null;
    }
 
    public long getItemId(int position)
    {
        // The position serves as the row id.
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each call inflates a new row and creates the Typeface from assets again.
        View row=LayoutInflater.from(mContext).inflate(R.layout.row, parent, false);
        try
        {
            TextView title=(TextView)row.findViewById(R.id.txtTitle);
            // Whitespace-only names skip the asset lookup and use the bold default typeface.
            if(font_name[position].trim().length()>0)
            {
	            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/"+font_name[position]+".ttf");
	            title.setTypeface(tf);
            }
            else
            {
	            Typeface tf = Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
	            title.setTypeface(tf);
            }
            title.setText(font_name[position]);
        } catch (Exception e) { }
        return row;
    }
}
