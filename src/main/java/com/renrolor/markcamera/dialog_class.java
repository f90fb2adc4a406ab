/*
 * Wraps a full-screen Dialog with no title bar, built from a layout resource, sets its title text,
 * and then calls set_listview_adapter so subclasses can wire up the views inside it. On the
 * AsyncTask side, onPreExecute only creates the dialog; the background step returns null and the
 * post step does nothing.
 */
package com.renrolor.markcamera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class dialog_class extends AsyncTask<String, Integer, Bitmap> {


    CustomFontAdapter adapter = null ;
    Dialog dialog = null;

    public dialog_class(Context conx, int res_index, String title)
    {
        try {

            if (dialog == null) {
                dialog = new Dialog(conx, R.style.dialog_theme);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(res_index);

                try {
                    //this will hide screen status bar
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                            );
                } catch (Exception ecpl) {

                }

                try {
                TextView stitle = ((TextView) dialog.findViewById(R.id.textView_title));
                   stitle.setText(" " + title  + " ");
                    // A blank or whitespace-only title hides the title view but keeps its space in
                    // the layout.
                    if (title.trim().length() <= 0){
                        stitle.setVisibility(View.INVISIBLE);
                    }
                }catch (Exception ecpl){
                }

                // Called last, after setContentView, so an override can find the inflated views
                // through dialog.
                set_listview_adapter() ;
            }
        }catch (Exception ecpl){
        }
    }

    @Override
    protected void onPreExecute(){
        try {
            dialog.create();
        } catch (Exception ecpl){
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {

      return null ;

    }

    @Override
    protected void onPostExecute(Bitmap result) {
    }

    public void set_listview_adapter()
    {

    }

    /**
     * Does nothing if the dialog was never built.
     */
    public void show()
    {
        try {
            if (dialog != null) {
                dialog.show();
            }
        }catch (Exception ecpl){
        }
    }



}
