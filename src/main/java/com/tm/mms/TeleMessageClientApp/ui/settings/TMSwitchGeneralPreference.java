/*
 * Switch-style settings row that drives its own switch widget (custom_switch_item) from the stored
 * boolean each time the row view is bound. Listeners passed to the two setter methods are kept in
 * fields and put back on every bind. Before that, the checked listener is removed from switches
 * already in the recycled view, so the old listener does not fire while the state is reset. When a
 * dependency disables this preference, the switch is also unchecked.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

public class TMSwitchGeneralPreference extends SwitchPreference {
    /**
     * Switch from the latest bind; null before the first bind, or when the layout has no
     * custom_switch_item.
     */
    Switch _mySwitch;
    /**
     * Holds the disableDependent flag from the most recent dependency change.
     */
    boolean _disabled = false;
    /**
     * Kept so the listener can be reapplied on every bind.
     */
    Preference.OnPreferenceChangeListener _onPreferenceListener;
    /**
     * Kept here because the switch only exists after a bind; onBindView attaches it.
     */
    CompoundButton.OnCheckedChangeListener _onCheckedChangeListener ;
    public TMSwitchGeneralPreference(Context context) {
        super(context, null);
    }

    public TMSwitchGeneralPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMSwitchGeneralPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onBindView(View view) {
        // Done before super binds and before the switch is checked below, so a state change on a
        // reused view does not reach a listener from an earlier bind.
        clearListenerInViewGroup((ViewGroup) view);

        super.onBindView(view);
        // Lets long titles wrap onto several lines instead of being cut to one.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if(titleView != null) {
            titleView.setSingleLine(false);
        }
        _mySwitch = (Switch) view.findViewById(R.id.custom_switch_item);
        if(_mySwitch == null) return;
        // The checked state comes from the stored value, which is false when nothing has been
        // saved yet.
        boolean val = getPersistedBoolean(false);
        if(val){
            _mySwitch.setChecked(true);
        } else{
            _mySwitch.setChecked(false);
        }

        // Reapplied on each bind so a listener set earlier still holds after the view is rebuilt.
        if(_onPreferenceListener != null) {
            setOnPreferenceChangeListener(_onPreferenceListener);
        }
        if(_onCheckedChangeListener != null){
            _mySwitch.setOnCheckedChangeListener(_onCheckedChangeListener);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        _disabled = disableDependent;
        // Only disabling changes the switch; when the preference is enabled again, the switch
        // keeps whatever state it has.
        if(disableDependent){
            if(_mySwitch != null){
                _mySwitch.setChecked(false);
            }
        }
    }


    /**
     * Walks the view tree depth first. In each group it clears the first Switch it finds among the
     * direct children and stops scanning that group, while nested groups met before it are
     * searched recursively.
     */
    private void clearListenerInViewGroup(ViewGroup viewGroup) {

        if(viewGroup == null) {
            return;
        }
        int childCount = viewGroup.getChildCount();
        for(int i = 0 ; i < childCount;i++){
            View v = viewGroup.getChildAt(i);
            if(v instanceof Switch){
                ((Switch)v).setOnCheckedChangeListener(null);
                break;
            }
            if(v instanceof ViewGroup){
                clearListenerInViewGroup((ViewGroup) v);
            }
        }
    }

    /**
     * Takes effect right away and is also stored, so onBindView can apply it again.
     */
    public void setOnPrefChangeListener(Preference.OnPreferenceChangeListener onPreferenceChangeListener){
        _onPreferenceListener = onPreferenceChangeListener;
        setOnPreferenceChangeListener(_onPreferenceListener);
    }

    /**
     * Only stored; the switch gets it on the next onBindView.
     */
    public void setMyOnCheckedListener(CompoundButton.OnCheckedChangeListener onCheckedListener){
        _onCheckedChangeListener = onCheckedListener;

    }

}
