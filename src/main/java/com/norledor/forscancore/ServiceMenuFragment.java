/*
 * Configures the tabbed fragment for service use: a tab suffix, a title and a label, a save-file
 * prefix and controllers taken from CoreActivity's model. Every tab fragment it creates is marked
 * with model type SERVICE.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.os.Bundle;

public class ServiceMenuFragment extends TabbedFragment
{
	public ServiceMenuFragment()
	{
		tabSuffix = "Service";
	}

	@Override
	protected Fragment createTabFragment(String tag)
	{
		Fragment fragment = super.createTabFragment(tag);
		if (fragment != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("MODEL_TYPE", "SERVICE");
			// This replaces any arguments the parent class set on the fragment.
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titleRes = R.string.serviceTitle;
		testsTabLabel = R.string.serviceTestsTabLabel;
		saveFilePrefix = "Service_";

		if (modelController == null)
			modelController = CoreActivity.getModel();

		// atController comes from modelController, so it must be set after that.
		if (atController == null && modelController != null)
			atController = modelController.getServiceModel();
	}
}
