package com.norledor.forscancore;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A ListFragment listing the main sections, each with an icon and a
 * description. List items can be given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class MainListFragment extends ListFragment {
  /**
   * The serialization (saved instance state) Bundle key representing the
   * activated item position.
   */
  private static final String STATE_ACTIVATED_POSITION = "activated_position";

  /**
   * The fragment's current callback object, which is notified of list item
   * clicks.
   */
  private Callbacks callbacks = EMPTY_CALLBACKS;

  /**
   * The current activated item position.
   */
  private int activatedPosition = ListView.INVALID_POSITION;

  /**
   * One icon per section, in the order of the sections string array. onCreate indexes this array
   * by section position.
   */
  private int[] iconIds = new int[] { R.drawable.first_section_icon, R.drawable.second_section_icon,
      R.drawable.third_section_icon, R.drawable.fourth_section_icon, R.drawable.fifth_section_icon,
      R.drawable.sixth_section_icon, R.drawable.seventh_section_icon, R.drawable.eighth_section_icon,
      R.drawable.ninth_section_icon };
  /**
   * Chosen from the fragment's XML tag in onInflate, and possibly switched by orientation in
   * onCreate.
   */
  int layoutId = R.layout.main_list_item; // layout variant to use for in-flate

  /**
   * Turns on activate-on-click mode. When this mode is on, list items will be
   * given the 'activated' state when touched.
   */
  public void setActivateOnItemClick(boolean activateOnItemClick) {
    // Single-choice mode is what lets setItemChecked mark a row as activated.
    getListView().setChoiceMode(
        activateOnItemClick 
        ? ListView.CHOICE_MODE_SINGLE
            : ListView.CHOICE_MODE_NONE);
  }

  /**
   * A dummy implementation of the {@link Callbacks} interface that does nothing.
   * Used only when this fragment is not attached to an activity.
   */
  private static Callbacks EMPTY_CALLBACKS = new Callbacks() {
    @Override
    public void onItemSelected(long id) {
    }
  };

  /**
   * A callback interface that all activities containing this fragment must
   * implement. This mechanism allows activities to be notified of item
   * selections.
   */
  public interface Callbacks {
    /**
     * Callback for when an item has been selected.
     */
    void onItemSelected(long id);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException(
          "Activity must implement fragment's callbacks.");
    }

    // Only set after the instanceof check, so callbacks is always either the activity or
    // EMPTY_CALLBACKS.
    callbacks = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String[] sections = getResources().getStringArray(R.array.sections);
    String[] descriptions = getResources().getStringArray(R.array.sectionDescriptions);
    List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
    // descriptions needs at least as many entries as sections, or this loop throws.
    for (int i = 0; i < sections.length; ++i) {
      HashMap<String, String> item = new HashMap<String, String>();
      item.put("section", sections[i]);
      item.put("section_description", descriptions[i]);
      // The resource id is stored as text because SimpleAdapter binds a String that parses as an
      // integer to an ImageView as an image resource.
      item.put("icon", Integer.toString(iconIds[i]));
      listItems.add(item);
    }

    // keys and ids pair by index: each map key fills the view with the id at the same position.
    String[] keys = { "icon", "section", "section_description" };
    int[] ids = { R.id.sectionIcon, R.id.section, R.id.sectionDescription };
    int orientation = getActivity().getResources().getConfiguration().orientation;
    // Once the app is initialized, the row layout follows the orientation: the large layout in
    // portrait, the regular one in landscape. Any other combination keeps the layout from
    // onInflate.
    if (CoreActivity.initialized) {
      if (layoutId == R.layout.main_list_item && orientation == Configuration.ORIENTATION_PORTRAIT)
        layoutId = R.layout.main_list_item_large_port;
      else if (layoutId == R.layout.main_list_item_large_port && orientation == Configuration.ORIENTATION_LANDSCAPE)
        layoutId = R.layout.main_list_item;
    }
    SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems, layoutId, keys, ids);
    setListAdapter(adapter);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Restore the previously serialized activated item position.
    if (savedInstanceState != null
        && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
      // The list view exists by now, so setActivatedPosition can call getListView().
      setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Reset the active callbacks interface to the dummy implementation.
    callbacks = EMPTY_CALLBACKS;
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position,
      long id) {
    super.onListItemClick(listView, view, position, id);

    // Notify the active callbacks interface (the activity, if the
    // fragment is attached to one) that an item has been selected.
    callbacks.onItemSelected(id);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (activatedPosition != ListView.INVALID_POSITION) {
      // Serialize and persist the activated item position.
      outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
    }
  }

  /**
   * Clearing unchecks the previously stored position, because INVALID_POSITION itself names no
   * row.
   */
  private void setActivatedPosition(int position) {
    if (position == ListView.INVALID_POSITION) {
      getListView().setItemChecked(activatedPosition, false);
    } else {
      getListView().setItemChecked(position, true);
    }

    activatedPosition = position;
  }
  
  @Override
  public void onInflate(Activity activity, AttributeSet attrs,
      Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    layoutId = R.layout.main_list_item;
    // Reads the standard android:tag attribute of the fragment's XML element. "large_port" selects
    // the larger row layout.
    String val = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
    if (val != null && val.equals("large_port"))
      layoutId = R.layout.main_list_item_large_port;
  }
}
