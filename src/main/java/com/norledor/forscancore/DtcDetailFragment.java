/*
 * Shows the description of one entry from the model's nested list, chosen by a group position and
 * a child position. newInstance packs the two positions into the arguments bundle, and onCreate
 * reads them back and looks up the description. onCreate falls back to "Error" when the arguments
 * or the model are missing. onCreateView then builds the parent link line from NavigableFragment
 * and fills the text view.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DtcDetailFragment extends NavigableFragment
{
    /**
     * newInstance writes these keys and onCreate reads them, so the two must use the same strings.
     */
    static public String groupPositionKey = "group_position";
    static public String childPositionKey = "child_position";
    private String dtcDescription;

    public static DtcDetailFragment newInstance(int groupPosition, int childPosition) {
        DtcDetailFragment f = new DtcDetailFragment();

        // Supply groupPosition and ChildPosition as an argument.
        Bundle args = new Bundle();
        args.putInt(groupPositionKey, groupPosition);
        args.putInt(childPositionKey, childPosition);
        f.setArguments(args);

        return f;
    }

    public void showDtcText(TextView dtcTextView)
    {
        // The description is formatted by AppUtils.formatText with 0. The link movement method
        // lets links in the result react to taps, and making the text selectable lets the user
        // copy it.
        dtcTextView.setText(AppUtils.formatText(dtcDescription, 0));
        dtcTextView.setMovementMethod(LinkMovementMethod.getInstance());
        dtcTextView.setTextIsSelectable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String dtcdesc = "Error";

        Bundle args = getArguments();
        if ( args != null )
		{
			// Both keys must be present; if either is missing, the description stays "Error".
			if (args.containsKey(groupPositionKey) && args.containsKey(childPositionKey))
			{
				int groupPosition = args.getInt(groupPositionKey);
				int childPosition = args.getInt(childPositionKey);
				if (model != null)
				{
					// The group position indexes the outer list and the child position the inner
					// one; a position outside either list makes List.get throw.
					dtcdesc = model.mDTCList.get(groupPosition).get(childPosition).description;
				}
			}
        }

        dtcDescription = dtcdesc;
        // Both names must be set before onCreateView, because setupLinkText reads them. onResume
        // also uses fragmentName as the activity title when CoreActivity is not initialized.
        parentFragmentName = getResources().getString(R.string.dtcListTitle);
        fragmentName = getResources().getString(R.string.dtcDetailTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dtc_detail_fragment, container, false);

        setupLinkText((TextView) v.findViewById(R.id.linkText), v.findViewById(R.id.linkBorder));
        showDtcText((TextView) v.findViewById(R.id.dtcText));
        return v;
    }
}
