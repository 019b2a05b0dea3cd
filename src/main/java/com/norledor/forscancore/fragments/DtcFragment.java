/*
 * Shows the diagnostic trouble code descriptions of one test model as formatted text with tappable
 * links. onCreate uses the "MODEL_TYPE" argument to pick the tests or service model from the
 * shared controller, and keeps that model's entry whose mTypeId is 2. onCreateView renders the
 * entry once, and refresh renders it again from the current list whenever the host asks.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACDTCModelController;

public class DtcFragment extends Fragment implements Refreshable{
    /**
     * Null until onCreate finds a matching entry; while it is null, showDtcs leaves the text view
     * untouched.
     */
    ACDTCModelController dtcModel = null;

    @Override
    public void refresh() {
        View rootView = getView();
        if(rootView!=null) {
            TextView tv = (TextView) rootView.findViewById(R.id.dtcText);
            showDtcs(tv);
        }
    }

    public void showDtcs(TextView tv) {
        if(dtcModel==null)
            return;
        // Clearing first makes repeated calls replace the text rather than add a second copy.
        tv.setText("");
        for(int i=0;i<dtcModel.mDTCDescriptionsList.size();i++) {
            String str= dtcModel.mDTCDescriptionsList.get(i);
            CharSequence formatted= AppUtils.formatText(str,0);
            tv.append(formatted);

        }
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ATModelController  model = null;

        Bundle arg = getArguments();
        String modelType = "TESTS";
        // "SERVICE" selects the service model; a missing key or any other value falls back to the
        // tests model.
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
                // The loop does not stop at a match, so if several entries have type 2 the last
                // one is kept.
                for (int i = 0; i < model.mACModelsList.size(); i++) {
                    ACBaseModelController cont = model.mACModelsList.get(i);
                    // type 2: DTC model
                    if (cont.mTypeId == 2) {
                        dtcModel = (ACDTCModelController) cont;

                    }
                }
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dtc_fragment, container, false);
        TextView tv = (TextView) result.findViewById(R.id.dtcText);

        // Without this movement method, links produced by formatText would not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        showDtcs(tv);
        return result;
    }
}
