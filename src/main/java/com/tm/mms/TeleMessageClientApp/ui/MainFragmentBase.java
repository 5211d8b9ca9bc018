/*
 * Provides a base for main tab fragments that swap the action bar title for a search field.
 * handleMenuSearch toggles between the two states, tracked in isSearchOpened, and needs
 * mSearchAction set before it runs. textWatcher normalises each edit and passes it to
 * handleSearch, while cancelQuery and clearSearchAction let subclasses reset their results. An
 * activity result with request code 500 restarts the app.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

public abstract class MainFragmentBase extends Fragment {

    protected boolean isSearchOpened;
    protected EditText edtSeach;
    protected MenuItem mSearchAction;

    /**
     * Last search text; it is reset to empty whenever search is closed or cleared.
     */
    protected String searchString = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 500 finishes the host activity and relaunches the package's launch activity
        // in a new task with CLEAR_TOP, flagged with onReturnFromSettingsKey.
        if(requestCode == 500){
            getActivity().finish();
            Intent reStartIntent = getContext().getPackageManager()
                    .getLaunchIntentForPackage(getContext().getPackageName() );
            reStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            reStartIntent.putExtra("onReturnFromSettingsKey", true);
            startActivity(reStartIntent);
        }
    }


    /**
     * true restores the plain title; false puts the clalit_action custom view in its place.
     */
    protected void hideCustomTitle(boolean show)
    {
        ActionBar actionBar = ((ActivityBase) getActivity()).getSupportActionBar();
        if(show) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setCustomView(R.layout.clalit_action);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

    }

    /* *
     * open / close the search
     */
    protected void handleMenuSearch(boolean closeSearch) {
        ActionBar action = ((ActivityBase) getActivity()).getSupportActionBar();

        // With search open, closeSearch true restores the title per flavor, hides the keyboard,
        // resets the icon and marks search closed. false only empties the field, which fires
        // textWatcher with an empty query. Both paths then reset searchString and call
        // clearSearchAction.
        if (isSearchOpened) { //test if the search is open

            if (closeSearch) {
                {
                    if (FlavorConfig.instance().supportCustomActionbar()) {
                        action.setCustomView(R.layout.clalit_action);
                        action.setDisplayShowTitleEnabled(false);
                    } else {
                        action.setDisplayShowCustomEnabled(false);
                        action.setDisplayShowTitleEnabled(true);
                    }
                }

                edtSeach.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtSeach.getWindowToken(), 0);

                //hides the keyboard
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search));
                cancelQuery();

                isSearchOpened = false;
                getActivity().invalidateOptionsMenu();
            } else {
                // if there is text in edit view then remove it
                edtSeach.setText("");
            }
            searchString = "";
            clearSearchAction();
        } else { //open the search

            // Opening inflates search_bar as a full-width custom view and then finds edtSearch
            // inside it.
            action.setDisplayShowCustomEnabled(true); //enable it to display a custom view

            action.setCustomView(((LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.search_bar,
                                    null),
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            action.setDisplayShowTitleEnabled(false); //hide the title

            edtSeach = action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //change the close icon to a faded color to indicate it is disabled
            Drawable d = getResources().getDrawable(R.drawable.ic_close_search);
            d.setAlpha(128);
            mSearchAction.setIcon(d);
            mSearchAction.setEnabled(false);

            //this is a listener to do a search when the user clicks on search button
            edtSeach.removeTextChangedListener(textWatcher);
            // Removing before adding keeps a single watcher when search is opened again on the
            // same field.
            edtSeach.addTextChangedListener(textWatcher);
            // The keyboard's search key is consumed and does nothing further, since the search
            // already runs on every edit.
            edtSeach.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });

            //set the cursor to blink in search field
            edtSeach.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);

            isSearchOpened = true;
            // Rebuilding the options menu lets it reflect the new isSearchOpened state.
            getActivity().invalidateOptionsMenu();
        }
        //Enables ActionBar Home button to up navigation
        ((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(isSearchOpened);
    }

    protected TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        /***
         * Updates the close icon and runs the search for the typed text.
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            String query = s.toString();
            // escape ' so it does not break the search query
            if (query.contains("'"))
            {
                // Each single quote is doubled before trimming and lowercasing, e.g. " O'Neil "
                // becomes "o''neil".
                query = query.replace("'", "''");
            }
            query = query.trim().toLowerCase();

            // An empty query fades the close icon to alpha 128 of 255 and disables it; any text
            // shows the icon fully and enables it.
            if (query.length() == 0)
            {
                mSearchAction.setIcon(null);
                Drawable d = getResources().getDrawable(R.drawable.ic_close_search);
                d.setAlpha(128);
                mSearchAction.setIcon(d);
                mSearchAction.setEnabled(false);
            }
            else {
                mSearchAction.setIcon(null);
                Drawable d = getResources().getDrawable(R.drawable.ic_close_search);
                mSearchAction.setIcon(d);
                mSearchAction.setEnabled(true);
            }

            handleSearch(query);
        }
    };

    /**
     * cancelQuery runs only when search is fully closed, clearSearchAction on both close and
     * clear, and handleSearch gets each normalised query.
     */
    protected abstract void cancelQuery();
    protected abstract void handleSearch(String query);
    protected abstract void clearSearchAction() ;
}
