/*
 * Lists the log records of the tests or service model, chosen by the "MODEL_TYPE" argument,
 * through an IconListAdapter. onCreate casts the first entry of the model's mACModelsList to the
 * log model and binds the adapter to its mLogRecordList. refresh then tells the adapter to redraw,
 * so records added to that list appear.
 */
package com.norledor.forscancore.fragments;

import android.app.ListFragment;
import android.os.Bundle;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.IconListAdapter;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACLogModelController;

public class LogFragment extends ListFragment  implements Refreshable{
    ACLogModelController logModel = null;
    IconListAdapter adapter = null;
    @Override
    public void refresh() {
        // The adapter stays null when there was no shared model or no entries at creation, and
        // then refresh does nothing.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ATModelController  model = null;

        Bundle arg = getArguments();
        String modelType = "TESTS";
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
            if(model!=null && !model.mACModelsList.isEmpty()) {

                {
                    // No mTypeId check is made here; position 0 is taken as the log entry.
                    ACBaseModelController cont = model.mACModelsList.get(0);
                    logModel = (ACLogModelController) cont;
                }

                adapter = new IconListAdapter(getActivity(),logModel.mLogRecordList);
                setListAdapter(adapter);
            }
        }
    }



}
