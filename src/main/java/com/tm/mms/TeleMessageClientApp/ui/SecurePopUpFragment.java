/*
 * Popup fragment for a received secure message. The base class builds the view from the layout
 * that getMainLayout inflates. A tap on ReceivePopLayout opens the compose screen for the popup's
 * phone number and thread, then asks the listener to remove the popup.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tm.mms.TeleMessageClientApp.R;

public class SecurePopUpFragment extends PopUpFragmentBase  {
    
	private LinearLayout _mainLayout;
	/**
	 * Creates the fragment with its arguments and with the listener that is later asked to remove
	 * it.
	 */
	public static SecurePopUpFragment onNewInstance (Bundle args, IManageFragments onRemove) 
    {
		SecurePopUpFragment fragment = new SecurePopUpFragment();
    	fragment.setArgs(args);
    	fragment.setListener(onRemove);
    	
        return fragment;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View finalView = super.onCreateView(inflater, container, savedInstanceState);
        
        // The ReceivePopLayout lookup runs only when the base class returned a view.
        if (finalView != null)
        {
        	_mainLayout = (LinearLayout) finalView.findViewById(R.id.ReceivePopLayout);
            _mainLayout.setOnClickListener( new ClickListener());
        }
        
        return finalView;
    }

	@Override
	protected LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup container) 
	{
		LinearLayout mainLayout;
		
		// attachToRoot is false, so the layout comes back unattached to container.
		mainLayout = (LinearLayout) inflater.inflate(R.layout.secure_receive_msg_popup, container, false);
		
		return mainLayout;
	}
	
	private class ClickListener implements View.OnClickListener 
    {

		@Override
	    public void onClick(View v) 
		{

			Intent intent = ComposeMessageActivity
			.createIntent(SecurePopUpFragment.this.getActivity(),
			    _phoneNumber, _threadId);
			
			startActivity(intent);
			
			// Removal is requested only when a listener was set; the compose screen starts either
			// way.
			if (mListener != null)
			{
				mListener.removefragment(SecurePopUpFragment.this);
			}
		}
    }

}
