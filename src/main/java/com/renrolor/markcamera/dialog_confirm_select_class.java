/*
 * Shows a confirmation dialog with a title, a message and up to two buttons, and routes the user's
 * choice to overridable hooks. The constructor only stores texts and flags. Each
 * set_dialog_confirm call builds a new dialog_class from the dialog_confirm layout, wires its
 * views in the set_listview_adapter override, attaches a cancel listener and shows the dialog. A
 * button click calls pos_sub or neg_sub and leaves the dialog open. A tap outside the frame
 * cancels it, which dismisses it and calls cancel_sub.
 */
package com.renrolor.markcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class dialog_confirm_select_class {


    /**
     * Replaced on each set_dialog_confirm call; the outer tap handler, and any hook that closes
     * the dialog, reach it through this field.
     */
    dialog_class sdialog_confirm_select = null  ;
    String title_string = "";
    String content_string = "";
    String pos_string = "";
    String neg_string = "";
    boolean show_neg_button = true ;
    boolean show_pos_button = true ;
    Context context = null ;

    public dialog_confirm_select_class(Context conx,
                                       String mtitle,
                                       String mcontent,
                                       String mpos_string,
                                       String mneg_string,
                                       boolean mshow_pos_button,
                                       boolean mshow_neg_button ){

        context = conx ;
        title_string = mtitle ;
        content_string = mcontent ;
        pos_string = mpos_string ;
        neg_string = mneg_string ;
        show_neg_button = mshow_neg_button ;
        show_pos_button = mshow_pos_button ;

    }


    public void set_dialog_confirm(int sensor_orientation  , int glsurfaceview_height_active , int glsurfaceview_width)
    {
        try {
            
            // The override below runs inside the dialog_class constructor, so it reads the texts
            // and flags this class's constructor already stored.
            sdialog_confirm_select = new dialog_class(context, R.layout.dialog_confirm, title_string)
            {

                @Override
                public void set_listview_adapter()
                {
                    try {
                        // A tap on the outer area cancels the dialog, which fires the cancel
                        // listener set further down and so calls cancel_sub.
                        LinearLayout lm = ((LinearLayout) dialog.findViewById(R.id.LinearLayout_dialog_confirm_void));
                        lm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    sdialog_confirm_select.dialog.cancel();
                                } catch (Exception ecpl) {

                                }

                            }
                        });

                        // The empty handlers on the frame, title and message take those taps
                        // themselves, so the taps do not reach the outer area and cancel the
                        // dialog.
                        LinearLayout lf = ((LinearLayout) dialog.findViewById(R.id.LinearLayout_dialog_confirm_frame));
                        lf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //nothing
                            }
                        });


                        TextView ctitle = ((TextView) dialog.findViewById(R.id.textView_title)) ;
                        ctitle.setText(title_string);

                        TextView ccontent = ((TextView) dialog.findViewById(R.id.textView_content)) ;
                        ccontent.setText(content_string);

                        ctitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //nothing
                            }
                        });

                        ccontent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //nothing
                            }
                        });

                        Button bpos = ((Button) dialog.findViewById(R.id.button_pos)) ;
                        Button bneg = ((Button) dialog.findViewById(R.id.button_neg)) ;

                        // GONE removes a hidden button from the layout instead of leaving a blank
                        // gap.
                        if (show_neg_button){
                            bneg.setVisibility(View.VISIBLE);
                        }else{
                            bneg.setVisibility(View.GONE);
                        }
                        if (show_pos_button){
                            bpos.setVisibility(View.VISIBLE);
                        }else{
                            bpos.setVisibility(View.GONE);
                        }


                        bpos.setText(pos_string);
                        bneg.setText(neg_string);

                        // Button clicks only call the hooks; the dialog stays visible unless the
                        // override closes it.
                        bpos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pos_sub();
                            }
                        });

                        bneg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                neg_sub();
                            }
                        });

                    }catch (Exception ecpl){

                    }

                }// set_listview_adapter

            }; //   dialog_confirm

            // Attached after construction, because sdialog_select_confirm's dialog only becomes
            // reachable here once dialog_class has been built.
            sdialog_confirm_select.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        // Here dialog is the listener's argument, the dialog being cancelled.
                        dialog.dismiss();
                    }catch (Exception ecpl){

                    }
                    cancel_sub();
                }
            });

            sdialog_confirm_select.show();

        }catch (Exception ecpl){

        }
    }


    /**
     * Override points, empty by default, so a plain instance ignores the choice.
     */
    public void pos_sub()
    {

    }


    public void neg_sub()
    {

    }

    public void cancel_sub()
    {

    }

}
