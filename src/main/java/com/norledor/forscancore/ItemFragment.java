/*
 * Displays, in the shared text layout, the label of one registry item, looked up by the string
 * "item_id" argument when the fragment is created.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norledor.forscancore.content.ItemRegistry;

public class ItemFragment extends Fragment {

    private ItemRegistry.Item item;

    public ItemFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, or when the lookup finds nothing, item stays null and onCreateView
        // leaves the text untouched.
        if (getArguments().containsKey("item_id")) {
            item = ItemRegistry.ITEMS_BY_ID.get(getArguments().getString("item_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.text_fragment, container, false);
        if (item != null) {
            ((TextView) rootView.findViewById(R.id.INFO_TEXT)).setText(item.label);
        }
        return rootView;
    }
}
