/*
 * Shows the stored quick texts in a single-choice list and lets the user add, edit and delete
 * them, writing the whole list back through QuickTextManager each time the activity pauses. The
 * in-memory _quickTexts list backs the ArrayAdapter, so every change mutates that list and then
 * notifies the adapter. A tap opens the edit dialog unless selection mode is on. A long press
 * turns selection mode on, marks one row with a check drawable and shows the delete menu item
 * through invalidateOptionsMenu and onPrepareOptionsMenu. Dialogs are built by the listener
 * classes and shown by posting them to a Handler, and a back press leaves selection mode before it
 * leaves the screen.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.quicktext.QuickTextManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DatabaseRestoreUtils;
import com.tm.mms.TeleMessageClientApp.utils.SimpleCrypto;

import java.util.ArrayList;

public class QuickTextSettingsActivity extends ActivityBase {

	/**
	 * Sentinel for _positionOfSelected meaning no row has been chosen; the edit and delete
	 * listeners do nothing while it holds.
	 */
	public static final int NO_ONE_SELECTED_CODE = -1;
	/**
	 * Codes carried in Message.arg1 for the handler: add and edit also force the soft keyboard
	 * visible, while delete only shows the dialog.
	 */
	public static final int MESSAGE_ADD_QUICK_TEXT = 1;
	public static final int MESSAGE_DELETE_QUICK_TEXT = 2;
	public static final int MESSAGE_EDIT_QUICK_TEXT = 3;
	private ListView _listView;
	private QuickTextManager _quickTextManager = new QuickTextManager();
	/**
	 * Backing list shared by the adapter and every dialog; its indexes match list positions, and
	 * onPause saves it in this order.
	 */
	private ArrayList<String> _quickTexts = new ArrayList<String>(); 
	/**
	 * Index into _quickTexts read by the edit and delete dialogs; both a tap and a long press set
	 * it.
	 */
	private int _positionOfSelected = NO_ONE_SELECTED_CODE; 
	private Handler _handler = new QuickTextSettingsHandler();
	/**
	 * True while selection mode is on: it sets the delete item's visibility in
	 * onPrepareOptionsMenu and makes a tap move the selection instead of opening the editor.
	 */
	private boolean _showDeleteIcon = false;
	
	private class QuickTextSettingsHandler extends Handler{
		
		 /**
		  * msg.obj must be an AlertDialog; arg1 values other than the three codes are ignored.
		  */
		 public void handleMessage(Message msg) {
			 switch (msg.arg1) {
			case MESSAGE_ADD_QUICK_TEXT:
			case MESSAGE_EDIT_QUICK_TEXT:
				((AlertDialog)msg.obj).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				((AlertDialog)msg.obj).show();
				break;
			case MESSAGE_DELETE_QUICK_TEXT:
				((AlertDialog)msg.obj).show();
				break;
			}
		 }		 
	}
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The style name is built from the skin preference and the app type, e.g. skin Blue with
        // type X gives AndroidTheme.Blue.X; getIdentifier returns 0 when no such style exists.
        String skin = PrefManager.getSkinPref(getApplicationContext());
        String type = CommonUtils.getAppType(getBaseContext());
        String identifier = "AndroidTheme."+skin+"."+type;
        int resid = getResources().getIdentifier(identifier, "style",
                getPackageName());

        // Applied before setContentView so that the inflated views take this style.
        setTheme(resid);
        setContentView(R.layout.quick_text_settings);


        mToolbar = (Toolbar)findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        setSupportActionBar(mToolbar);

        _listView = (ListView) findViewById(R.id.ListViewQuickTextSettings);
        _listView.setOnItemClickListener(new OnQuickTextClickListener());
        // A long press always enters selection mode on the pressed row; returning true consumes
        // the event, so the item click does not fire as well.
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {

				markSelectedLine(pos,v);
				return true;
			}
        	
        });
        // The stored texts are copied one by one into the backing list; the adapter holds this
        // same list, so later changes to it appear after notifyDataSetChanged.
        _quickTextManager =  new QuickTextManager();
        _quickTexts = new ArrayList<String>();
        String[] ar = _quickTextManager.getAllText();
        for(int i=0;i<ar.length;i++){
        	_quickTexts.add(ar[i]);
        }

        _listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.quick_text_line, _quickTexts));
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    /**
     * Enters selection mode on position: it clears the check drawable on every other row, puts the
     * check on v and rebuilds the menu so that the delete item appears.
     */
    private void markSelectedLine(int position, View v){
        _positionOfSelected = position;
        _showDeleteIcon = true;
        //hide all checks
        for(int i=0; i < _listView.getCount(); i++){
            if(_positionOfSelected != i)
                ((CheckedTextView)getViewByPosition(i,_listView)).setCheckMarkDrawable(android.R.color.transparent);
        }

        ((CheckedTextView)v.findViewById(R.id.checked_tv)).setCheckMarkDrawable(R.drawable.ic_v_up_ok);
        invalidateOptionsMenu();
    }

    /**
     * Returns the on-screen child when the position is visible, otherwise a new view from the
     * adapter. Example: if the first visible position is 5 and there are 4 children, the visible
     * range is 5..8, so pos 7 maps to child index 2.
     */
    public View getViewByPosition(int pos, final ListView listView)
    {
        final ListView lv = listView;
        final int firstListItemPosition = lv.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;


        if (pos < firstListItemPosition || pos > lastListItemPosition )
        {
            return lv.getAdapter().getView(pos, null, lv);
        }
        else
        {
            final int childIndex = pos - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }

	@Override
    protected void onPause() {
        // The whole list is saved on every pause, in list order, so changes made through the
        // dialogs persist once the screen is left.
        _quickTextManager.setAllTextAndSave(_quickTexts.toArray(new String[0]));
		
		super.onPause();
	}
	
	private Message createMessage(int messageType, Object obj) {
		// Message.obtain takes a message from the pool; only arg1 and obj are set, which is all
		// the handler reads.
		Message msg = Message.obtain();  
		msg.arg1 = messageType;
		msg.obj = obj;
		return msg;
	}
	
	class OnQuickTextClickListener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // In selection mode a tap moves the selection; otherwise it records the row and opens
            // the edit dialog at once through a new edit listener.
            if(_showDeleteIcon)
                markSelectedLine(position,v);
            else{
                _positionOfSelected = position;
                OnButtonEditClickListener editListener = new OnButtonEditClickListener();
                editListener.onClick(v);
            }
		}
	}
	
	/**
	 * An class that handle onClick event on add new quick text
	 *
	 */
	public class OnButtonAddClickListener implements android.view.View.OnClickListener {

		/**
		 * The field and the cached dialog belong to this listener instance; the options menu
		 * creates a new instance for every add, so the cache is reused only when the same instance
		 * is clicked again.
		 */
		final EditText et = new EditText(QuickTextSettingsActivity.this);
		AlertDialog _dialog;
		
		@Override
		public void onClick(View v) {			
			et.setText("");	
			
			if(_dialog == null){
				_dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
				.setTitle(R.string.add_quick_text)
				.setView(et)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String text = et.getText().toString();
						// Empty input is ignored and the dialog simply closes.
						if(!text.equals("")){
							// compare the encrypted text against the validation value
							String textEncrypted = "";
							try {
								textEncrypted = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", text);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// On a match the text is not added: an error toast is shown and a
							// database restore is attempted instead.
							if (textEncrypted.equalsIgnoreCase(getResources().getString(R.string.quickTextValidation))){
								CommonUtils.makeToast(getBaseContext(),"error saving quick text", Toast.LENGTH_SHORT);
								// If the restore returns false, nothing further happens and the
								// dialog closes.
								if(DatabaseRestoreUtils.getAndSetDataBaseFromSD(getBaseContext())){
									// Database was restored, restart needed
									ActivityHelper.finishAllActivities();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}
							else{
								// Appended at the end, so the new text becomes the last row and is
								// saved last.
								_quickTexts.add(et.getText().toString());
								((ArrayAdapter<String>)_listView.getAdapter()).notifyDataSetChanged();

								//hide all checks
								for (int i = 0; i < _listView.getCount(); i++) {
									((CheckedTextView) getViewByPosition(i, _listView)).setCheckMarkDrawable(android.R.color.transparent);
								}

								((ArrayAdapter<String>) _listView.getAdapter()).notifyDataSetChanged();

								// Adding also leaves selection mode and hides the delete item.
								_showDeleteIcon = false;
								invalidateOptionsMenu();

								CommonUtils.makeToast(getBaseContext(), null, R.string.quick_text_saved);
							}
						}	
					}
				}).create();
				
				IdleTimeManager.getInstance().setDialogCallback(_dialog);
			}
			_handler.sendMessage(createMessage(MESSAGE_ADD_QUICK_TEXT, _dialog));
		
		}
		
		
	}
	
	public class OnButtonDeleteClickListener implements android.view.View.OnClickListener {

		AlertDialog _dialog;
		
		public void onClick(View v) {
			// Without a selected row nothing happens, so delete needs an earlier tap or long
			// press.
			if(_positionOfSelected != NO_ONE_SELECTED_CODE){
				// A new dialog is built on every click so that its message shows the current text
				// at _positionOfSelected.
				_dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
				.setTitle(R.string.delete_selected)
				.setMessage(_quickTexts.get(_positionOfSelected))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {


						for (int i = 0; i < _listView.getCount(); i++) {
							((CheckedTextView) getViewByPosition(i, _listView)).setCheckMarkDrawable(android.R.color.transparent);
						}

						// Removes by index, so later rows shift up by one, e.g. deleting row 1 of
						// [a, b, c] leaves [a, c].
						_quickTexts.remove(_positionOfSelected);
						((ArrayAdapter<String>)_listView.getAdapter()).notifyDataSetChanged();
						_showDeleteIcon = false;
						invalidateOptionsMenu();

					}
				})
				.create();		
			

				IdleTimeManager.getInstance().setDialogCallback(_dialog);
				_handler.sendMessage(createMessage(MESSAGE_ADD_QUICK_TEXT, _dialog));
			}
		}

	}
	
	public class OnButtonEditClickListener implements android.view.View.OnClickListener {

		final EditText et = new EditText(QuickTextSettingsActivity.this);
		AlertDialog _dialog;
		
		@Override
		public void onClick(View v) {
			// The field is refilled with the selected row's current text on every click, even when
			// the cached dialog is reused.
			if(_positionOfSelected != NO_ONE_SELECTED_CODE){
				et.setText(_quickTexts.get(_positionOfSelected));				
				if(_dialog == null){
				_dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
				.setTitle(R.string.edit_quick_text)
				.setView(et)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty text leaves the entry unchanged; otherwise it is replaced in place
						// at the index held when OK is pressed.
						if(!et.getText().toString().equals("")){
							_quickTexts.set(_positionOfSelected, et.getText().toString());
							((ArrayAdapter<String>)_listView.getAdapter()).notifyDataSetChanged();							
						}
					}
				})
				.create();
				
				IdleTimeManager.getInstance().setDialogCallback(_dialog);
				}
				_handler.sendMessage(createMessage(MESSAGE_EDIT_QUICK_TEXT, _dialog));
			}
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Consumes the hardware menu key so it does nothing here; every other key goes to the
		  // base class.
		  if (keyCode == KeyEvent.KEYCODE_MENU) {
			  return true;
		  }
		 return super.onKeyDown(keyCode, event);
	
	}


	@Override
	public void handleActionBar() throws Exception{
		// The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
		// routes it to onBackPressed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		changeBackButtonColor("#000000");
		getSupportActionBar().setTitle(R.string.quick_text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.quick_text_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Delete is visible only in selection mode; each invalidateOptionsMenu call runs this
        // again.
        menu.findItem(R.id.quicktext_delete).setVisible(_showDeleteIcon);
        return super.onPrepareOptionsMenu(menu);
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.quicktext_add: {
				OnButtonAddClickListener addListener = new OnButtonAddClickListener();
				// Passing null works because these listeners never read the view argument.
				addListener.onClick(null);
				break;
			}
            case R.id.quicktext_delete: {
                OnButtonDeleteClickListener deleteListener = new OnButtonDeleteClickListener();
                deleteListener.onClick(null);
                break;
            }
			case android.R.id.home:
				// Up behaves like back, so it first leaves selection mode if selection mode is on.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        // The first back press in selection mode only clears the check marks and hides delete; the
        // next press leaves the screen.
        if(_showDeleteIcon){
            _showDeleteIcon = false;

            for (int i = 0; i < _listView.getCount(); i++) {
                ((CheckedTextView) getViewByPosition(i, _listView)).setCheckMarkDrawable(android.R.color.transparent);
            }
            invalidateOptionsMenu();
        }
        else
            super.onBackPressed();
    }
}
