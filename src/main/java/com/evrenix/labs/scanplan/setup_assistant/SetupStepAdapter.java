/*
 * Supplies the setup pager with two SetupStepFragment pages, each built with the same controller
 * so that its buttons can drive the hosting pager.
 */
package com.evrenix.labs.scanplan.setup_assistant;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SetupStepAdapter extends FragmentStatePagerAdapter {
    private SetupStepController controller;
    /**
     * Kept equal to the number of positions getItem handles, which are 0 and 1.
     */
    private static int NUM_ITEMS = 2;

    public SetupStepAdapter(FragmentManager fragmentManager, SetupStepController controller) {
        super(fragmentManager);
        this.controller = controller;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return SetupStepFragment.newInstance(0, controller);
            case 1:
                return SetupStepFragment.newInstance(1, controller);
            default:
                // getCount limits the pager to positions 0 and 1, so this branch lies outside the
                // pages shown.
                return null;
        }
    }

    // Returns the page title
    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }
}
