/*
 * Extends a list preference so that picking the custom entry opens a second dialog with red, green
 * and blue seek bars and a live preview swatch. When the list dialog closes with OK, getPrefs
 * loads the selected value and the stored custom color, and showDialog builds the RGB dialog
 * seeded from that custom color. The seek bars, labels and preview are fields shared by
 * showDialog, the listener callbacks and the OK handler. The picked color is written to the custom
 * key only when no contact id is set.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class CustomColorListPreference extends ListPreference implements
		OnSeekBarChangeListener {
	private Context context;
	private int _prefColorKey;
    private int _prefCustomColorKey;
	private String _color;
	private String _color_custom;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView redTV;
	private TextView greenTV;
	private TextView blueTV;
	private ImageView previewIV;
    /**
     * When non-null, the selection comes from the list's own value, and the picked color is not
     * written to the shared custom key.
     */
    private String contactId = null;
	
	public CustomColorListPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public CustomColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * These resource ids are the keys getPrefs reads through PrefManager, so they must be set
	 * before an OK close when no contact id is set.
	 */
	public void setKeys(int prefColorKey, int prefCustomColorKey){
		_prefColorKey = prefColorKey;
		_prefCustomColorKey = prefCustomColorKey;
	}

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The superclass runs first, so on OK the list's chosen value is stored before getPrefs
		// reads it. The RGB dialog opens only when that value equals the pref_custom_val string.
		super.onDialogClosed(positiveResult);
		if (positiveResult){
			getPrefs();
			if (context.getString(R.string.pref_custom_val).equals(_color)){
				showDialog();
			}
		}
	}
	
	private void getPrefs(){
        // With a contact id set, only the value selected in the list is read, so _color_custom
        // keeps its earlier value. On first use it is null, and the dialog starts from the default.
        if(contactId == null) {
            _color = PrefManager.getStringPref(context, _prefColorKey, context.getString(R.string.pref_flashled_color_default));
            _color_custom = PrefManager.getStringPref(context, _prefCustomColorKey, context.getString(R.string.pref_flashled_color_default));
        } else {
            _color = getValue();
        }
	}

	private void showDialog() {
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	// Starts from the default color. A stored custom string that is null, or that Color.parseColor
	// rejects, leaves this default in place because the IllegalArgumentException is swallowed.
	int defaultColor = Color.parseColor(context.getString(R.string.pref_flashled_color_default));
	if (_color_custom != null){
		try	{
			defaultColor = Color.parseColor(_color_custom);
		} catch (IllegalArgumentException e) {
		}
	}

	// Splits the color into 0–255 channels for the seek bars. For example, "#ff336699" gives red
	// 0x33 = 51, green 0x66 = 102 and blue 0x99 = 153.
	int redInt = Color.red(defaultColor);
	int greenInt = Color.green(defaultColor);
	int blueInt = Color.blue(defaultColor);

	View colorDialogLayout = inflater.inflate(R.layout.colordialog, null);

	redSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.RedSeekBar);
	greenSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.GreenSeekBar);
	blueSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.BlueSeekBar);
	redTV = (TextView) colorDialogLayout.findViewById(R.id.RedTextView);
	greenTV = (TextView) colorDialogLayout.findViewById(R.id.GreenTextView);
	blueTV = (TextView) colorDialogLayout.findViewById(R.id.BlueTextView);
	previewIV = (ImageView) colorDialogLayout.findViewById(R.id.PreviewImageView);

	// Progress is set before the listener is attached, so these calls fire no callbacks. The
	// explicit label and preview updates below fill the views instead.
	redSeekBar.setProgress(redInt);
	greenSeekBar.setProgress(greenInt);
	blueSeekBar.setProgress(blueInt);
	redSeekBar.setOnSeekBarChangeListener(this);
	greenSeekBar.setOnSeekBarChangeListener(this);
	blueSeekBar.setOnSeekBarChangeListener(this);

	updateSeekBarTextView(redSeekBar);
	updateSeekBarTextView(greenSeekBar);
	updateSeekBarTextView(blueSeekBar);
	updateColorImageView();

	new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.pref_color_title)
			.setView(colorDialogLayout)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Color.rgb fixes alpha at 0xFF, so toHexString yields eight digits.
							// Red 255, green 0, blue 0 gives 0xffff0000, which is saved as
							// "#ffff0000", and Color.parseColor reads that back on the next open.
							int color = Color.rgb(redSeekBar.getProgress(),
									greenSeekBar.getProgress(),
									blueSeekBar.getProgress());

							if (contactId == null) {
                                PrefManager.setStringPref(context,
                                        _prefCustomColorKey, "#"
                                                + Integer.toHexString(color));
                            }
							CommonUtils.makeToast(context,
									null,
									R.string.pref_color_custom_set);
						}
					}).show();

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs on every progress change, whether from a drag or from code, and keeps the moved
		// channel's label and the preview in step.
		updateSeekBarTextView(seekBar, progress);
		updateColorImageView();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
	
	private void updateSeekBarTextView(SeekBar seekBar) {
		updateSeekBarTextView(seekBar, seekBar.getProgress());
	}

	private void updateSeekBarTextView(SeekBar seekBar, int progress) {
		// SeekBar does not override equals, so this matches the caller by identity against the
		// current dialog's three bars. Any other bar changes nothing.
		if (seekBar.equals(redSeekBar)) {
			redTV.setText(context.getString(R.string.pref_flashled_color_custom_dialog_red) + " " + progress);
		} else if (seekBar.equals(greenSeekBar)) {
			greenTV.setText(context.getString(R.string.pref_flashled_color_custom_dialog_green) + " " + progress);
		} else if (seekBar.equals(blueSeekBar)) {
			blueTV.setText(context.getString(R.string.pref_flashled_color_custom_dialog_blue) + " " + progress);
		}
	}

	private void updateColorImageView() {
		previewIV.setBackgroundColor(Color.rgb(redSeekBar.getProgress(),
				greenSeekBar.getProgress(), blueSeekBar.getProgress()));
	}
}
