/*
 * Builds a non-cancelable AlertDialog from an FSGUIEvent and reports the user's choice through a
 * ResultCallback. createWithActivity copies the event's fields into the arguments bundle,
 * formatting non-input text with links, and stores the callback in a static map under the tag.
 * onCreateDialog reads the bundle, takes the callback back by tag and chooses a body from the low
 * byte of the type: text, list, input, label or plain message. It then adds buttons from the bit
 * mask. A button listener is made only when the type has the feedback-required bit and a callback
 * was found.
 */
package com.norledor.forscancore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norledor.forscancore.model.FSGUIEvent;

import java.util.HashMap;

public class GuiEventDialogFragment extends DialogFragment
{
	/**
	 * The map is static and shared by all instances, so a callback outlives the fragment that
	 * registered it. An entry stays until the same tag is registered again, and nothing is stored
	 * for a null or empty tag.
	 */
	private static HashMap<String, ResultCallback> mnPendingCallbacks = new HashMap<String, ResultCallback>();

	/**
	 * Only addInputView sets this field. The button listener reads it to pass the typed text, so
	 * every other dialog type reports null text.
	 */
	private EditText mnInputField = null;
	/**
	 * onCreateDialog resolves this from the static map by tag; for a fresh instance with no
	 * matching entry it stays null.
	 */
	private ResultCallback mnCallback = null;

