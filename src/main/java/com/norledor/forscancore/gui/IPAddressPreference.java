/*
 * Preference text field for a dotted IPv4 address. An input filter refuses any insertion that
 * would leave text other than up to four dot-separated groups of one to three digits, each at most
 * 255. A text watcher appends the dot by itself once a group is complete while typing.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class IPAddressPreference extends EditTextPreference
{
	public IPAddressPreference(Context context)
	{
		super(context);
		setupEditText(context);
	}
	
	public IPAddressPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupEditText(context);
	}
	
	public IPAddressPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupEditText(context);
	}
	
	private void setupEditText(Context context)
	{
		getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		getEditText().setFilters(new InputFilter[] { new InputFilter(){

			// Returning an empty string drops the insertion and null keeps it; edits that insert
			// nothing, such as deletions, pass unchecked. Example: typing 6 after 25 gives 256,
			// which is dropped.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				
		        if(end > start)
		        {
		            String destTxt = dest.toString();
		            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
		            // The pattern accepts partial input such as 192. or 10.0.1, but not an empty
		            // group or a fifth group.
		            if(!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))
		            {
		                return "";
		            }
		            else
		            {
		                // split drops trailing empty strings, so a trailing dot yields no empty
		                // piece and every piece parses.
		                String[] splits = resultingTxt.split("\\.");
		                for(int i=0; i<splits.length; i++)
		                {
		                    if(Integer.valueOf(splits[i]) > 255)
		                    {
		                        return "";
		                    }
		                }
		            }
		        }
		        return null;
		    }
			
		}});
		getEditText().addTextChangedListener(new TextWatcher()
		{
			// previousLength is never changed, so ignoreChange is set only by edits that insert no
			// characters, which keeps a deletion from adding a dot back.
			int previousLength = 0;
			boolean ignoreChange = false;

			public void afterTextChanged(Editable s) 
			{
				if(!ignoreChange)
				{
					String[] split = s.toString().split("\\.");
					// Adds a dot after three digits, after a lone "0", or after two digits whose
					// first is above 2.
					if(split[split.length-1].length() == 3 || split[split.length-1].equalsIgnoreCase("0") || 
							(split[split.length-1].length() == 2 && Character.getNumericValue(split[split.length-1].charAt(0)) > 2))
					{
						// Example: 30 gets a dot because 3 is above 2, while 25 waits for a third
						// digit. The appended dot triggers this method again, and a second dot is
						// refused by the filter because it would form an empty group.
						s.append('.');
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(previousLength >= count)
				{
					ignoreChange = true;
				}
				else
				{
					ignoreChange = false;
				}
			}
		});
	}
}
