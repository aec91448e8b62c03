/*
 * Hosts the two-step setup assistant in a ViewPager and acts as the SetupStepController for its
 * pages. onCreateView builds the pager with a SetupStepAdapter on the child fragment manager.
 * nextPage moves the pager forward until the last page, and finish swaps the main activity
 * container to an InitialConnectionFragment kept on the back stack. A back press returns to the
 * welcome screen.
 */
package com.evrenix.labs.scanplan.setup_assistant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrenix.labs.scanplan.FragmentBase;
import com.evrenix.labs.scanplan.InitialConnectionFragment;
import com.evrenix.labs.scanplan.R;
import com.evrenix.labs.scanplan.WelcomeFragment;

public class SetupFragment extends FragmentBase implements Toolbar.OnMenuItemClickListener, DialogInterface.OnClickListener, View.OnClickListener, SetupStepController {

    private View fragment;
    public static String TAG = SetupFragment.class.getSimpleName();

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if ( container != null ) {
            container.clearDisappearingChildren();
        }

        fragment = inflater.inflate(R.layout.setup_fragment, container, false);
        viewPager = fragment.findViewById(R.id.setupViewPager);
        // Pages are added through getChildFragmentManager. This fragment is passed as the
        // controller for every page.
        viewPager.setAdapter(new SetupStepAdapter(getChildFragmentManager(), this));

        return fragment;
    }

    public void onClick(View v) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Flag 0 pops every entry above the WelcomeFragment.TAG entry but keeps that entry, so the
        // welcome screen shows again.
        getFragmentManager().popBackStack(WelcomeFragment.TAG, 0);
    }

    @Override
    public boolean nextPage()
    {
        // Index 1 is the last of the adapter's two pages, so from there the call returns false and
        // leaves the pager alone; from index 0 it moves to 1 and returns true.
        if(viewPager.getCurrentItem() == 1)
        {
            return false;
        }

        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
        return true;
    }

    @Override
    public void finish()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment newFragment = new InitialConnectionFragment();
        // replace removes whatever fragment sits in main_activity_fragment, and addToBackStack
        // lets a back press undo the swap.
        tx.replace(R.id.main_activity_fragment, newFragment, InitialConnectionFragment.TAG);
        tx.addToBackStack(InitialConnectionFragment.TAG);
        tx.commit();
    }
}