	/**
	 * Each bit in buttons adds one button, but several bits share a slot: negative is 2, 64, 8 and 256;
	 * positive is 4, 1 and 128; neutral is 16 and 32. The builder keeps only the last label set
	 * for a slot, so the later check wins. For example, buttons = 2|8 shows only the label for 8.
	 */
	private void addButtons(AlertDialog.Builder builder, int buttons, DialogInterface.OnClickListener listener)
	{
		if ((buttons & FSGUIEvent.F_BUTTON_CANCEL) == FSGUIEvent.F_BUTTON_CANCEL)
			builder.setNegativeButton(R.string.buttonLabel2, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_CLOSE) == FSGUIEvent.F_BUTTON_CLOSE)
			builder.setNegativeButton(R.string.buttonLabel64, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_NO) == FSGUIEvent.F_BUTTON_NO)
			builder.setNegativeButton(R.string.buttonLabel8, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_YES) == FSGUIEvent.F_BUTTON_YES)
			builder.setPositiveButton(R.string.buttonLabel4, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_OK) == FSGUIEvent.F_BUTTON_OK)
			builder.setPositiveButton(R.string.buttonLabel1, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_DONT_KNOW) == FSGUIEvent.F_BUTTON_DONT_KNOW)
			builder.setNeutralButton(R.string.buttonLabel16, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_FORGET) == FSGUIEvent.F_BUTTON_FORGET)
			builder.setNeutralButton(R.string.buttonLabel32, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_ACK_RISK) == FSGUIEvent.F_BUTTON_ACK_RISK)
			builder.setPositiveButton(R.string.buttonLabel128, listener);
		if ((buttons & FSGUIEvent.F_BUTTON_REFUSE_RISK) == FSGUIEvent.F_BUTTON_REFUSE_RISK)
			builder.setNegativeButton(R.string.buttonLabel256, listener);
	}

	private void addInputView(AlertDialog.Builder builder, Bundle bundle)
	{
		View view = null;
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		mnInputField = (EditText) layoutInflater.inflate(R.layout.input_field, null);
		// When bit 1 of FLAGS is set, TEXT becomes the empty field's hint. Otherwise TEXT is
		// prefilled as editable content with suggestions turned off.
		if ((bundle.getInt("FLAGS") & 1) == 1)
		{
			mnInputField.setHint(bundle.getString("TEXT"));
		}
		else
		{
			mnInputField.setText(bundle.getString("TEXT"));
			mnInputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		// When INFO is present, the info text is stacked above the input field in a vertical
		// LinearLayout.
		if (bundle.getCharSequence("INFO") == null)
		{
			// simple text input
			view = mnInputField;
		}
		else
		{
			// text input plus a block of detailed information
			LinearLayout viewGroup;
			TextView textView = (TextView) layoutInflater.inflate(R.layout.info_text, null);
			textView.setText(bundle.getCharSequence("INFO"));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			viewGroup = new LinearLayout(getActivity());
			viewGroup.setOrientation(LinearLayout.VERTICAL);
			viewGroup.addView(textView);
			viewGroup.addView(mnInputField);
			view = viewGroup;
		}
		builder.setView(view);
	}

	private void addItemsView(AlertDialog.Builder builder, Bundle bundle, DialogInterface.OnClickListener listener)
	{
		CharSequence sequence = bundle.getCharSequence("INFO");
		String[] stringArray = bundle.getStringArray("ITEMS");
		if (sequence == null)
		{
			// Without INFO, the builder's own list is used. A tap reaches the shared listener with
			// which set to the item index, which that listener reports as result 1.
			builder.setItems(stringArray, listener);
		}
		else
		{
			TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.info_text, null);
			textView.setText(sequence);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.item_list, null);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
			        android.R.layout.simple_list_item_1, stringArray);
			listView.setAdapter(arrayAdapter);
			// With INFO, the builder shows a custom ListView, so item taps are handled here. They
			// call mnCallback directly, whether or not the type has the feedback-required bit, and
			// then dismiss the dialog.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
				{
					boolean isOk = false;
					// A non-negative position gives result 1 with that position; anything else
					// gives result 0 with index -1.
					if (position >= 0)
					{
						isOk = true;
					}
					else
					{
						position = -1;
					}
					if (mnCallback != null)
						mnCallback.onResult(isOk ? 1 : 0, position, 0, null);
					dismiss();
				}
			});
			LinearLayout viewGroup = new LinearLayout(getActivity());
			viewGroup.setOrientation(LinearLayout.VERTICAL);
			viewGroup.addView(textView);
			viewGroup.addView(listView);
			builder.setView(viewGroup);
		}
	}

	public static GuiEventDialogFragment create(FSGUIEvent evt, String tag, ResultCallback callback)
	{
		return createWithActivity(evt, tag, callback, null);
	}

	public static GuiEventDialogFragment createWithActivity(FSGUIEvent evt, String tag,
	        ResultCallback callback, Activity activity)
	{
		GuiEventDialogFragment fragment = new GuiEventDialogFragment();
		// With a null or empty tag no callback is registered, so onCreateDialog finds none and
		// makes no button listener.
		if (tag != null && !tag.isEmpty())
		{
			// A null callback removes any earlier entry for the tag, so a stale callback is not
			// picked up by the new dialog.
			if (callback != null)
				mnPendingCallbacks.put(tag, callback);
			else
				mnPendingCallbacks.remove(tag);
		}
		Bundle args = new Bundle();
		args.putString("TAG", tag);
		args.putInt("TYPE", evt.mType);
		args.putBoolean("IS_NOT_OWNED", evt.mIsNotOwned);
		args.putString("LABEL", evt.mLabel);
		if (evt.mText != null)
		{
			// Input text stays a plain String because it goes into an EditText as content or hint.
			// Every other type gets a CharSequence formatted with links; create passes a null
			// activity here.
			if ((evt.mType & 0xff) == FSGUIEvent.F_TYPE_INPUT)
			{
				args.putString("TEXT", evt.mText);
			}
			else
			{
				args.putCharSequence("TEXT", AppUtils.formatTextWithLinks(evt.mText, -3289651, activity));
			}
		}
		if (evt.mInfo != null)
		{
			args.putCharSequence("INFO", AppUtils.formatTextWithLinks(evt.mInfo, -3289651, activity));
		}
		args.putInt("FLAGS", evt.mFlags);
		args.putInt("BUTTONS", evt.mButtons);
		// ITEMS may be null; only the list type reads it.
		args.putStringArray("ITEMS", evt.mnItems);
		fragment.setArguments(args);
		return fragment;
	}

	public void setDialogText(String text)
	{
		AlertDialog alertDialog = (AlertDialog) getDialog();
		// Nothing happens before the dialog exists or when the text is null.
		if (text == null || alertDialog == null)
			return;
		TextView textView = (TextView) alertDialog.findViewById(R.id.dialogText);
		if (textView != null)
		{
			textView.setText(text);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		DialogInterface.OnClickListener listener = null;
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String tag = args.getString("TAG");
		// If the tag has no entry, mnCallback keeps its current value.
		if (mnPendingCallbacks.containsKey(tag))
			mnCallback = mnPendingCallbacks.get(tag);
		int type = args.getInt("TYPE");
		if ((type & FSGUIEvent.F_TYPE_FB_REQUIRED) == FSGUIEvent.F_TYPE_FB_REQUIRED
		        && mnCallback != null)
		{
			listener = new DialogInterface.OnClickListener()
			{

				// For example, which = -2 (negative) gives result 0 and index -1, neutral gives 2
				// and -1, and list item 3 gives result 1 and index 3. The buttons argument is
				// always 0.
				public void onClick(DialogInterface dialog, int which)
				{
					// 1 = positive or list item, 2 = neutral, 0 = negative
					int result = 1;
					if (which == DialogInterface.BUTTON_POSITIVE)
						which = -1;
					else if (which == DialogInterface.BUTTON_NEUTRAL)
					{
						result = 2;
						which = -1;
					}
					else if (which < 0)
					{
						result = 0;
						which = -1;
					}
					String inputText = null;
					if (mnInputField != null)
						inputText = mnInputField.getText().toString();
					mnCallback.onResult(result, which, 0, inputText);
				}
			};
		}
		// Masking with 0xff keeps only the low eight bits, so flag bits above them do not affect
		// which body is built.
		switch (type & 0xff)
		{
			case FSGUIEvent.F_TYPE_TEXT:
			case FSGUIEvent.F_TYPE_TEXT_FORMATTED:
			{
				builder.setTitle(args.getString("LABEL"));
				TextView textView = (TextView) LayoutInflater.from(getActivity())
				        .inflate(R.layout.info_text, null);
				textView.setText(args.getCharSequence("TEXT"));
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(textView);
				break;
			}
			case FSGUIEvent.F_TYPE_LIST:
			{
				builder.setTitle(args.getString("LABEL"));
				addItemsView(builder, args, listener);
				break;
			}
			case FSGUIEvent.F_TYPE_INPUT:
			{
				builder.setTitle(args.getString("LABEL"));
				addInputView(builder, args);
				break;
			}
			case FSGUIEvent.F_TYPE_LABEL:
			{
				// The label type shows LABEL as the message body and sets no title.
				builder.setMessage(args.getString("LABEL"));
				break;
			}
			default:
			{
				builder.setTitle(args.getString("LABEL"));
				builder.setMessage(args.getCharSequence("TEXT"));
				break;
			}
		}
		// Buttons are added after the body. With a null listener they get no click handler.
		addButtons(builder, args.getInt("BUTTONS"), listener);

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false); // require selection
		alertDialog.setCanceledOnTouchOutside(false); // prevent random taps
		                                              // from triggering action
		if (args.getBoolean("IS_NOT_OWNED"))
		{
			// A not-owned dialog does not dim the screen, and FLAG_NOT_TOUCH_MODAL passes touches
			// outside it to the windows behind. It also gets its own background colour.
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x7f808080));
		}
		return alertDialog;
	}

	/**
	 * In onResult, result is 1, 2 or 0 as mapped by the listeners, index is an item position or
	 * -1, and text is the input text or null.
	 */
	public interface ResultCallback
	{
		public void onResult(int result, int index, int buttons, String text);
	}
}
