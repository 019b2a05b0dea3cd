/*
 * Shows the table entry of the tests or service model in an expandable list. onCreate selects the
 * model from the "MODEL_TYPE" argument and keeps its entry whose mTypeId is 7. onViewCreated wraps
 * that entry in a TableExpandableListAdapter and opens every group, and refresh asks the adapter
 * to redraw after the model changes.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACTableModelController;
import com.norledor.forscancore.model.ac.TableExpandableListAdapter;

public class TableFragment extends Fragment implements Refreshable{
    ACTableModelController tableModel = null;
    /**
     * Created only in onViewCreated, so a refresh before the view exists does nothing.
     */
    TableExpandableListAdapter adapter = null;

    @Override
    public void refresh() {
        if(adapter!=null)
            adapter.notifyDataSetChanged();

    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ATModelController  model = null;

        Bundle arg = getArguments();
        String modelType = "TESTS";
        // "SERVICE" selects the service model; a missing key or any other value selects the tests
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
            if(model!=null) {
                // Every entry is scanned, so if several entries have type 7 the last one wins.
                for (int i = 0; i < model.mACModelsList.size(); i++) {
                    ACBaseModelController cont = model.mACModelsList.get(i);
                    // type 7: table model
                    if (cont.mTypeId == 7) {
                        tableModel = (ACTableModelController) cont;

                    }
                }
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table_fragment, container, false);
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.tableList);
        // A new adapter is built each time the view is created, and it replaces the one that
        // refresh notifies.
        adapter = new TableExpandableListAdapter(
                getActivity(),
                tableModel
        );
        lv.setAdapter(adapter);

        // By default have the groups expanded
        for(int i=0; i < adapter.getGroupCount(); i++)
            lv.expandGroup(i);
    }
}
