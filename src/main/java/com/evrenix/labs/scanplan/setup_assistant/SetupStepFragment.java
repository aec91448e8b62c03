/*
 * Shows one setup step: an animation view and a caption chosen by the page index, a next button,
 * and a don't-show-again checkbox. The checkbox state is mirrored in a field, and on each next
 * click it is written to SetupAssistantModel if checked. Next advances the page index in place and
 * switches to the second animation. From index 1 it instead replaces the main activity content
 * with an InitialConnectionFragment that carries the stored connection type. The page index and
 * connection type survive recreation through the saved state.
 */
package com.evrenix.labs.scanplan.setup_assistant;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrenix.labs.scanplan.AppConfiguration;
import com.evrenix.labs.scanplan.InitialConnectionFragment;
import com.evrenix.labs.scanplan.R;

public class SetupStepFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private View fragment;

    private View step1Animation;
    private View step2Animation;

    private FloatingActionButton nextStepBtn;
    private AppConfiguration.ConnectionType mConnectionType;

    public static String TAG = SetupFragment.class.getSimpleName();

    private int pageIndex;
    private CheckBox dontShowAgainCheckBox;
    /**
     * Follows the checkbox through onCheckedChanged, so onClick doesn't need to read the view.
     */
    private boolean dontShowAgainChecked = false;

    private SetupStepController stepsController;
    private TextView stepCaption;

    /**
     * Page index and controller are set when built through this factory. The page index and the
     * connection type are kept in the saved state; a restored page takes its parent as controller.
     */
    public static SetupStepFragment newInstance(int page, SetupStepController stepsController) {
        SetupStepFragment setupStepFragment = new SetupStepFragment();
        setupStepFragment.setPageIndex(page);
        setupStepFragment.stepsController = stepsController;
        return setupStepFragment;
    }

    protected void setPageIndex(int page)
    {
        pageIndex = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a connection type saved as null
            // restores as null.
            pageIndex = savedInstanceState.getInt("pageIndex");
            mConnectionType = (AppConfiguration.ConnectionType) savedInstanceState.getSerializable("connectionType");
            if (getParentFragment() instanceof SetupStepController) {
                stepsController = (SetupStepController) getParentFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
        outState.putSerializable("connectionType", mConnectionType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if ( container != null ) {
            container.clearDisappearingChildren();
        }

        fragment = inflater.inflate(R.layout.setup_step_fragment, container, false);

        stepCaption = fragment.findViewById(R.id.stepCaption);

        step1Animation = fragment.findViewById(R.id.stepAnimation1);
        step2Animation = fragment.findViewById(R.id.stepAnimation2);

        // Runs after stepCaption and step1Animation are found, because showAnimation writes to
        // them.
        showAnimation(pageIndex);

        nextStepBtn = fragment.findViewById(R.id.nextBtn);
        nextStepBtn.setOnClickListener(this);

        dontShowAgainCheckBox = fragment.findViewById(R.id.dontShowAgainCheckBox);
        dontShowAgainCheckBox.setOnCheckedChangeListener(this);

        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser && getActivity()!=null)
        {
            // The box shows the stored preference inverted: a stored false, meaning the assistant
            // is hidden, checks it. setChecked notifies onCheckedChanged when the state changes,
            // which keeps dontShowAgainChecked in step with the box.
            dontShowAgainCheckBox.setChecked(!SetupAssistantModel.getModel(getActivity()).showSetupAssistant());
        }
    }

    public void onClick(View v) {

        if(dontShowAgainChecked)
        {
            // Writes only when the box is checked; unchecking it leaves a stored false in place.
            SetupAssistantModel.getModel(getActivity()).dontShowSetupAssistant();
        }

        // On page 0 this passes 1 and shows the second step in this same fragment; on page 1 it
        // passes 2 and leaves the setup.
        nextPage(pageIndex+1);
    }

    private void nextPage(int page)
    {
        if(page == 2)
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            InitialConnectionFragment newFragment = new InitialConnectionFragment();
            // Hands over the type given through setConnectType or restored from saved state; it is
            // null if neither happened.
            newFragment.setConnectType(mConnectionType);
            tx.replace(R.id.main_activity_fragment, newFragment, InitialConnectionFragment.TAG);
            tx.addToBackStack(InitialConnectionFragment.TAG);
            tx.commit();
        }
        else
        {
            // The page changes inside this fragment only; the host pager's current item doesn't
            // move.
            pageIndex = page;
            showAnimation(pageIndex);
        }
    }

    private void showAnimation(int page)
    {
        // Pages other than 0 and 1 change nothing.
        if(page == 0)
        {
            step1Animation.setVisibility(View.VISIBLE);
            stepCaption.setText(getString(R.string.open_the_tray));
        }
        else if(page == 1)
        {
            // Hides the first animation so that only the second one is seen.
            step1Animation.setVisibility(View.INVISIBLE);
            step2Animation.setVisibility(View.VISIBLE);
            stepCaption.setText(getString(R.string.position_the_phone));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        dontShowAgainChecked = isChecked;
    }

    public void setConnectType(AppConfiguration.ConnectionType connectType){
        mConnectionType = connectType;
    }
}
