package com.evrenix.labs.scanplan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Base of every screen in MainActivity. Screens start and stop their work in onResumeAndVisible
 * and onStopAndVisible, and MainActivity hands BACK to the screen on top through onBackPressed.
 */
public class FragmentBase extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        onResumeAndVisible();
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopAndVisible();
    }

    /**
     * Called on each resume. Screens with work to start override it.
     */
    public void onResumeAndVisible() {
    }

    /**
     * Called on each stop. Screens with work to stop override it.
     */
    public void onStopAndVisible() {
    }

    /**
     * BACK returns to the welcome screen.
     */
    public void onBackPressed() {
        goToWelcomeFragment();
    }

    protected void goToWelcomeFragment() {
        getActivity().getSupportFragmentManager().popBackStack(WelcomeFragment.TAG, 0);
    }

    /**
     * Shows the fragment in place of this one. Its tag and back stack name are both the given
     * name, so MainActivity.getTopFragment finds it.
     */
    protected void goToFragmentByName(Fragment fragment, String name) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_activity_fragment, fragment, name);
        ft.addToBackStack(name);
        ft.commit();
    }
}
