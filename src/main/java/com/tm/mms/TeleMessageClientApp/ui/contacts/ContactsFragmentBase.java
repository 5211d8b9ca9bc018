/*
 * Shows a selectable list of contacts loaded through CursorLoaders. Subclasses supply the main
 * query in getFirstQuery and may add a second loader. The hosting activity must implement both
 * listener interfaces, and it supplies the search text, exclusion clauses and selection state that
 * the query builders and row binding read. Every load goes through restartLoader, whose static
 * loaderInWork and loadAgain flags defer a request made while a load is running; handleFinishLoad
 * then replays it once, after onLoadFinished has swapped in the new cursor. ContactsAdapter binds
 * each row from the cursor, and clicks toggle selection through the listener while keeping a
 * running count capped at 255.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.IPConversationHeaderViewBase;
import com.tm.mms.TeleMessageClientApp.ui.IRecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that displays a list of Contacts. clients of this Fragment should
 * implement {@link OnContactsInteractionListener} to handle interaction events.
 */
public abstract class ContactsFragmentBase extends ListFragment implements
		OnItemClickListener, LoaderCallbacks<Cursor> {

	private static final String TAG = "ContactsFragmentBase";

	/**
	 * Loader id for the query built by getFirstQuery. onCreateLoader sends every other id to
	 * getSecondQuery, and onLoadFinished swaps cursors only for this id.
	 */
	public static final int First_Query = 11;

	/**
	 * Callbacks to the hosting activity for contact selection and search.
	 */
	public interface OnContactsInteractionListener {
		public void onContactSelected(String phone, String name, long rawId,
									  int type, boolean isLocalContact, long threadId);

		public void onGlobalGroupSelected(long groupId, String groupName);

		public void onContactRemoved(String phone, String name, long rawId);

		public void onGlobalGroupRemoved(long groupId, String groupName);

		/**
		 * Both callers in this class pass true for the last argument: bindView through
		 * initializeView, and onItemClick.
		 */
		public boolean isSelected(String phone, String name, long rawId,
								  boolean mustBeOnApp);

		public boolean isSelectedFromCompany(String phone, String name);

		public boolean isGroupMemberAlready(String phone, String name);

		public String getSearchString();

		/**
		 * Passed as the exclusion text to SearchContactsUtils.getLocalQueryDetails by
		 * getPhonesCursorLoader.
		 */
		public String getPhonesExculdeIds();

		/**
		 * getMyCompanyUniqueCursorLoader appends this text directly after its own clause, with no
		 * connective, so a non-null value must begin with its own operator such as AND.
		 */
		public String getCompanyExculdeIds();

		public ArrayList<ContactData> getInitializedSelectedContacts();

		public int getContactCount();

		/**
		 * Added to the selected count in onCreate, so group members count toward the 255 limit.
		 */
		public int getGroupContactCount();

		public boolean showOnlyIpContacts();

		public void onSelectionCleared();

		/**
		 * Wrapped in parentheses and ANDed with any name filter in
		 * getMyDistributionListCursorLoader, so it must be a complete boolean expression.
		 */
		public String getDistributionListExcludeIds();
	}

	/**
	 * The hosting activity must implement this as well; onAttach throws ClassCastException
	 * otherwise.
	 */
	public interface OnContactClickedListener {
		public void onContactSelected(Uri contactUri);

		public void onSelectionCleared();

		public int getFragmentCallingActivity();
	}

	/**
	 * Constants for the device Contacts provider. The adapter's AlphabetIndexer takes its sort
	 * column index from SORT_KEY here.
	 */
	public interface ContactsQuery {

		// A content URI for the Contacts table
		final static Uri CONTENT_URI = Contacts.CONTENT_URI;

		/*
		 * The search/filter query Uri
		 */
		final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

		// The selection clause for the CursorLoader query: contacts that have
		// a display name and are linked to visible groups.
		@SuppressLint("InlinedApi")
		final static String SELECTION = Contacts.DISPLAY_NAME
				+ "<>''"
				+ " AND "
				+ Contacts.IN_VISIBLE_GROUP + "=1";

		// The desired sort order for the returned Cursor.
		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

		// The query projection (columns to fetch from the provider)
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = {
				Contacts._ID,
				Contacts.LOOKUP_KEY,
				Contacts.DISPLAY_NAME_PRIMARY,
				Contacts.PHOTO_THUMBNAIL_URI,
				Contacts.SORT_KEY_PRIMARY, };

		// The query column numbers which map to each value in the projection
		final static int QUERY_ID = 1;
		/**
		 * Positions within PROJECTION, from ID at 0 to SORT_KEY at 4, in array order; reordering
		 * PROJECTION means renumbering these.
		 */
		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
		final static int SORT_KEY = 4;
	}

	/**
	 * Running count of selected recipients. onCreate restores it from saved state and adds the
	 * listener's group count, and onItemClick raises or lowers it by one; at 255 or more,
	 * onItemClick refuses further selections.
	 */
	protected long _numberOfSelectedContacts = 0;
	protected final String NUMBER_OF_SELECTED_CONTACTS = "NUMBER_OF_SELECTED_CONTACTS";
	/*
	 * Search query Filter
	 */
	protected String mSearchString;
	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	protected ContactsAdapter mAdapter;
	/**
	 * a callback mOnContactSelectedListener when contact was selected from the
	 * list
	 */
	protected OnContactsInteractionListener mOnContactSelectedListener;

	protected OnContactClickedListener mOnContactClickedListener;
	/**
	 * The state of the recipients editor
	 */
	protected int _state = -1;
	/**
	 * image Loader for contact icon
	 */
	public ImageRoundedDrawableLoader mImageLoader;
	/**
	 * Set by the ContactsAdapter constructor and used by newView.
	 */
	private LayoutInflater mInflater; // Stores the layout inflater
	/**
	 * Created with a null cursor by the adapter constructor; the adapter's swapCursor rebinds it
	 * to each new cursor.
	 */
	private AlphabetIndexer mAlphabetIndexer;
	/**
	 * A single span instance created in the adapter constructor and applied to every highlighted
	 * name.
	 */
	protected TextAppearanceSpan highlightTextSpan;
	/**
	 * Static, so shared by every instance of this class and its subclasses in the process: a load
	 * running in one instance makes restartLoader in another defer.
	 */
	public static boolean loadAgain = false;
	public static boolean loaderInWork = false;
	protected boolean showAlphaSeperator = true;
	protected int layoutId = R.layout.contact_list_item_add_contacts;
	protected int tmDrawableId = R.drawable.ic_ab_sslogocompany;
	/**
	 * Whether the last load returned no rows; onResume reapplies it to the no_contacts view.
	 */
	protected boolean mShowNoContacts;

	@Override
	public Context getContext() {

		// On API 23 and above this defers to the fragment's own getContext; below that it returns
		// the hosting activity.
		if (CommonUtils.IsApi23AndAbove()) {

			return super.getContext();

		} else {

			return getActivity();
		}

	}

	/**
	 * Fragments require an empty constructor.
	 */
	public ContactsFragmentBase() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mShowNoContacts = false;

		mAdapter = new ContactsAdapter(getActivity());

		// The activity must implement IRecipientsEditor; the cast throws otherwise.
		this._state = ((IRecipientsEditor) getActivity()).getState();

		// Saved state overrides both the state taken from the activity and the count of zero.
		if (savedInstanceState != null) {

			this._numberOfSelectedContacts = savedInstanceState.getLong(NUMBER_OF_SELECTED_CONTACTS);
			this._state = savedInstanceState.getInt("state");
		}

		// The loader is built with the theme's list row height as its size. Its processBitmap
		// override treats each request key as a photo URI string and decodes it with
		// loadContactPhotoThumbnail.
		mImageLoader = new ImageRoundedDrawableLoader(getActivity(),
				getListPreferredItemHeight()) {
			@SuppressWarnings("deprecation")
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};

		mImageLoader.setLoadingImage(R.drawable.unknown_contact);

		mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);

		// onAttach runs before onCreate, so the listener is already set here. Group members are
		// added on top of any restored count.
		this._numberOfSelectedContacts += this.mOnContactSelectedListener.getGroupContactCount();

		// Rebuilds the options menu so that it reflects the new count.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResume() {

		// Restores the no_contacts visibility recorded by the last onLoadFinished; getView() must
		// be non-null at this point.
		if(mShowNoContacts){
			View v= getView().findViewById(R.id.no_contacts);
			if(v!=null) {
				v.setVisibility(View.VISIBLE);
			}
		}else{
			View v= getView().findViewById(R.id.no_contacts);
			if(v!=null) {
				v.setVisibility(View.GONE);
			}
		}

        super.onResume();

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();

			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Resolves the theme's listPreferredItemHeight attribute to pixels using the default display's
	 * metrics. onCreate passes the result to the image loader constructor.
	 */
	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();

		getActivity()
				.getTheme()
				.resolveAttribute(android.R.attr.listPreferredItemHeight,
						typedValue, true);

		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return (int) typedValue.getDimension(metrics);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setBackgroundColor(
				getActivity().getResources().getColor(R.color.transparent));

	}

	/**
	 * Opens the photo URI through the content resolver and decodes it with the sample size from
	 * ImageLoader.calculateInSampleSize. It returns null if the fragment is detached, the stream
	 * can't be opened, or decoding runs out of memory.
	 */
	private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
		// Ensures the Fragment is still added to an activity. As this method is
		// called in a background thread, there's the possibility the Fragment is
		// no longer attached and added to an activity. If so, no need to spawn
		// background processing.

		if (!isAdded() || getActivity() == null) {

			return null;

		}

		InputStream in = null;

		// setLettersAndImage only requests a load when photoUri is non-empty.
		Uri uri = Uri.parse(photoData);

		try {

			in = getActivity().getContentResolver().openInputStream(uri);

		} catch (FileNotFoundException e1) {
			// A missing file leaves in null, which falls through to the final return null.
			e1.printStackTrace();
		}

		BitmapFactory.Options options = null;

		if (in != null) {

			options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;

			// Calculates the correct subsampling value for the requested
			// image size

			options.inSampleSize = ImageLoader.calculateInSampleSize(options,
					imageSize, imageSize);

			// Turns off decodeOnly

			options.inJustDecodeBounds = false;

			try {
				// Decodes a Bitmap, sampling down the image as it loads into
				// memory.

				return BitmapFactory.decodeStream(in, null, options);

			} catch (OutOfMemoryError e) {

				Log.e(TAG, "catch an OutOfMemoryError: bitmap size exceeds VM budget");

			} finally {
				// Runs whether decoding returns a bitmap, hits OutOfMemoryError or throws, so the
				// stream is always closed once it has been opened.
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View fragment = inflater.inflate(R.layout.contact_list_fragment,
				container, false);

		return fragment;
	}

	/**
	 * Called when the Activity has been created. The implementation of this
	 * method in the base class initializes the Fragment's {@link ListAdapter}
	 * and starts loading its content. You must keep this
	 * initialization if you override the method.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);
		// Clicks are handled by onItemClick below. Row wrappers are made non-focusable in
		// initializeView so that these clicks reach the list.
		getListView().setOnItemClickListener(this);
		getListView().setDivider(null);
		getListView().setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// A touch scroll hides the soft keyboard. Image loading pauses only while the list
				// is flinging and resumes on any other scroll state.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					CommonUtils.DismissKeyboard(getActivity().getBaseContext(),
							getListView().getWindowToken());

				}


				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {

					mImageLoader.setPauseWork(true);
				} else {
					mImageLoader.setPauseWork(false);
				}
			}
		});

		// Multiple choice lets onItemClick check several rows at once through setItemChecked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Keeps a retained loader when the search text is unchanged, and restarts it otherwise.
		handleReuseCursor();
	}

	/**
	 * Builds a loader over SearchContactsUtils.CONTENT_URI from the listener's search text and
	 * phone exclusions. CursorLoader has no separate limit argument, so the limit text from
	 * QueryDetails is appended to the sort order, after display name and then data1.
	 */
	protected CursorLoader getPhonesCursorLoader(boolean sortByNumber) {
		String searchString = this.mOnContactSelectedListener.getSearchString();
		String excludeIds = this.mOnContactSelectedListener.getPhonesExculdeIds();


		SearchContactsUtils.QueryDetails queryDetails = SearchContactsUtils
				.getLocalQueryDetails(getContext(), searchString, excludeIds,
						sortByNumber);
		return new CursorLoader(getActivity(),
				SearchContactsUtils.CONTENT_URI,
				queryDetails.getProjection(), queryDetails.getSelection(),
				queryDetails.getSelectionArgs(),
				"display_name COLLATE NOCASE,data1" + queryDetails.getLimit());
	}

	/**
	 * Company directory loader. Whether only IP contacts are shown is decided from _state. The
	 * projection and selection args are null, so the selection from QueryDetails must be
	 * self-contained.
	 */
	protected CursorLoader getMyCompanyCursorLoader() {

		String searchString = this.mOnContactSelectedListener.getSearchString();
		String excludeIds = this.mOnContactSelectedListener.getCompanyExculdeIds();
		boolean isIPState = SearchContactsUtils.shouldShowOnlyIp(getActivity(),
				this._state);

		SearchContactsUtils.QueryDetails queryDetails = SearchContactsUtils
				.getCompanyQueryDetails(getActivity(), searchString,
						excludeIds, isIPState);

		String sortOrder = "display_name COLLATE NOCASE" + queryDetails.getLimit();

		return new CursorLoader(getActivity(),
				SearchContactsUtils.TM_CONTACTS_CONTENT_URI, null,
				queryDetails.getSelection(), null, sortOrder);
	}

	/**
	 * Builds its own selection over TM contacts for contact_type=1. With an empty search it keeps
	 * only rows with local_raw_id > 0 and sets no limit. A numeric search matches the normalized
	 * mobile number with no limit. A text search matches names, mobile numbers and emails and is
	 * limited to 100 rows.
	 */
	protected CursorLoader getMyCompanyUniqueCursorLoader() {

		StringBuilder selectionBuilder = new StringBuilder();

		String searchString = this.mOnContactSelectedListener.getSearchString();
		// In group state or IP-only mode, rows with contact_has_application sort ahead of the rest
		// before the name order.
		boolean isCompanyNeedToBeFirst = (SearchContactsUtils.isGroupState(_state)
				|| CommonUtils.getInstance(getActivity()).onlyIpMessaing()) ? true
				: false;
		Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;

		String searchPhoneNumber = "";
		boolean isPhoneNumberSearch = false;
		String limitStr = "";
		if (TextUtils.isEmpty(searchString)) {

			selectionBuilder.append("contact_type=1").append(" AND local_raw_id > 0 ");

		} else {

			selectionBuilder.append("contact_type=1");

			isPhoneNumberSearch = CommonUtils.isPhoneNumberSearch(searchString);

			if (isPhoneNumberSearch) {
				searchPhoneNumber = CommonUtils
						.preparedNumberForSearch(searchString);
				// An empty normalized number falls back to the text search below.
				isPhoneNumberSearch = TextUtils.isEmpty(searchPhoneNumber) ? false
						: true;
			}

			if (isPhoneNumberSearch) {

				selectionBuilder
						.append(" AND tm_noraml_mobile_number"
								+ " LIKE '%" + searchPhoneNumber + "%' ");

			} else {
				// quotes in the search text must not end the SQL literal
				String escapedSearch = searchString.replace("'", "''");

				// A name matches when it starts with the text or has a word starting with it after
				// a space. For example, "an" gives display_name LIKE 'an%' OR LIKE '% an%', which
				// matches a name starting "An..." but not one containing "Dan". A mobile number
				// matches as a prefix or anywhere.
				selectionBuilder.append(" AND ("
						+ "display_name LIKE '"
						+ escapedSearch + "%'" + " OR "
						+ "display_name LIKE '% " + escapedSearch + "%'" + " OR "
						+ "mobile LIKE '"
						+ escapedSearch + "%'" + " OR "
						+ "mobile LIKE '%"
						+ escapedSearch + "%' ");

				// An email matches when it starts with the text or when the part right after @
				// starts with it. This closes the parenthesis opened for the name clause above.
				selectionBuilder

						.append(" OR "
								+ "email"
								+ " LIKE '"
								+ escapedSearch
								+ "%'"
								+ " OR "
								+ "email"
								+ " LIKE '%@" + escapedSearch + "%')");

				limitStr = " limit 100";
			}
		}

		// Appended with no connective of its own.
		if (this.mOnContactSelectedListener.getCompanyExculdeIds() != null) {
			selectionBuilder
					.append(this.mOnContactSelectedListener.getCompanyExculdeIds());
		}

		// For example, in group state with text search "an", the order is "contact_has_application
		// DESC ,display_name COLLATE NOCASE limit 100".
		String sortOrder = isCompanyNeedToBeFirst ? "contact_has_application"
				+ " DESC ,"
				+ "display_name COLLATE NOCASE" + limitStr
				: "display_name COLLATE NOCASE" + limitStr;

		return new CursorLoader(getActivity(), uri, null,
				selectionBuilder.toString(), null, sortOrder);
	}

	/**
	 * Distribution lists filtered by name and by the listener's exclusion expression. With no
	 * search and no exclusions, the selection is an empty string and no limit is added.
	 */
	protected CursorLoader getMyDistributionListCursorLoader() {

		String searchString = this.mOnContactSelectedListener.getSearchString();


		StringBuilder selectionBuilder = new StringBuilder();
		String limitStr="";

		if (!TextUtils.isEmpty(searchString)) {

			// quotes in the search text must not end the SQL literal
			String escapedSearch = searchString.replace("'", "''");

			// For search "team" this yields " ( distribution_name LIKE 'team%' OR
			// distribution_name LIKE '% team%' )", matching lists whose name, or any word after a
			// space in it, starts with "team".
			selectionBuilder
					.append(" ("
							+ " distribution_name"
							+ " LIKE '"
							+ escapedSearch
							+ "%'"
							+ " OR "
							+ "distribution_name"
							+ " LIKE '% "
							+ escapedSearch
							+ "%' )" );

			limitStr=" limit 100 ";


		}

		if (this.mOnContactSelectedListener.getDistributionListExcludeIds() != null) {

			// The AND is added only when a name filter already precedes the exclusion.
			if (selectionBuilder.length() > 0){
				selectionBuilder.append(" AND ( ");
			}
			else {
				selectionBuilder.append(" ( ");
			}
			selectionBuilder
					.append(this.mOnContactSelectedListener.getDistributionListExcludeIds());
			selectionBuilder.append(" ) ");
		}


		String splectionStr=selectionBuilder.toString();



		Uri uri = TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI;
		return new CursorLoader(getActivity(), uri, null,
				splectionStr, null, "distribution_name"
				+ " COLLATE NOCASE"+limitStr);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle arg1) {

		if (loaderID == First_Query) {
			return getFirstQuery();
		} else {
			return getSecondQuery();
		}
	}

	/**
	 * Subclasses supply the main loader, which is created under First_Query.
	 */
	protected abstract CursorLoader getFirstQuery();

	/**
	 * Returns null by default, so a subclass that starts a loader under any id other than
	 * First_Query must override this.
	 */
	protected CursorLoader getSecondQuery() {
		return null;
	}

	/**
	 * Goes through the adapter's override, which also rebinds the alphabet indexer.
	 */
	public void swapCursor(Cursor data) {
		this.mAdapter.swapCursor(data);
	}

	/**
	 * Scrolls the list back to the first item.
	 */
	public void resetListSelection() {


		getListView().setSelection(0);
	}

	/**
	 * Adapter that binds the contacts cursor to the list rows.
	 *
	 */
	public class ContactsAdapter extends CursorAdapter implements SectionIndexer {

		/**
		 * Built once per inflated row in newView and stored as the row's tag; initializeView reads
		 * it back when the row is recycled.
		 */
		protected class ViewHolder {
			TextView inviteCoworkersHeadline;
			TextView contactName; // Displays contact name
			TextView contactNumber; // Displays the contact's primary phone
									// number
			ImageView avatar; // Displays the contact's photo
			TextView avatarInitials;
			ImageView selected; // Displays the selected contact.
			TextView alphabet; // Displays the alphabet
			RelativeLayout alphaWrap;
			RelativeLayout contactWrap;
			ImageView tmIcon;
			ImageButton wrraperButton; // wrapper for handle the click

		}

		/**
		 * Per-row values read from the cursor. The base fillCursorParms sets only id, name,
		 * photoUri and number, so bitmap stays null unless a subclass fills it. The strings can
		 * become null when a column is null.
		 */
		protected class CursorParms {
			public String photoUri = "", name = "", number = "",lookupKey="",mail="";
			public long id = -1;
			public int hasTmApp = 0;
			public Bitmap bitmap=null;

		}

		@SuppressWarnings("deprecation")
		public ContactsAdapter(Context context) {
			// Call the CursorAdapter constructor with a null Cursor.
			super(context, null, 0);
			// Get a LayoutInflater for the Adapter
			mInflater = LayoutInflater.from(context);

			// The characters of this string define the sections that getSections returns.
			final String alphabet = context.getString(R.string.alphabet);

			// Instantiates a new AlphabetIndexer bound to the column used to
			// sort contact names. The cursor is left null, because it has not
			// yet been retrieved.

			mAlphabetIndexer = new AlphabetIndexer(null, ContactsQuery.SORT_KEY,
					alphabet);

			highlightTextSpan = new TextAppearanceSpan(getActivity(),
					R.style.searchTextHiglight);

		}

		/**
		 * Returns the case-insensitive position of the search text in displayName, using the
		 * default locale, or -1 when there is no search or no match. For example, name "Maria"
		 * with search "RI" gives 2. displayName must be non-null while a search is active.
		 */
		protected int indexOfSearchQuery(String displayName) {
			if (!TextUtils.isEmpty(ContactsFragmentBase.this.mOnContactSelectedListener
					.getSearchString())) {
				return displayName.toLowerCase(Locale.getDefault()).indexOf(
						ContactsFragmentBase.this.mOnContactSelectedListener
								.getSearchString()
								.toLowerCase(Locale.getDefault()));
			}

			return -1;
		}

		/**
		 * Inflates getLayoutId() and caches its child views in a ViewHolder tag. In RTL locales,
		 * text is right-aligned but the number's direction is forced to LTR so that its digits
		 * keep their order.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Inflate the list item layout
			final View itemLayout = mInflater.inflate(

					getLayoutId(), viewGroup, false);

			// Creates a new ViewHolder in which to store handles to each view

			final ViewHolder holder = new ViewHolder();

			// Child Views in this layout

			holder.contactName = (TextView) itemLayout
					.findViewById(R.id.contact_name);
			holder.contactNumber = (TextView) itemLayout
					.findViewById(R.id.contact_number);
			holder.avatar = (ImageView) itemLayout
					.findViewById(R.id.contact_avatar);

			holder.avatarInitials = (TextView) itemLayout
					.findViewById(R.id.contact_initials);

			holder.selected = (ImageView) itemLayout
					.findViewById(R.id.selected_contact);

			holder.alphabet = (TextView) itemLayout
					.findViewById(R.id.AlaphabetHeader);

			holder.inviteCoworkersHeadline=(TextView) itemLayout
					.findViewById(R.id.inviteCoworkersHeadline);

			holder.alphaWrap = (RelativeLayout) itemLayout
					.findViewById(R.id.contact_item_wrapper_new);
			holder.contactWrap = (RelativeLayout) itemLayout
					.findViewById(R.id.contact_item_wrapper);

			holder.tmIcon = (ImageView) itemLayout
					.findViewById(R.id.conversation_type_icon);

			holder.wrraperButton = (ImageButton) itemLayout
					.findViewById(R.id.wrraperButton);

			if (CommonUtils.isRTL()) {
				holder.contactName.setGravity(Gravity.RIGHT);
				holder.contactNumber.setGravity(Gravity.RIGHT);
				holder.contactNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
			} else {
				holder.contactName.setGravity(Gravity.LEFT);
				holder.contactNumber.setGravity(Gravity.LEFT);
			}

			itemLayout.setTag(holder);

			// Returns the item layout view

			return itemLayout;

		}

		/**
		 * Used to read the first letter of the previous row while the cursor is moved back.
		 */
		protected String getNameFromDatabase(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		}

		/**
		 * Looks columns up by name on every call, so the cursor must carry _id, display name,
		 * photo thumbnail URI and Phone.NUMBER.
		 */
		public CursorParms fillCursorParms(Cursor cursor) {
			CursorParms parms = new CursorParms();

			parms.id = cursor.getLong(cursor.getColumnIndex(
					Contacts._ID));


			parms.name = cursor.getString(cursor.getColumnIndex(
					Contacts.DISPLAY_NAME));

			Log.d("AllContactsNameFragment", "fillCursorParms : id= " + parms.id + "  name = " + parms.name + "  Phone._ID");

			parms.photoUri = cursor
					.getString(cursor.getColumnIndex(
							Contacts.PHOTO_THUMBNAIL_URI));

			parms.number = cursor.getString(cursor.getColumnIndex(
					Phone.NUMBER));

			return parms;

		}

		public Contact getContact(String number) {
			return Contact.get(number, false);
		}

		/**
		 * True when the number is in TmContacts. Without an enterprise number, IP-only mode makes
		 * it true for every row, including rows with no number.
		 */
		public boolean showTmIcon(CursorParms contact) {

			boolean hasTmApp =

					TextUtils.isEmpty(contact.number) ? false
							: TmContacts.getInstance(getActivity()).contains(
							contact.number) ? true : false;
			boolean onlyIpMessagin = CommonUtils.getInstance(getActivity())
					.onlyIpMessaing();

			boolean hasEnterpriseAccount = CommonUtils.hasEnterpriseNumber(getActivity());

			if(!hasEnterpriseAccount){

				hasTmApp = onlyIpMessagin || hasTmApp ? true : false;

			}



			return hasTmApp;
		}

		protected void initializeView(Context context, Cursor cursor,
									  View view,
									  boolean mightBeSelected) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			CursorParms contact = fillCursorParms(cursor);


			// Rows already in the group and rows the listener reports as selected get the same
			// check mark and highlight color. Other rows are explicitly cleared, because recycled
			// rows keep their old state.
			if ((ContactsFragmentBase.this.mOnContactSelectedListener.isGroupMemberAlready(
					contact.number, contact.name))
					&& ((ContactsFragmentBase.this._state != 2)
					|| (ContactsFragmentBase.this._state != 1))) {

				viewHolder.selected.setVisibility(View.VISIBLE);

				viewHolder.contactName.setTextColor(getResources().getColor(
						R.color.tm_contact));

				viewHolder.contactNumber.setTextColor(getResources().getColor(
						R.color.tm_contact));

			} else if (ContactsFragmentBase.this.mOnContactSelectedListener
					.isSelected(contact.number, contact.name, contact.id,


							mightBeSelected)) {

				viewHolder.selected.setVisibility(View.VISIBLE);

				viewHolder.contactName.setTextColor(getResources().getColor(
						R.color.tm_contact));

				viewHolder.contactNumber.setTextColor(getResources().getColor(
						R.color.tm_contact));

			} else {
				viewHolder.selected.setVisibility(View.GONE);

				viewHolder.contactName.setTextColor(getResources().getColor(
						R.color.contact_color));

				viewHolder.contactNumber.setTextColor(getResources().getColor(
						R.color.no_tm_contact));
			}
			// With a drawable id of 0 or less, the icon's image and visibility are left as they
			// were.
			if (showTmIcon(contact)) {
				if (getTmDrawableId() > 0) {
					viewHolder.tmIcon.setImageResource(getTmDrawableId());
					viewHolder.tmIcon.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.tmIcon.setVisibility(View.GONE);
			}

            // An email address always shows the email drawable, whatever showTmIcon returned.
            boolean isMail = Telephony.Mms.isEmailAddress(contact.number);
            if(isMail){
                viewHolder.tmIcon.setVisibility(View.VISIBLE);
                viewHolder.tmIcon.setImageResource(R.drawable.email);

            }

			// The highlight spans the length of the search text from startIndex; for example, name
			// "Maria" with search "ri" spans characters 2 to 4. In this branch the number is set
			// without supportHebNumberWithPlus.
			int startIndex = indexOfSearchQuery(contact.name);

			if (startIndex == -1) {
				viewHolder.contactName.setText(CommonUtils.supportHebNumberWithPlus(contact.name));
				viewHolder.contactNumber.setText(CommonUtils.supportHebNumberWithPlus(contact.number));
			} else {



				SpannableString highlightedName = new SpannableString(
						contact.name);

				highlightedName.setSpan(
						highlightTextSpan,
						startIndex,
						startIndex
								+ ContactsFragmentBase.this.mOnContactSelectedListener
								.getSearchString().length(), 0);
				viewHolder.contactName.setText(highlightedName);

				viewHolder.contactNumber.setText(contact.number);

			}

				// The number line is hidden when the number is empty, or when the display setting
				// for its kind (email or mobile) is off.
				boolean flag = TextUtils.isEmpty(contact.number) ? false : isMail ?
						CommonUtils.getEmailFlag(context)
						:CommonUtils
						.getMobileFlag(context);

				int visible = flag ? View.VISIBLE
						: View.GONE;
				viewHolder.contactNumber.setVisibility(visible);

			setLettersAndImage(contact.name, viewHolder, contact.photoUri,
					contact.number,contact.bitmap);

			// Headers are reset before the branches below decide, because recycled rows may still
			// show them.
			viewHolder.alphabet.setVisibility(View.GONE);
			viewHolder.inviteCoworkersHeadline.setVisibility(View.GONE);
			// In IP-only mode, when a subclass enables needInviteSort, letter headers appear only
			// on app-user rows. The invite headline marks the first row without the app, either
			// just after app users or at the top.
			if(CommonUtils.getInstance(context).onlyIpMessaing() && needInviteSort()){

				if (contact.name != null && contact.name.length() > 0) {

					String firstLetter = contact.name.substring(0, 1);

					// Get the previous letter

					if (cursor.moveToPrevious()) {
						String previousLetter = getNameFromDatabase(cursor)
								.substring(0, 1);

						if (showAlphaSeperator
								&& !(firstLetter
								.equalsIgnoreCase(previousLetter))
								&& Character.isLetter(firstLetter.charAt(0))
								&& (showTmIcon(contact))) {

							viewHolder.alphabet.setVisibility(View.VISIBLE);
							viewHolder.alphaWrap.setVisibility(View.VISIBLE);
							viewHolder.inviteCoworkersHeadline.setVisibility(View.GONE);

							if (Character.isLetter(firstLetter.charAt(0))) {
								viewHolder.alphabet.setText(firstLetter
										.toUpperCase(Locale.US));

							} else {
								viewHolder.alphabet.setText(
										"#".toUpperCase(Locale.US));
							}
							viewHolder.wrraperButton
									.setVisibility(View.VISIBLE);

						} else {
							viewHolder.alphabet.setVisibility(View.GONE);
							viewHolder.alphaWrap.setVisibility(View.GONE);
							viewHolder.wrraperButton.setVisibility(View.GONE);
							viewHolder.inviteCoworkersHeadline.setVisibility(View.GONE);

							// The cursor is still on the previous row here, so this reads that
							// row's values.
							CursorParms prevContact = fillCursorParms(cursor);

							if(!showTmIcon(contact) && (showTmIcon(prevContact))){
								viewHolder.inviteCoworkersHeadline.setVisibility(View.VISIBLE);
								viewHolder.alphabet
										.setVisibility(View.GONE);
								viewHolder.alphaWrap
										.setVisibility(showAlphaSeperator() ? View.VISIBLE
												: View.GONE);
								viewHolder.wrraperButton
										.setVisibility(View.GONE);
							}
						}
						// Returns to the row being bound.
						cursor.moveToNext();
					} else {
						if (showTmIcon(contact)) {
							viewHolder.inviteCoworkersHeadline.setVisibility(View.GONE);
							viewHolder.alphabet.setVisibility(View.VISIBLE);
							viewHolder.alphaWrap.setVisibility(showAlphaSeperator() ? View.VISIBLE
									: View.GONE);
							viewHolder.wrraperButton.setVisibility(View.VISIBLE);
							if (Character.isLetter(firstLetter.charAt(0))) {
								viewHolder.alphabet.setText(firstLetter
										.toUpperCase(Locale.US));

							} else {
								viewHolder.alphabet.setText(
										"#".toUpperCase(Locale.US));
							}
						}else{
							viewHolder.inviteCoworkersHeadline.setVisibility(View.VISIBLE);
							viewHolder.alphabet.setVisibility(View.GONE);
							viewHolder.alphaWrap.setVisibility(View.GONE);
							viewHolder.wrraperButton.setVisibility(View.GONE);
						}
					}

				}
			}else{
				// Standard mode: each new first letter, compared case-insensitively, starts a
				// header with the uppercased letter; for example, a row starting "b" after one
				// starting "A" shows "B". Later names that don't start with a letter get no
				// header, while the first row always gets one, showing "#" when it doesn't start
				// with a letter.
				if (contact.name != null && contact.name.length() > 0) {
					String firstLetter = contact.name.substring(0, 1);

					// Get the previous letter
					if (cursor.moveToPrevious()) {
						String previousLetter = getNameFromDatabase(
								cursor).substring(0, 1);

						if (!(firstLetter
								.equalsIgnoreCase(previousLetter))
								&& Character.isLetter(firstLetter.charAt(0))) {

							viewHolder.alphabet.setVisibility(View.VISIBLE);
							viewHolder.alphaWrap
									.setVisibility(showAlphaSeperator() ? View.VISIBLE
											: View.GONE);
							if (Character.isLetter(firstLetter.charAt(0))) {
								viewHolder.alphabet.setText(firstLetter
										.toUpperCase(Locale.US));

							} else {
								viewHolder.alphabet.setText(
										"#".toUpperCase(Locale.US));
							}
							viewHolder.wrraperButton
									.setVisibility(View.VISIBLE);
						} else {
							viewHolder.alphabet.setVisibility(View.GONE);
							viewHolder.alphaWrap.setVisibility(View.GONE);
							viewHolder.wrraperButton.setVisibility(View.GONE);
						}
						// Returns to the row being bound.
						cursor.moveToNext();
					} else {
						viewHolder.alphabet.setVisibility(View.VISIBLE);
						viewHolder.alphaWrap
								.setVisibility(showAlphaSeperator() ? View.VISIBLE
										: View.GONE);
						if (Character.isLetter(firstLetter.charAt(0))) {
							viewHolder.alphabet.setText(firstLetter
									.toUpperCase(Locale.US));

						} else {
							viewHolder.alphabet.setText("#".toUpperCase(Locale.US));
						}
					}

				}
			}

			// The inner wrappers take neither focus nor clicks, so that the list's item click
			// still fires.
			viewHolder.wrraperButton.setFocusable(false);
			viewHolder.contactWrap.setClickable(false);
			viewHolder.contactWrap.setFocusable(false);

			hideMobile(viewHolder);

		}

		/**
		 * Empty hook called last in initializeView, so a subclass can change the number view after
		 * all other binding.
		 */
		protected void hideMobile(ViewHolder viewHolder) {

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			initializeView(context, cursor, view, true);
		}

		/**
		 * Without READ_CONTACTS permission, or with neither a photo URI nor a bitmap, it shows the
		 * name's initials over a circle whose color comes from the name's hash. A ready bitmap is
		 * shown rounded, or raw if createRoundedDrawable returns null. Otherwise photoUri goes to
		 * mImageLoader, which decodes it through loadContactPhotoThumbnail.
		 */
		protected void setLettersAndImage(String name, ViewHolder viewHolder,
										  String photoUri, String number,Bitmap bitmap) {

			// Without contacts permission or a photo, show the name initials
			if (!CommonUtils.checkPermission(ContactsFragmentBase.this.getContext(),
						Manifest.permission.READ_CONTACTS)
					|| (TextUtils.isEmpty(photoUri) && bitmap==null)) {
				viewHolder.avatarInitials.setVisibility(View.VISIBLE);
				viewHolder.avatarInitials.setText(CommonUtils.getInstance(
						getActivity()).getTwoLettersName(name));
				int resourceId = getCircleHashBased(name);

				viewHolder.avatar.setImageResource(resourceId);
			} else {

				if(bitmap!=null){

					viewHolder.avatarInitials.setVisibility(View.INVISIBLE);

					RoundedDrawable drawable = IPConversationHeaderViewBase.createRoundedDrawable(bitmap);

					if (drawable != null) {
						viewHolder.avatar.setImageDrawable(drawable);
					} else {
						viewHolder.avatar.setImageBitmap(bitmap);
					}

				}else {

					viewHolder.avatarInitials.setVisibility(View.INVISIBLE);

					mImageLoader.loadImage(photoUri, viewHolder.avatar);
				}
			}

		}

		@Override
		public Cursor swapCursor(Cursor cursor) {

			// The indexer must follow the adapter's cursor so that section positions match the
			// rows shown.
			mAlphabetIndexer.setCursor(cursor);

			return super.swapCursor(cursor);
		}

		@Override
		public int getCount() {

			// With no cursor yet, the list is empty rather than failing.
			if (getCursor() == null) {

				return 0;

			}

			return super.getCount();
		}

		@Override
		public Object[] getSections() {

			return mAlphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {

			if (getCursor() == null) {

				return 0;

			}

			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {

			// If there is no Cursor, returns 0

			if (getCursor() == null) {

				return 0;

			}

			return mAlphabetIndexer.getSectionForPosition(position);
		}

		/**
		 * Hook used in initializeView; returning true switches IP-only mode to the invite layout.
		 */
		public boolean needInviteSort() {
			return false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {

			// Each cast failure is rethrown with a message that names the activity and the missing
			// interface.
			this.mOnContactSelectedListener = (OnContactsInteractionListener) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(
					activity.toString()
							+ " must implement OnContactsInteractionListener");
		}

		try {

			this.mOnContactClickedListener = (OnContactClickedListener) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(
					activity.toString()
							+ " must implement OnContactClickedListener");
		}

		// A restart that was deferred earlier is retried through handleFinishLoad, which first
		// clears loaderInWork.
		if (loadAgain) {
			handleFinishLoad();
		}

	}

	@Override
	public void onPause() {

		super.onPause();

		// Clears any pause left by a fling, so image work isn't left paused.
		mImageLoader.setPauseWork(false);

	}

	public void reloadListView() {
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * The defaults below are used by onItemClick; subclasses whose cursors have other columns
	 * override them.
	 */
	protected long getThreadId(Cursor cursor) {
		return -1;
	}

	protected boolean isLocal(Cursor cursor) {
		return false;
	}

	protected long getRawId(Cursor cursor) {
		return cursor
				.getLong(cursor.getColumnIndex(Contacts._ID));
	}

	public String getName(Cursor cursor) {

		String name = cursor.getString(cursor
				.getColumnIndex(Contacts.DISPLAY_NAME));
		return name;
	}

	public String getMobileString(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndex(Phone.NUMBER));

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		// The ListView position includes header views. For example, with one header, position 3
		// maps to cursor row 2.
		Log.d(TAG, "onItemClick: position:" + position + "  id:" + id);

		Cursor cursor = mAdapter.getCursor();

		int headers = getListView().getHeaderViewsCount();
		int truePosition = position - headers;

		Log.d(TAG, "onItemClick: headers= " + headers + "  true position:" + truePosition + "  id:" + id);
		cursor.moveToPosition(truePosition);

		String name = getName(cursor);
		String mobileString = getMobileString(cursor);



		Log.d("AllContactsNameFragment", "name: " + name);

		long contactId = getRawId(cursor);

		boolean isLocal = isLocal(cursor);
		long threadId = getThreadId(cursor);

		// Clicks read the adapter's shared cursor and move it to the clicked row.
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		int state = this._state;

		boolean isSelected = this.mOnContactSelectedListener.isSelected(
				mobileString, name, contactId, true);

		if (!isSelected) {

			// At 255 or more selections a toast refuses the add. Group state shows the group
			// message with 256, states 4 and 1 show the broadcast message with 255, and any other
			// state shows the general message with 256.
			if (_numberOfSelectedContacts >= 255) {

				String maxNum = null;

				if (SearchContactsUtils.isGroupState(_state)) {
					maxNum = getString(

							R.string.exceeded_maximun_number_group,
							256);
				} else {
					maxNum = (state == 4 || state == 1) ? getContext()
							.getString(

									R.string.exceeded_maximun_number_broadcast,
									255)

							: getString(R.string.exceeded_maximun_number,
							256);
				}

				CommonUtils.makeToast(getActivity(), maxNum,
						-1);

			} else {

				// The contact counts as synced when its number is in TmContacts; otherwise it is
				// device-only.
				final int type = (!TextUtils.isEmpty(mobileString) && TmContacts
						.getInstance(getActivity()).contains(mobileString)) ? ContactData.DEVICE_SYNCED_CONTACT

						: ContactData.DEVICE_ONLY;

				Log.d("AllContactsNameFragment", "type = " + ((type == ContactData.DEVICE_SYNCED_CONTACT) ? "ContactData.DEVICE_SYNCED_CONTACT;" : "ContactData.DEVICE_ONLY"));

				this.mOnContactSelectedListener.onContactSelected(
						mobileString, name, contactId, type, isLocal, threadId);
				getListView().setItemChecked(truePosition, true);

				ImageView image = (ImageView) view
						.findViewById(R.id.selected_contact);

				TextView textName = (TextView) view
						.findViewById(R.id.contact_name);

				TextView textMobile = (TextView) view
						.findViewById(R.id.contact_number);

				// The colors change only when the subclass shows the selected icon, but the check
				// mark's visibility follows the same hook either way.
				if (shouldShowSelectedIcon()) {
					textMobile.setTextColor(getResources().getColor(
							R.color.tm_contact));

					textName.setTextColor(getResources().getColor(
							R.color.tm_contact));
				}

				image.setVisibility(shouldShowSelectedIcon() ? View.VISIBLE : View.GONE);

				this._numberOfSelectedContacts++;
			}

		} else {

			// Deselection tells the listener, unchecks the row, restores the default colors and
			// decrements the count.
			this.mOnContactSelectedListener.onContactRemoved(mobileString,
					name, contactId);

			getListView().setItemChecked(truePosition, false);

			ImageView image = (ImageView) view
					.findViewById(R.id.selected_contact);

			TextView textName = (TextView) view
					.findViewById(R.id.contact_name);

			TextView textMobile = (TextView) view
					.findViewById(R.id.contact_number);

			textMobile.setTextColor(getResources().getColor(
					R.color.contact_color));
			textName.setTextColor(
					getResources().getColor(
							R.color.no_tm_contact));

			image.setVisibility(View.GONE);

			this._numberOfSelectedContacts--;

		}

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Scrolls to the top unless the previous text is non-empty and equal to the current one; with
	 * both empty it still scrolls. It then records the current text for handleReuseCursor.
	 */
	public void saveSearch() {

		String searchString = this.mOnContactSelectedListener.getSearchString();

		if (StringUtils.isEmpty(searchString) && !StringUtils.isEmpty(mSearchString)) {

			resetListSelection();

		} else if (StringUtils.isEmpty(mSearchString)
				|| (!mSearchString.equals(searchString))) {

			resetListSelection();

		}

		mSearchString = searchString;

	}

	/**
	 * Every loader's result sets the empty view and hides the progress bar. Only First_Query swaps
	 * the cursor, records the search and ends the load cycle.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		View noContecsLayout=getView().findViewById(R.id.no_contacts);
		// The listview now displays the queried data.
		if(data!=null && data.getCount()> 0){

			noContecsLayout.setVisibility(View.GONE);
			mShowNoContacts = false;
		}else{

			noContecsLayout.setVisibility(View.VISIBLE);
			mShowNoContacts = true;


		}


		hideProgressBar();

		if (loader.getId() == First_Query) {

			swapCursor(data);

			saveSearch();

			Log.d(TAG, "onLoadFinished - swapCursor");

			handleFinishLoad();

		}

	}

	/**
	 * Ends the current load. If requests arrived meanwhile, it clears the flag and restarts
	 * First_Query once, so any number of deferred requests collapse into a single reload.
	 */
	public void handleFinishLoad() {

		loaderInWork = false;

		if (loadAgain) {

			loadAgain = false;

			restartLoader(

					First_Query, null, this);

		}

	}

	@Override
	public void onStop() {

		// Clears the shared flags, so a load still running at stop can't block later restarts; any
		// deferred reload is dropped.
		resetFlags();

		super.onStop();

	}

	public static void resetFlags() {
		loaderInWork = false;
		loadAgain = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		swapCursor(null);

	}

	/**
	 * Restarts when no loader exists or when the current search differs from the one recorded
	 * after the last load. When both are empty or they are equal, the retained cursor is kept.
	 */
	protected void handleReuseCursor() {

		Loader<Cursor> loader = getLoaderManager().getLoader(

				First_Query);

		if (loader != null) {

			String curSearchString = mOnContactSelectedListener.getSearchString();

			if (StringUtils.isEmpty(curSearchString)) {

				if (!StringUtils.isEmpty(mSearchString)) {

					restartLoader(First_Query, null, this);

				}

			} else {

				if (StringUtils.isEmpty(mSearchString)) {

					restartLoader(First_Query, null, this);

				} else {

					if (!mSearchString.equals(curSearchString)) {

						restartLoader(First_Query, null, this);

					}

				}

			}

		} else {

			restartLoader(First_Query, null, this);

		}

	}

	public void forceReloadCursor() {

		restartLoader(First_Query, null, this);

	}

	/**
	 * Only one restart runs at a time across all instances, because loaderInWork is static. A call
	 * made while busy or detached only sets loadAgain; handleFinishLoad later replays it with
	 * First_Query whatever loaderId was asked for.
	 */
	public void restartLoader(int loaderId, Bundle args,

							  LoaderCallbacks<Cursor> loaderCallbacks) {

		if (isAdded() && !(loaderInWork)) {
			loaderInWork = true;
			getLoaderManager().restartLoader(loaderId, args, loaderCallbacks);
		} else {
			loadAgain = true;
		}

	}

	public boolean showAlphaSeperator() {
		return showAlphaSeperator;
	}

    public int getLayoutId() {
        return layoutId;
    }

	public void setShowAlphaSeperator(boolean showAlphaSeperator) {
		this.showAlphaSeperator = showAlphaSeperator;
	}

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

	public int getTmDrawableId() {
		return tmDrawableId;
	}

	public void setTmDrawableId(int tmDrawableId) {
		this.tmDrawableId = tmDrawableId;
	}

	/**
	 * The inflated layout must contain progress_bar.
	 */
	public void hideProgressBar() {

		getView().findViewById(R.id.progress_bar)

		.setVisibility(View.GONE);

	}

	/**
	 * Maps the hash modulo 5 to one of five circle colors; for example, a hash of 7 gives 2, which
	 * is orange.
	 */
	private int getCircleHashBased(final String number) {

		int hash = number.hashCode();

		// negative hashes keep the green circle
		int id = R.drawable.button_infocontact_green;

		switch (hash % 5) {

			case 0:

				id = R.drawable.button_infocontact_yellow;

				break;

			case 1:

				id = R.drawable.button_infocontact_green;

				break;

			case 2:

				id = R.drawable.button_infocontact_orange;

				break;

			case 3:

				id = R.drawable.button_infocontact_red;

				break;

			case 4:

				id = R.drawable.button_infocontact_purple;

				break;

		}

		return id;

	}





	/**
	 * Hook read by onItemClick; returning false leaves the check mark hidden and the text colors
	 * unchanged on selection.
	 */
	public boolean shouldShowSelectedIcon(){
		return true;
	}

}
