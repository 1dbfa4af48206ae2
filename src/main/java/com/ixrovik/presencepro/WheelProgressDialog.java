/*
 * Dialog in the TransDialog style whose only content is a 40 dp ProgressBar, built and shown by
 * the static factory.
 */
package com.ixrovik.presencepro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;

public class WheelProgressDialog extends Dialog
{
	public WheelProgressDialog(Context context)
	{
		super(context, R.style.TransDialog);
	}

	/**
	 * Applies title, cancelable and cancelListener; returns null when building or showing throws,
	 * so callers must check the result.
	 */
	public static WheelProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, final OnCancelListener cancelListener)
	{
		WheelProgressDialog dialog = null;
        
		try
		{
			dialog = new WheelProgressDialog(context);
	        
			dialog.setTitle(title);
	        
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
	        
			ProgressBar iv = new ProgressBar(context);
			// dpToPx converts 40 dp to pixels for the current screen, keeping the spinner the same
			// physical size across densities.
			dialog.addContentView(iv, new ViewGroup.LayoutParams(VirtuosoUtils.dpToPx(context, 40.0), VirtuosoUtils.dpToPx(context, 40.0)));
	        
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch(keyCode)
					{
						// Back dismisses the dialog even when cancelable is false; returning false
						// still lets default key handling run.
						case KeyEvent.KEYCODE_BACK:
							AppLogger.logDebug("PPWheelProgressDialog", "KEYCODE_BACK=========");
							dialog.dismiss();
			                    		
							break;
					}
                    	
					return false;
				}
			});
	        
			dialog.show();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			dialog = null;
		}
		
		return dialog;
	}
}
