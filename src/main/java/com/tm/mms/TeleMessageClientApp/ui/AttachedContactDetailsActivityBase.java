/*
 * Shows one vCard contact's details and lets the user save it or send it back. The vCard comes
 * either from a URI string in the intent or, when none is given, from a vCard file written for a
 * contact looked up by the intent's contact key. Only that second case shows a button that returns
 * the file's URI as the result. The header's name and photo are read here, while
 * AttachedContactDetailsRecyclerAdapter parses the same URI again to list the other fields and
 * calls back here for messaging and calling.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.List;

/**
 * Overridable hooks (setToolbarTitle, getContentView, initViews, setLettersAndImage and others)
 * let a subclass change the title, layout and header while onCreate keeps the same call order.
 */
public class AttachedContactDetailsActivityBase extends ActivityBase implements AttachedContactDetailsRecyclerAdapter.AttachedContactDetailsCallBack {
    /**
     * Intent extras read by setAttachmentUri only when the intent carries no vCard URI extra.
     */
    public static final String INTENT_DISPLAY_NAME_KEY = "displayName";
    public static final String INTENT_CONTACT_KEY = "contact";
    /**
     * Result extra holding the vCard file URI as a string, returned with RESULT_OK when the fab is
     * pressed.
     */
    public static final String FILE_URI_KEY = "FILE_URI_KEY";

    private AttachedContactDetailsRecyclerAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private Uri attachmentUri;
    private List<VCardContact> contactInfo;
    /**
     * Set only when the vCard is built from a contact rather than received as an attachment;
     * initViews uses it to decide whether the fab is shown.
     */
    protected boolean isNeedToSendContact = false;
    protected Contact sharedContact;
    protected String displayName;
    /**
     * Decoded photo bytes, kept so the add-contact dialog can pass them along.
     */
    protected byte[] bitmapBytes;

