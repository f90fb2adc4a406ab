/*
 * Shows a font-picker dialog for the timestamp font, built once and then kept in the static
 * font_alertDialog for later calls. Its list, filled by CustomFontAdapter from font_name, shows
 * each name in its own typeface. Tapping a row stores the name in
 * CameraCaptureActivity.timestamp_font and the settings, previews it on font_demo, drops
 * Texture2dProgram's cached bitmaps and paint, and closes the dialog. With show_flag false the
 * dialog is shown and then hidden at once, so its window exists but stays out of sight.
 */
package com.renrolor.markcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.renrolor.gles.Texture2dProgram;

public class CustomFont
{
	/**
	 * Each entry is both the label shown and the asset file stem: row i loads "fonts/" +
	 * font_name[i] + ".ttf". List positions index straight into this array, so entry order decides
	 * which font each row selects.
	 */
	static String[] font_name = { "AbrilFatface-Regular", "Acme-Regular", "Aladin-Regular", "Amita-Bold", "Amita-Regular", "Architex", "Audiowide-Regular", "beneg", "Beware", "BlackOpsOne-Regular", "BLKCHCRY", "BOOTLE", "BungeeInline-Regular", "burnstown dam", "CAROBTN", "Chango-Regular", "Chewy-Regular", "CHLORINR", "Coiny-Regular", "collegiateHeavyOutline Medium", "comic_andy", "Condiment-Regular", "Creepster-Regular", "CroissantOne-Regular", "Damion-Regular", "DancingScript-Bold", "DancingScript-Regular", "deftone stylus", "Digitalt", "divlit", "earwig factory rg", "ethnocentric rg it", "ethnocentric rg", "Eutemia", "Exo2-ExtraBold", "Exo2-ExtraBoldItalic", "Exo2-ExtraLight", "Exo2-ExtraLightItalic", "Federant-Regular", "FreckleFace-Regular", "FREEDOM", "GrandHotel-Regular", "gyparody hv", "gyparody rg", "hemi head bd it", "IndieFlower", "JotiOne-Regular", "KaushanScript-Regular", "libel-suit-rg", "Limelight-Regular", "Lobster-Regular", "LobsterTwo-Bold", "LobsterTwo-BoldItalic", "LobsterTwo-Italic", "LobsterTwo-Regular", "Mael", "Merienda-Bold", "Merienda-Regular", "metal lord", "MetalMacabre", "Molle-Regular", "Monoton-Regular", "neuropolitical rg", "njnaruto", "OleoScript-Bold", "OleoScript-Regular", "Pacifico-Regular", "Parisienne-Regular", "PermanentMarker-Regular", "Philosopher-Bold", "Philosopher-BoldItalic", "Philosopher-Italic", "Philosopher-Regular", "Playball-Regular", "PoiretOne-Regular", "pricedown bl", "RammettoOne-Regular", "Righteous-Regular", "RunyTunesRevisitedNF", "Satisfy-Regular", "SCRIPALT", "SCRIPTIN", "ShadowsIntoLight", "SofadiOne-Regular", "Steinerlight", "still time", "Tangerine-Bold", "Tangerine-Regular", "timeburnerbold", "timeburnernormal", "TitanOne-Regular", "trench100free", "xirod", "zero hour", "zrnic rg" };
	/**
	 * Null until the first font_selector call; after that the same dialog is reused, and later
	 * calls only show or hide it.
	 */
	static AlertDialog font_alertDialog = null;
	
