/*
 * Presents a list of strings in a dialog, with an optional two-choice radio row and an optional
 * checkbox, and reports clicks through overridable hooks. The dialog is built only on the first
 * set_dialog_select call and reused afterwards. Every call then rotates and insets the frame for
 * the given sensor orientation, scrolls to item_select_index, shows the dialog and hides
 * main_dialog; cancelling shows main_dialog again. The radio choice is kept in speed, which goes
 * to speed_item_click_sub whenever it changes and to item_click_sub on each list click.
 */
package com.renrolor.markcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class
dialog_select_class {



    /**
     * List entries handed to CustomDialogSelectAdapter together with item_size.
     */
    String[] dialog_select_string = null ;
    dialog_class sdialog_select = null  ;
    int item_size = 24 ;
    String title = "" ;
    TextView textview_selected_index = null ;
    /**
     * Row scrolled to and recoloured; this class only reads it, and a negative value skips the
     * scroll.
     */
    int item_select_index = 0 ;
    CustomDialogSelectAdapter custom_adapter = null ;
    Context context = null ;

    String radio_title = "";
    String radio1_string = "";
    String radio2_string = "";
    /**
     * 0 preselects the first radio option; any other value preselects the second.
     */
    int radio_index = 0 ;
    /**
     * 0 while the first radio option is checked and 1 for the second; it keeps its previous value
     * when the radio row is hidden.
     */
    int speed = 0 ;


    /**
     * Base margins in pixels for the upright frame, 100 at the sides and 300 at top and bottom;
     * the side orientations swap their roles.
     */
    int dialog_select_left_rightmargin = 100 ;
    int dialog_select_top_bottommargin = 300 ;




    public dialog_select_class(Context conx,
                               String mtitle,
                               String[] mdialog_select_string ,
                               int mitem_size,
                               String mradio_title,
                               String mradio1_string,
                               String mradio2_string,
                               int mradio_index )
    {

        context = conx ;
        dialog_select_string = mdialog_select_string ;
        item_size = mitem_size ;
        title = mtitle ;
        radio_title = mradio_title;
        radio1_string = mradio1_string;
        radio2_string = mradio2_string ;
        radio_index = mradio_index ;




    }


    public void set_dialog_select(int sensor_orientation  ,
                                  int glsurfaceview_height_active ,
                                  int glsurfaceview_width ,
                                  String checkbox_string ,
                                  boolean checkbox_checked ,
                                  Dialog main_dialog
    )
    {


        try {

            // Because the dialog is built only once, checkbox_string, checkbox_checked and the
            // main_dialog shown again on cancel all come from the first call. Later calls change
            // only the layout, the scroll position and which main_dialog gets hidden.
            if (sdialog_select == null) {

                sdialog_select = new dialog_class(context, R.layout.dialog_select, title) {

                    @Override
                    public void set_listview_adapter() {
                        try {
                            // Runs inside the dialog_class constructor, before sdialog_select is
                            // assigned; the handlers below read sdialog_select only later, when a
                            // tap arrives.
                            custom_adapter = new CustomDialogSelectAdapter(context,dialog_select_string, item_size);
                            final ListView ll = ((ListView) dialog.findViewById(R.id.listView_dialog_select));
                            ll.setAdapter(custom_adapter);


                            LinearLayout lm = ((LinearLayout) dialog.findViewById(R.id.LinearLayout_dialog_select_main));
                            lm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        sdialog_select.dialog.cancel();
                                    } catch (Exception ecpl) {

                                    }
                                }
                            });

                            TextView stitle = ((TextView) dialog.findViewById(R.id.textView_dialog_select_title));
                            stitle.setText(" " +title + " ");


                            //RADIO SET

                            if (radio_title.trim().length() > 0) {
                                ((LinearLayout) dialog.findViewById(R.id.LinearLayout_select)).setVisibility(View.VISIBLE);
                                ((TextView) dialog.findViewById(R.id.textView_select_title)).setText(" " +radio_title + " ");
                                ((RadioButton) dialog.findViewById(R.id.radioButton_select_1)).setText(" " +radio1_string + " ");
                                ((RadioButton) dialog.findViewById(R.id.radioButton_select_2)).setText(" " +radio2_string + " ");
                                // Reached only when radio_title is not blank; radio_index decides
                                // which option starts checked.
                                if (radio_index == 0) {
                                    ((RadioButton) dialog.findViewById(R.id.radioButton_select_1)).setChecked(true);
                                } else {
                                    ((RadioButton) dialog.findViewById(R.id.radioButton_select_2)).setChecked(true);
                                    speed = 1;
                                }
                            } else {
                                ((LinearLayout) dialog.findViewById(R.id.LinearLayout_select)).setVisibility(View.GONE);
                            }


                            ((RadioButton) dialog.findViewById(R.id.radioButton_select_1)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // The initial setChecked above runs before this listener
                                    // exists, so speed is set there for the first choice shown.
                                    if (isChecked) {
                                        // Each listener derives speed from its own button's state,
                                        // so both agree whichever one fires, and
                                        // speed_item_click_sub runs once for each listener that
                                        // fires.
                                        speed = 0;
                                    } else {
                                        speed = 1;
                                    }
                                    speed_item_click_sub(speed) ;
                                }


                            });
                            ((RadioButton) dialog.findViewById(R.id.radioButton_select_2)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        speed = 1;
                                    } else {
                                        speed = 0;
                                    }

                                    speed_item_click_sub(speed) ;
                                }
                            });


                            ll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                }
                            });

                            ll.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {
                                    // getChildAt counts from the first visible row, so when the
                                    // selected row is off screen the lookup yields no view, the
                                    // exception is caught and nothing is recoloured.
                                    try {
                                        // highlight the selected item when it is visible
                                        textview_selected_index = (TextView) ll.getChildAt(item_select_index - ll.getFirstVisiblePosition()  ).findViewById(R.id.txtTitle);
                                        if (!textview_selected_index.getTextColors().equals(Color.argb(255 , 64,96,128))) {
                                            textview_selected_index.setTextColor(Color.argb(255, 64,96,128));
                                        }
                                    }catch (Exception ecpl){

                                    }
                                }
                            });

                            ll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Passes the clicked row's view, its position and the current
                                    // radio choice.
                                    item_click_sub(view,position,speed) ;
                                }
                            });

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        // Brings back the dialog that was hidden when this one was
                                        // shown.
                                        if (main_dialog != null) {
                                            main_dialog.show();
                                        }
                                    }catch (Exception ecpl){

                                    }
                                }
                            });

                            CheckBox cb = ((CheckBox) dialog.findViewById(R.id.checkBox_dialog_select));

                            cb.setChecked(checkbox_checked);
                            cb.setText(checkbox_string);

                            // A blank checkbox_string leaves the checkbox at whatever visibility
                            // the layout gives it.
                            if (checkbox_string.trim().length() > 0){
                                cb.setVisibility(View.VISIBLE);
                            }

                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    checkbox_change_sub(buttonView ,isChecked) ;
                                }
                            });

                        }catch (Exception ecpl){

                        }

                    }//  set_listview_adapter

                }; //   dialog_select


            } //  if (sdialog_select  == null)


                // Runs on every call, so a reused dialog follows the current orientation.
                set_dialog_select_rotate_margin((LinearLayout)sdialog_select.dialog.findViewById(R.id.LinearLayout_dialog_select_frame) ,
                        sensor_orientation  , glsurfaceview_height_active ,  glsurfaceview_width);

            // setSelection scrolls the list to the chosen row before the dialog is shown.
            if (item_select_index >= 0) {
                try {
                    ListView ll = ((ListView) sdialog_select.dialog.findViewById(R.id.listView_dialog_select));
                    ll.setSelection(item_select_index);
                    ll.requestFocus();
                }catch (Exception ecpl){

                }
            }

            sdialog_select.show();

            // Hidden rather than dismissed, so the cancel listener can show it again.
            if (main_dialog != null) {
                main_dialog.hide();
            }

        }catch (Exception ecpl){

        }

    }

