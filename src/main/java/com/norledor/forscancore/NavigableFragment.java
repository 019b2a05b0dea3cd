/*
 * Gives subclasses a line showing the parent name and their own name, and registers the fragment
 * as the activity's back handler while it is resumed. Subclasses set parentFragmentName and
 * fragmentName before calling setupLinkText from onCreateView. When CoreActivity is not
 * initialized, the line and its border are hidden, and onResume shows the fragment name as the
 * activity title instead.
 */
package com.norledor.forscancore;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

//A ModelFragment that shows a breadcrumb with a link back to the parent fragment.
public class NavigableFragment extends ModelFragment implements CoreActivity.BackHandler {
    /**
     * The field is null unless the arguments or a subclass set it. setupLinkText calls length() on
     * it when CoreActivity is initialized, so it must be set by then.
     */
    protected String parentFragmentName = null;
    protected void setupLinkText(TextView linkTextView, View borderView)
    {
        if (CoreActivity.initialized)
        {
            // set up link-text (displays Parent | Child), with the parent styled as a link.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v)
                {
                    final FragmentManager fragmentManager = getFragmentManager();
                    // handleBack runs before the back stack is popped, so subclass work is done
                    // while this fragment is still current.
                    handleBack();
                    fragmentManager.popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint textPaint)
                {
                    textPaint.setColor(-3289651);
                }
            };

            SpannableStringBuilder paragraph = new SpannableStringBuilder();
            int parentLength = parentFragmentName.length();
            paragraph.append(parentFragmentName);
            // Only the parent name is clickable: with "Codes | Detail", span 0 to 5 covers
            // "Codes". SPAN_EXCLUSIVE_EXCLUSIVE stops the appended text from joining the span.
            paragraph.setSpan(clickableSpan, 0, parentLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            paragraph.append(" | ").append(fragmentName);

            // Without a LinkMovementMethod, the ClickableSpan would not receive taps.
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkTextView.setText(paragraph);
        }
        else
        {
            linkTextView.setHeight(0);
            borderView.setVisibility(View.GONE);
            linkTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the arguments may carry the parent fragment's name
        Bundle bundle = getArguments();
        // Subclasses can overwrite this after super.onCreate; DtcDetailFragment does.
        if(bundle!= null &&  bundle.containsKey("parent_fragment_name"))
            parentFragmentName = bundle.getString("parent_fragment_name");
    }

    @Override
    public void onPause() {
        ((CoreActivity)getActivity()).clearBackHandler(this);
        // Clearing on pause and setting on resume means only the resumed fragment is the back
        // handler.
        super.onPause();
    }

    @Override
    public void onResume() {
        CoreActivity activity = (CoreActivity)getActivity();
        if (!CoreActivity.initialized)
        {
            activity.setTitle(fragmentName);
        }
        activity.setBackHandler(this);
        super.onResume();
    }

    // performs actions prior to returning control to the parent fragment.
    @Override
    public void handleBack() {
    }
}