	public static void font_selector(Context conx,boolean show_flag)
	{
		try
		{
			if (CustomFont.font_alertDialog == null)
			{
			    LayoutInflater inflater = (LayoutInflater) conx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View formElementsView = inflater.inflate(R.layout.form_elements, null, false);
			    CheckBox set_def_checkbox = (CheckBox)formElementsView.findViewById(R.id.set_def_checkbox);
			    // The shared layout's checkbox is hidden; only the list is used here.
			    set_def_checkbox.setVisibility(View.GONE);
				ListView viewer_list=(ListView)formElementsView.findViewById(R.id.listView_viewer_list);
				// The adapter gets this same array, so a clicked position equals an index into
				// font_name, which onItemClick relies on.
				CustomFontAdapter adapter = new CustomFontAdapter(conx,font_name);
				viewer_list.setAdapter(adapter);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(conx);
				alertDialogBuilder.setTitle("Select font");
				alertDialogBuilder.setView(formElementsView);
				viewer_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    		{
			    	public void onItemClick(AdapterView<?> parent, final View view,int position, long id)
					{
						try
						{
							// The name is kept in memory and also committed synchronously under
							// "timestamp_font", so it is read back on the next start.
							CameraCaptureActivity.timestamp_font=CustomFont.font_name[position];
							CameraCaptureActivity.settings.edit().putString("timestamp_font", CameraCaptureActivity.timestamp_font).commit();
						} catch (Exception e) {}
						try
						{
							// Each step has its own try, so a failure in one, such as a missing
							// asset file, does not stop the bitmaps from being released or the
							// dialog from closing.
							Typeface type = Typeface.createFromAsset((CameraCaptureActivity.main_context).getAssets(), "fonts/"+CustomFont.font_name[position]+".ttf");
							CameraCaptureActivity.font_demo.setTypeface(type);
							CameraCaptureActivity.font_demo.setText(CameraCaptureActivity.timestamp_font);
				    	} catch(Exception e) {}
						try
						{
						    // Recycling before nulling frees the pixel memory now instead of
						    // waiting for the garbage collector; the bitmaps and paint from the
						    // earlier font are discarded once a new font is chosen.
						    if(Texture2dProgram.bitmap!=null)
						    {
						    	Texture2dProgram.bitmap.recycle();
						    }
						    Texture2dProgram.bitmap=null;
						} catch(Exception e) {}
						try
						{
						    if(Texture2dProgram.bitmap_finish!=null)
						    {
						    	Texture2dProgram.bitmap_finish.recycle();
						    }
						    Texture2dProgram.bitmap_finish=null;
						} catch(Exception e) {}
						try
						{
							Texture2dProgram.paint=null;
					    } catch (Exception e) {}
						try
						{
							// Cancelling closes the dialog but leaves it in font_alertDialog, so
							// the next call reopens the same list.
							CustomFont.font_alertDialog.cancel();
				    	} catch(Exception e) {}
	    			}
	    		});
				CustomFont.font_alertDialog = alertDialogBuilder.create();
				// show() comes before hide() so the window is created even when show_flag is
				// false.
				CustomFont.font_alertDialog.show();
				if(!show_flag)
				{
					CustomFont.font_alertDialog.hide();
				}
				try
				{
					// If nothing matches, for example a null timestamp_font or a stored name no
					// longer in the array, findex stays 0 and the first font is selected.
					int findex=0;
					if(font_name!=null)
					{
						for(int i=0;i<font_name.length;i++)
						{
						    if(font_name[i].equals(CameraCaptureActivity.timestamp_font))
							{
						    	findex=i;
								break;
							}
						}
					}
					// This runs only when the dialog is first built; later reopenings keep
					// whatever scroll position the list already had.
					viewer_list.setSelection(findex);
				} catch (Exception e) {}
				CustomFont.font_alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
		    		@Override
			    	public void onCancel(DialogInterface dialog)
			    	{
		    		}
			    });
				CustomFont.font_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		    	{
			        @Override
			        public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
			        {
			        	// Only the release of the back key cancels; returning false still leaves
			        	// the event to the dialog's normal key handling.
			        	if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP)
			        	{
			        		dialog.cancel();
			        	}
			        	return false;
			        }
			    });
			}
			else
			{
				// Reuse path: the list is not rebuilt or reselected, only shown and then hidden
				// when show_flag is false.
				CustomFont.font_alertDialog.show();
				if(!show_flag)
				{
					CustomFont.font_alertDialog.hide();
				}
			}
		} catch(Exception e) {}
	}
}