/////////////////////////////////////////////////////////////////////////


    public void speed_item_click_sub(int speed)
    {

    }


    public  void item_click_sub(View view,int i, int speed)
    {

    }



    public  void checkbox_change_sub(View mview ,boolean is_checked)
    {

    }





    ///////////////// SET DIALOG CONTROL BUTTON ROTATION  ///////////////////


    private  void set_dialog_select_rotate_margin(LinearLayout resource_linearlayout ,
                                                  int sensor_orientation  ,
                                                  int glsurfaceview_height_active ,
                                                  int glsurfaceview_width)
    {
        // Turns the frame opposite to the device rotation and sets margins so the turned frame
        // fits the area. Any orientation other than the four listed leaves the rotation as it was
        // and applies MATCH_PARENT with zero margins.
        try {

            LinearLayout.LayoutParams margin_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (sensor_orientation == 0) {
                resource_linearlayout.setRotation(0);

                margin_params.leftMargin = dialog_select_left_rightmargin;
                margin_params.topMargin = dialog_select_top_bottommargin;
                margin_params.rightMargin = dialog_select_left_rightmargin;
                margin_params.bottomMargin = dialog_select_top_bottommargin;


            } else if (sensor_orientation == 90) {
                resource_linearlayout.setRotation(270);
                // For a 1080 wide, 1920 tall area, the edges come to (1080-1920)/2+300 = -120 and
                // (1920-1080)/2+100 = 520. That gives an unrotated box of 1320 by 880, which after
                // the quarter turn covers 880 by 1320, the same 100 and 300 inset as upright,
                // given a parent of that size.
                int calc_width_edge = (glsurfaceview_width - glsurfaceview_height_active) / 2;
                calc_width_edge += dialog_select_top_bottommargin ;
                int calc_height_edge = (glsurfaceview_height_active - glsurfaceview_width) / 2;
                calc_height_edge += dialog_select_left_rightmargin ;

                margin_params.leftMargin = calc_width_edge;
                margin_params.topMargin = calc_height_edge;
                margin_params.rightMargin = calc_width_edge;
                margin_params.bottomMargin = calc_height_edge;

            } else if (sensor_orientation == 180) {
                resource_linearlayout.setRotation(180);


                margin_params.leftMargin = dialog_select_left_rightmargin;
                margin_params.topMargin = dialog_select_top_bottommargin;
                margin_params.rightMargin = dialog_select_left_rightmargin;
                margin_params.bottomMargin = dialog_select_top_bottommargin;


            } else if (sensor_orientation == 270) {
                // Same margins as the 90 case, turned the other way.
                resource_linearlayout.setRotation(90);
                int calc_width_edge = (glsurfaceview_width - glsurfaceview_height_active) / 2;
                calc_width_edge += dialog_select_top_bottommargin ;
                int calc_height_edge = (glsurfaceview_height_active - glsurfaceview_width) / 2;
                calc_height_edge += dialog_select_left_rightmargin ;

                margin_params.leftMargin = calc_width_edge;
                margin_params.topMargin = calc_height_edge;
                margin_params.rightMargin = calc_width_edge;
                margin_params.bottomMargin = calc_height_edge;
            }

            resource_linearlayout.setLayoutParams(margin_params);

        }catch (Exception ecpl){

        }

    }

}
