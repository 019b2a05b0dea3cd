/*
 * Gives a TabHost a new blank View for every tab, whatever its tag, so tabs need no content of
 * their own.
 */
package com.norledor.forscancore.fragments;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabContentFactory implements TabHost.TabContentFactory {
    private Context context;

    public EmptyTabContentFactory(Context ctx) {
        super();
        context=ctx;
    }

    @Override
    public View createTabContent(String tag){
        return new View(context);
    }
}
