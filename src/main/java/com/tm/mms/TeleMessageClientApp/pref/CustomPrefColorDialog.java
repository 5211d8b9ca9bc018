/*
 * Shows a standalone RGB color-picker dialog for one preference key, without a list preference
 * around it. The constructor reads the stored custom color once, and every dialog this instance
 * shows starts from that value. showCustomColorDialod inflates the colordialog layout, seeds three
 * seek bars from that color and registers this object as their listener; the listener keeps the
 * channel labels and preview up to date. On OK the color is saved as a hex string under the key,
 * and a toast confirms it.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class CustomPrefColorDialog implements OnSeekBarChangeListener {
	private Context _context;
	private int _customColorKey;
	private String _color_custom;
	private SeekBar _redSeekBar;
	private SeekBar _greenSeekBar;
	private SeekBar _blueSeekBar;
	private TextView redTV;
	private TextView greenTV;
	private TextView blueTV;
	private ImageView previewIV;
	
	public CustomPrefColorDialog(Context context, int prefCustomColorKey){
		this._context = context;
		this._customColorKey = prefCustomColorKey;
		// This is the only place the field is read from storage. The OK handler writes the
		// preference but leaves this field as it is.
		_color_custom = PrefManager.getStringPref(context, this._customColorKey, context.getString(R.string.pref_flashled_color_default));
	}

	public void showCustomColorDialod() {
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A stored color that is null or malformed is skipped, and this default stays.
		int defaultColor = Color.parseColor(_context.getString(R.string.pref_flashled_color_default));
		if (_color_custom != null) {
			try {
				defaultColor = Color.parseColor(_color_custom);
			} catch (IllegalArgumentException e) {
			}
		}

		int redInt = Color.red(defaultColor);
		int greenInt = Color.green(defaultColor);
		int blueInt = Color.blue(defaultColor);

		View colorDialogLayout = inflater.inflate(R.layout.colordialog, null);

		_redSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.RedSeekBar);
		_greenSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.GreenSeekBar);
		_blueSeekBar = (SeekBar) colorDialogLayout.findViewById(R.id.BlueSeekBar);
		redTV = (TextView) colorDialogLayout.findViewById(R.id.RedTextView);
		greenTV = (TextView) colorDialogLayout.findViewById(R.id.GreenTextView);
		blueTV = (TextView) colorDialogLayout.findViewById(R.id.BlueTextView);
		previewIV = (ImageView) colorDialogLayout.findViewById(R.id.PreviewImageView);

		// Setting progress before the listeners are attached fires no callbacks, which is why the
		// label and preview updates follow explicitly.
		_redSeekBar.setProgress(redInt);
		_greenSeekBar.setProgress(greenInt);
		_blueSeekBar.setProgress(blueInt);
		_redSeekBar.setOnSeekBarChangeListener(this);
		_greenSeekBar.setOnSeekBarChangeListener(this);
		_blueSeekBar.setOnSeekBarChangeListener(this);

		updateSeekBarTextView(_redSeekBar);
		updateSeekBarTextView(_greenSeekBar);
		updateSeekBarTextView(_blueSeekBar);
		updateColorImageView();

		new AlertDialog.Builder(_context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.pref_color_title)
				.setView(colorDialogLayout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Color.rgb fixes alpha at 0xFF. For example, red 0, green 128,
								// blue 255 is stored as "#ff0080ff".
								int color = Color.rgb(_redSeekBar.getProgress(),
										_greenSeekBar.getProgress(),
										_blueSeekBar.getProgress());

								PrefManager.setStringPref(_context,
										_customColorKey, "#"
												+ Integer.toHexString(color));
								CommonUtils.makeToast(_context,
										null,
										R.string.pref_color_custom_set);
							}
						}).show();
	}

	private void updateSeekBarTextView(SeekBar seekBar) {
		updateSeekBarTextView(seekBar, seekBar.getProgress());
	}

	private void updateSeekBarTextView(SeekBar seekBar, int progress) {
		// Matches the calling bar by identity. The label shows the channel name string, a space
		// and the value, so progress 128 ends the text with " 128".
		if (seekBar.equals(_redSeekBar)) {
			redTV.setText(_context.getString(R.string.pref_flashled_color_custom_dialog_red) + " " + progress);
		} else if (seekBar.equals(_greenSeekBar)) {
			greenTV.setText(_context.getString(R.string.pref_flashled_color_custom_dialog_green) + " " + progress);
		} else if (seekBar.equals(_blueSeekBar)) {
			blueTV.setText(_context.getString(R.string.pref_flashled_color_custom_dialog_blue) + " " + progress);
		}
	}

	/**
	 * Recomputes the swatch from all three bars every time, so a moved bar combines with the other
	 * bars' current values.
	 */
	private void updateColorImageView() {
		previewIV.setBackgroundColor(Color.rgb(_redSeekBar.getProgress(),
				_greenSeekBar.getProgress(), _blueSeekBar.getProgress()));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateSeekBarTextView(seekBar, progress);
		updateColorImageView();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
