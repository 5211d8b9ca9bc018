/*
 * Shows one contact's photo and phone or email details, using one of two query paths chosen by the
 * contact URI. setContact checks the URI prefix. URIs under the app's own contacts provider
 * restart the server-contact loader. Any other URI loads the photo at once and restarts the
 * device-contact loader. onLoadFinished then rebuilds mDetailsLayout: one inflated row per phone
 * number, or a single row built from the server row's mobile and email. onCreate must build
 * mImageLoader, and onCreateView must find the views, before setContact runs. onActivityCreated
 * guarantees this order.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ContactDetailFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "ContactDetailFragment";

	private MenuItem mEditContactMenuItem;
	private LinearLayout mDetailsLayout;
	private TextView mEmptyView;
	private TextView mContactName;
	private ImageView mImageView;
	private Uri mContactUri;
	private LinearLayout contactLayout;
	private ImageButton callButton;
	/**
	 * These IDs tell onLoadFinished and onCreateLoader which of the two queries a loader or cursor
	 * belongs to.
	 */
	private static final int ContactQuery = 1;
	private static final int ServerContactQuery = 2;


	private List<String> list = null;
	public static final String EXTRA_CONTACT_URI = "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";

	private ImageLoader mImageLoader;


	/**
	 * The URI stored in the arguments is read by onActivityCreated only when there is no saved
	 * state.
	 */
	public static ContactDetailFragment newInstance(Uri contactUri) {
		final ContactDetailFragment f = new ContactDetailFragment();
		final Bundle args = new Bundle();
		args.putParcelable(EXTRA_CONTACT_URI, contactUri);
		f.setArguments(args);
		return f;
	}

	public void setContact(Uri uri) {

		// Server contacts skip the photo lookup and the empty-view toggling, and go straight to
		// the loader that splits the trailing ID off the URI.
		if (uri != null && uri.toString().startsWith(TMAppContentProvider.TM_CONTACTS_CONTENT_URI.toString())) {
			mContactUri = uri;
			getLoaderManager().restartLoader(ServerContactQuery, null, this);
			return;
		}

		// A null URI shows nothing further, and onLoadFinished returns early for it because
		// mContactUri is null.
		mContactUri = uri;

		if (mContactUri != null) {


			// Contact photo
			Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
			// If the contact row exists, its PHOTO_URI string is used. Otherwise the contact URI
			// itself is used. The string becomes the data that processBitmap hands to
			// loadContactPhoto.
			if (c.moveToFirst()) {
				String imageUri = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				mImageLoader.loadImage(imageUri, mImageView);
			} else {
				mImageLoader.loadImage(mContactUri.toString(), mImageView);
			}
			c.close();

			mImageView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			if (mEditContactMenuItem != null) {
				mEditContactMenuItem.setVisible(true);
			}

			// restartLoader, rather than initLoader, discards any earlier result, so a new URI
			// replaces the previous contact.
			getLoaderManager().restartLoader(ContactQuery, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The ImageLoader is used to load the contact photo
		mImageLoader = new ImageLoader(getActivity(), getLargestScreenDimension()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhoto((String) data, getImageSize());
			}
		};

		// Set a placeholder loading image for the imageLoader
		mImageLoader.setLoadingImage(R.drawable.ic_contact_picture);

		// Turn off the fade in effect for the imageLoader when
		// displaying images
		mImageLoader.setImageFadeIn(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(
				R.layout.contact_detail_fragment, container, false);
		mImageView = (ImageView) contactsLayout.findViewById(R.id.contact_image);

		mDetailsLayout = (LinearLayout) contactsLayout.findViewById(R.id.contact_details_layout);

		mEmptyView = (TextView) contactsLayout.findViewById(android.R.id.empty);
		return contactsLayout;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved state takes precedence over arguments, so a recreated fragment reloads the last
		// contact shown.
		if (savedInstanceState == null) {
			Uri uri = null;
			if (getArguments() != null) {
				uri = getArguments().getParcelable(EXTRA_CONTACT_URI);
			}
			setContact(uri);
		} else {
			setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the URI lets onActivityCreated restore the same contact after recreation, such as
		// a rotation.
		outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		switch (loaderID) {
			case ContactDetailFragment.ContactQuery:
				return new CursorLoader(getActivity(),
						mContactUri,
						null,
						null,
						null,
						null);

			case ContactDetailFragment.ServerContactQuery:
				String str = mContactUri.toString();

				// For a URI ending ".../contacts/42", id becomes "42" and url the part before the
				// last slash. The query then selects _ID = 42 on that parent URI.
				String id = str.substring(str.lastIndexOf('/') + 1, str.length());

				String url = str.substring(0, str.lastIndexOf('/'));


				return new CursorLoader(getActivity(), Uri.parse(url), null,
						ContactsContract.Contacts._ID + " = " + id,
						null, null);
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		// Without a contact URI, the loaded rows are ignored and the layout is left as it is.
		if (mContactUri == null) {
			return;
		}

		switch (cursorLoader.getId()) {
		case ContactQuery:

			if (data.moveToFirst()) {
				String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				getActivity().setTitle(name);

				long contactID = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
				// Phone numbers are queried separately by the contact's _ID. This happens
				// synchronously here, not through a loader.
				Cursor phone = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID, null,
						null);

				// Rows from an earlier load are cleared so a restarted loader doesn't add
				// duplicate rows.
				mDetailsLayout.removeAllViews();
				LinearLayout contactLayout = null;

				while (phone != null && phone.moveToNext()) {

					String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// An empty number gets no row at all.
					if (TextUtils.isEmpty(number)) {
						continue;
					}

					// Each non-empty number gets its own inflated row holding its text and
					// buttons.
					contactLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.contact_details, null);
					addNumToTextView(contactLayout, number);
					addCallButton(contactLayout, number);
					addEditButton(contactLayout, mContactUri);

					// When onlyIpMessaing is true, only numbers known to TmContacts get a send
					// button. Otherwise every number does. Numbers not in TmContacts also get an
					// invite button.
					if (CommonUtils.getInstance(getActivity()).onlyIpMessaing()) {
						if (TmContacts.getInstance(getActivity()).contains(number)) {
							addSendButton(contactLayout, number);
						}
					} else {
						addSendButton(contactLayout, number);
					}

					if (!TmContacts.getInstance(getActivity()).contains(number)) {
						addInviteButton(contactLayout, number);
					}
					mDetailsLayout.addView(contactLayout);
				}
				if (phone != null) {
					phone.close();
				}
			}


			break;

		case ServerContactQuery:
			if (data.moveToFirst()) {
				String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				getActivity().setTitle(name);

				LinearLayout contactLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.contact_details, null);

				// The map collects displayName plus whichever of mobile and email is non-empty,
				// for addNewContactButton.
				HashMap<String, String> details = new HashMap<>();
				details.put("displayName", name);

				String mobile = data.getString(data.getColumnIndex("mobile"));
				String email = data.getString(data.getColumnIndex("email"));

				mDetailsLayout.removeAllViews();

				// With neither mobile nor email, the row shows blank text. With only an email, it
				// shows the email with no call or send button. With a mobile, it shows the mobile
				// with call and send buttons, and any email goes only into the map.
				if (TextUtils.isEmpty(mobile)) {
					if (TextUtils.isEmpty(email)) {
						addNumToTextView(contactLayout, "");
					} else {
						addNumToTextView(contactLayout, email);
						details.put("email", email);
					}
				} else {
					details.put("mobile", mobile);
					if (!TextUtils.isEmpty(email)) {
						details.put("email", email);
					}
					addNumToTextView(contactLayout, mobile);
					addCallButton(contactLayout, mobile);
					addSendButton(contactLayout, mobile);
				}
				addNewContactButton(contactLayout, details);
				mDetailsLayout.addView(contactLayout);
			}
			break;
		}
	}

	private void addNewContactButton(LinearLayout contactLayout, final HashMap<String, String> details) {

	}

	private void addInviteButton(LinearLayout contactLayout, final String number) {

	}

	private void addEditButton(final LinearLayout contactLayout, final Uri contactUri) {

	}

	private void addSendButton(LinearLayout contactLayout, final String number) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Returns the larger pixel dimension. For example, 1080x1920 gives 1920.
	 */
	private int getLargestScreenDimension() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		return (screenHeight > screenWidth ? screenHeight : screenWidth);
	}

	@TargetApi(14)
	private Bitmap loadContactPhoto(String imageUri, int imageSize) {
		// Returns null once the fragment is detached, since the content resolver comes from the
		// activity.
		if (!isAdded() || getActivity() == null) {
			return null;
		}

		Uri uri = Uri.parse(imageUri);
		InputStream input = null;
		try {
			// If the stream can't be opened, input stays null and the method returns null.
			input = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (input != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				// Decodes at full size with default options. An OutOfMemoryError yields null, and
				// the finally block closes the stream in every outcome.
				return BitmapFactory.decodeStream(input, null, options);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "catch an OutOfMemoryError: bitmap size exceeds VM budget");
				return null;
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void addCallButton(LinearLayout contactLayout, final String number) {
		// The number is kept as the button's tag. A click builds a "tel:" URI from it, and
		// ACTION_DIAL opens the dialer with the number filled in, without placing the call.
		final ImageButton call = (ImageButton) contactLayout.findViewById(R.id.call2contact);
		call.setTag(number);
		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = "tel:" + v.getTag();
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			}
		});
	}

	private void addNumToTextView(LinearLayout contactLayout, String number) {
		// The same text field shows a phone number, an email, or an empty string, depending on the
		// caller.
		TextView tv = (TextView) contactLayout.findViewById(R.id.contact_phone);
		tv.setText(number);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request and result code pair shows the dialog. Its single button has no
		// listener, so pressing it just closes the dialog.
		if (requestCode == 10 && resultCode == 11) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.try_another_application);
			builder.setPositiveButton(R.string.yes, null);
			builder.show();
		}
	}
}
