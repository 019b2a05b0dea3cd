/*
 * Shows the test list of the tests or service model as an expandable list with a checkbox in each
 * child row. onCreate keeps the model chosen by the "MODEL_TYPE" argument. onViewCreated binds a
 * TestsExpandableListAdapter over the model's mATList and registers this fragment as the child
 * click listener, and each click passes the row's checkbox to the adapter's setButtonCheck.
 * refresh asks the adapter to redraw.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.TestsExpandableListAdapter;

public class TestsFragment extends Fragment implements Refreshable,ExpandableListView.OnChildClickListener{
    protected ATModelController model;
    /**
     * Stays null when onViewCreated returns early, and then refresh and onChildClick leave the
     * adapter alone.
     */
    protected TestsExpandableListAdapter adapter = null;


    @Override
    public void refresh() {
       if(adapter!=null)
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CheckBox chb = (CheckBox) v.findViewById(R.id.testCheckBox);
        if(adapter!=null) {
            adapter.setButtonCheck(groupPosition, childPosition, chb);
        }

        // Returning false reports the click as not consumed, so the list still runs its default
        // child click handling.
        return false;
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        String modelType = "TESTS";
        // "SERVICE" picks the service model; a missing key or any other value picks the tests
        // model.
        if(arg.containsKey("MODEL_TYPE")) {
            modelType = arg.getString("MODEL_TYPE");

        }

        FSModelController sharedModel = CoreActivity.getModel();

        if(sharedModel != null) {
            if (modelType.equals("SERVICE")) {
                model = sharedModel.getServiceModel();
            } else {
                model = sharedModel.getTestsModel();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tests_fragment, container, false);
    }
   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       ExpandableListView listAT = (ExpandableListView) view.findViewById(R.id.testsList);

        // Without a shared model (see onCreate), the list stays empty.
        if (model == null)
            return;
        adapter =new TestsExpandableListAdapter(
                getActivity(),
                model,
                model.mATList);

        listAT.setAdapter(adapter);
        // A null indicator removes the default expand and collapse arrow from group rows.
        listAT.setGroupIndicator(null);
        listAT.setOnChildClickListener(this);
    }

}