    protected TextView initialsTextView, nameTextView;
    protected ImageView avatarImageView, avatarStateImageView;
    protected Button addToContactsButton;
    protected String title;
    protected FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: attachmentUri and isNeedToSendContact must be set before initViews builds
        // the fab and the adapter, and the views must exist before onCreateContactInfo writes the
        // name and avatar into them.
        setAttachmentUri();
        setContentView(getContentView());
        initViews();
        onCreateContactInfo(attachmentUri);
        initListeners();
        setupToolbar();
    }

    protected void setToolbarTitle() {
        title = getString(R.string.toolbar_title_attached_contact_details_activity_base);
    }

    protected void setAttachmentUri() {
        // A URI extra means an existing vCard attachment is being viewed; otherwise a contact is
        // being prepared for sharing.
        if (getIntent().getStringExtra("VCARD_ATTACHMENT_URI_KEY") != null) {
            attachmentUri = Uri.parse(getIntent().getStringExtra("VCARD_ATTACHMENT_URI_KEY"));
        } else {
            isNeedToSendContact = true;
            sharedContact = Contact.get(getIntent().getStringExtra(INTENT_CONTACT_KEY), false);
            displayName = getIntent().getStringExtra(INTENT_DISPLAY_NAME_KEY);
            // For the user's own entry, the name from the intent replaces the stored one before
            // the vCard is written, so the file carries that name.
            if (sharedContact.getContactType() == Contact.ContactType.YOU) {
                sharedContact.setName(displayName);
            }
            // Writing the contact to a file and taking its URI means both branches leave a vCard
            // URI that the rest of onCreate reads the same way.
            attachmentUri = Uri.fromFile(ContactUtils.createVcfFile(this, sharedContact));
        }
    }

    @Override
    public void handleActionBar() throws Exception {
        setToolbarTitle();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like Back, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessaging(String phone) {
        CommonUtils.startMessaging(this, phone);
    }

    @Override
    public void onCalling(String phone) {
        WebRtcHelper.startColling(this,phone);
    }

    @Override
    public void onSendingEmail() {

    }

    @Override
    public void onVideoCalling() {

    }

    protected void initViews() {
        addToContactsButton = (Button) findViewById(R.id.addToContactsButton_AttachedContactsDetails);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The fab is visible only on the share-a-contact path, where it hands attachmentUri back
        // to the caller and closes.
        fab.setVisibility(isNeedToSendContact ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(FILE_URI_KEY, attachmentUri.toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        nameTextView = (TextView) findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase);
        initialsTextView = (TextView) findViewById(R.id.senderInitialsTextViewAttachedContactDetailsActivityBase);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageViewAttachedContactDetailsActivityBase);
        avatarStateImageView = (ImageView) findViewById(R.id.avatar_state_icon);
        setRecyclerView();
    }

    protected void setRecyclerView() {

        // The adapter parses attachmentUri itself, which is why that field must be set before this
        // runs.
        recyclerAdapter = new AttachedContactDetailsRecyclerAdapter(this, attachmentUri, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAttachedContactDetailsActivityBase);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new LinearDividerItemDecoration(getBaseContext(), R.color.divider_color, 1));
        recyclerView.setAdapter(recyclerAdapter);
    }

    protected void onCreateContactInfo(Uri attachmentUri) {
        // Starts as an empty array so bitmapBytes is not null when there is no photo entry or the
        // vCard cannot be parsed.
        bitmapBytes = new byte[0];
        try {
            VCardAttachmentModel model = new VCardAttachmentModel(this, attachmentUri);
            contactInfo = model.getContactInfo();
            BitmapDrawable drawable = null;
            String name = null;
            for (int i = 0; i < contactInfo.size(); i++) {
                VCardContact vCardContact = contactInfo.get(i);
                if (vCardContact.getKey().equals(getString(R.string.vcard_name))) {
                    // When the shared contact's number matches the user's own and a display name
                    // was passed, that name wins over the vCard's. If there is no name entry at
                    // all, name stays null when it reaches setLettersAndImage.
                    if (sharedContact != null && displayName != null && CommonUtils.isEqualToMyNum(sharedContact.getNumber())) {
                        name = displayName;
                    } else {
                        name = vCardContact.getValue();
                    }
                    nameTextView.setText(name);
                } else if (vCardContact.isImage()) {
                    // Photo values are Base64 text. Each image entry overwrites the previous one,
                    // so the last image in the list is the one shown and kept.
                    bitmapBytes = Base64.decodeBase64(vCardContact.getValue().getBytes());
                    Bitmap bm = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    drawable = new BitmapDrawable(bm);
                }
            }
            // A null drawable here makes the header fall back to initials.
            setLettersAndImage(drawable, name);
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getBackgroundId() {
        return R.color.bacground_activity_color;
    }


    public int getContentView() {
        return R.layout.activity_attached_contact_details_base;
    }

    private void setupToolbar() {
        // Called after setContentView so the toolbar view can be found, then installed as the
        // support action bar.
        mToolbar = (Toolbar) findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    protected void setLettersAndImage(BitmapDrawable drawable, String name) {
        // Cleared first so an earlier image does not stay behind the initials or the fallback
        // circle.
        avatarImageView.setImageBitmap(null);
        // With no photo, the header shows two letters of the name over a circle resource chosen
        // from the name by CommonUtils.getCircleHashBased.
        if (drawable == null) {
            initialsTextView.setVisibility(View.VISIBLE);
            initialsTextView.setText(CommonUtils.getInstance(this).getTwoLettersName(name));
            int backgroundResource = CommonUtils.getCircleHashBased(name);
            avatarImageView.setImageResource(backgroundResource);
        } else {
            initialsTextView.setVisibility(View.GONE);
            CommonUtils utils = CommonUtils.getInstance(this);
            RoundedDrawable roundedDrawable = utils.createRoundedDrawable(drawable.getBitmap());
            // If rounding fails, the colored circle is shown instead, with the initials still
            // hidden.
            if (roundedDrawable != null) {
                avatarImageView.setImageDrawable(roundedDrawable);
            } else {
                int backgroundResource = CommonUtils.getCircleHashBased(name);
                avatarImageView.setImageResource(backgroundResource);
            }
        }
    }

    protected void initListeners() {
        addToContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks whether to create a new contact (positive button, passes true) or add to an
                // existing one (negative button, passes false). contactInfo here still holds the
                // name and photo entries, because the adapter filters its own separately parsed
                // list.
                AlertDialog.Builder exitDialog = new AlertDialog.Builder(AttachedContactDetailsActivityBase.this);
                exitDialog.setMessage(getString(R.string.create_or_add_contact_chat_list_item_base));
                exitDialog.setNegativeButton(getString(R.string.existing_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageUtils.addAsContactConfirmed(AttachedContactDetailsActivityBase.this, contactInfo, bitmapBytes, false);
                    }
                });
                exitDialog.setPositiveButton(getString(R.string.new_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageUtils.addAsContactConfirmed(AttachedContactDetailsActivityBase.this, contactInfo, bitmapBytes, true);
                    }
                });
                exitDialog.create().show();
            }
        });
    }
}
