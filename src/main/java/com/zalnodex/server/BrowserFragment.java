/*
 * Shows the browser screen: onCreateView runs Browser.preInit and inflates the browser layout,
 * then onViewCreated publishes its browser_view through Globals.browser and Globals.webController.
 * The host activity must implement Globals.IFragmentAttachListener, which hears FRAGMENTS.BROWSER
 * on attach and again once the view exists.
 */
package com.zalnodex.server;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pngames.ResidentMaster.R;

public class BrowserFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Browser.preInit();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.browser, container, false);
    }
 
 

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Globals.browser = view.findViewById(R.id.browser_view);
        // Both the global reference and the controller are set before the activity is notified
        // below, so its onViewCreated callback can already reach the browser view.
        Globals.webController.setBrowser(Globals.browser);
        try
        {
            Globals.IFragmentAttachListener listener = (Globals.IFragmentAttachListener) getActivity();
            listener.onViewCreated(Globals.FRAGMENTS.BROWSER);
        } catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Globals.IFragmentAttachListener");
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            Globals.IFragmentAttachListener listener = (Globals.IFragmentAttachListener) context;
            listener.onFragmentAttached(Globals.FRAGMENTS.BROWSER);
        } catch (ClassCastException e)
        {
            // A host that is not a listener fails at attach time with a message naming that host.
            throw new ClassCastException(context.toString()
                    + " must implement Globals.IFragmentAttachListener");
        }
    }

}
