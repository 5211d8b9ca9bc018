/*
 * Lists a vCard's fields, apart from the name and the photo, as rows with action icons. The
 * constructor parses the given URI into its own list and drops those two kinds of entry. Each
 * bound row shows the value and type; phone and email rows may show a message icon, decided by
 * capability or app settings, and only phone rows show a call icon. Taps on icons are forwarded to
 * the callback, which the details activity implements.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.List;

public class AttachedContactDetailsRecyclerAdapter extends RecyclerView.Adapter<AttachedContactDetailsRecyclerAdapter.ViewHolder> {
    /**
     * Stays null if parsing throws, which getItemCount treats as an empty list.
     */
    private List<VCardContact> contactInfo;
    private Context context;
    private AttachedContactDetailsCallBack callBack;

    AttachedContactDetailsRecyclerAdapter(Context context, Uri attachmentUri, AttachedContactDetailsCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        try {
            VCardAttachmentModel model = new VCardAttachmentModel(context, attachmentUri);
            contactInfo = model.getContactInfo();
            for (int i = 0; i < contactInfo.size(); i++) {
                VCardContact vCardContact = contactInfo.get(i);
                // Name and photo are already shown in the activity's header, so their entries are
                // removed to keep them out of the rows.
                if (vCardContact.getKey().equals(context.getString(R.string.vcard_name)) || vCardContact.isImage()) {
                    contactInfo.remove(i);
                    // stay on the same index, the next entry has shifted into it
                    i--;
                }
            }
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attached_contact_details_activity, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final VCardContact vCardContact = contactInfo.get(position);
        // Email and video icons start hidden on every bind, and no later branch shows them.
        holder.sendEmailImageView.setVisibility(View.GONE);
        holder.videoCallImageView.setVisibility(View.GONE);
        // After the constructor's filtering, remaining entries normally pass this check; the guard
        // keeps name and photo values out of the row text.
        if (!vCardContact.getKey().equals(context.getString(R.string.vcard_name)) && !vCardContact.isImage()) {
            holder.contactNumberTextView.setText(vCardContact.getValue());
            holder.contactTypeTextView.setText(vCardContact.getType());
        }
        // The message icon appears when the number or address has IP capability, the user has an
        // enterprise number, or the app is the default SMS app. Any one of these is enough.
        if (vCardContact.getKey().equals(context.getString(R.string.vcard_phone))
                || vCardContact.getKey().equals(context.getString(R.string.vcard_email))) {
            //Check ip capability
            if ((ContactCapability.getContactCapabilityAndUpdateIfNeeded(context, vCardContact.getValue()) != null
                    && ContactCapability.getContactCapabilityAndUpdateIfNeeded(context, vCardContact.getValue()).hasIpCapability())
                    || (CommonUtils.hasEnterpriseNumber(context))
                    || CommonUtils.isAppDefaultSms(context)) {
                holder.messageImageView.setVisibility(View.VISIBLE);
            } else {
                holder.messageImageView.setVisibility(View.GONE);
            }
            // Calling is offered only for phone entries, never for email.
            if (vCardContact.getKey().equals(context.getString(R.string.vcard_phone))) {
                holder.callImageView.setVisibility(View.VISIBLE);
            } else {
                holder.callImageView.setVisibility(View.GONE);
            }
        } else {
            // Other field kinds, such as an address, show text with no action icons.
            holder.messageImageView.setVisibility(View.GONE);
            holder.callImageView.setVisibility(View.GONE);
            holder.videoCallImageView.setVisibility(View.GONE);
            holder.sendEmailImageView.setVisibility(View.GONE);
        }
        // Listeners are reset on every bind because holders are recycled. Each one captures this
        // row's entry, so a tap acts on the value currently shown.
        holder.messageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onMessaging(vCardContact.getValue());
            }
        });
        holder.callImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onCalling(vCardContact.getValue());
            }
        });
        holder.videoCallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onVideoCalling();
            }
        });
        holder.sendEmailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onSendingEmail();
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactInfo == null ? 0 : contactInfo.size();
    }

    private void onShowMessageButton() {

    }

    /**
     * Holds the two text fields and four action icons of one inflated row layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactNumberTextView, contactTypeTextView;
        ImageView messageImageView, callImageView, videoCallImageView, sendEmailImageView;

        public ViewHolder(View view) {
            super(view);
            contactNumberTextView = view.findViewById(R.id.contact_number_text_view_item_attached_contact_details_activity);
            contactTypeTextView = view.findViewById(R.id.contact_type_text_view_item_attached_contact_details_activity);
            messageImageView = view.findViewById(R.id.message_image_view_item_attached_contact_details_activity);
            callImageView = view.findViewById(R.id.call_image_view_item_attached_contact_details_activity);
            videoCallImageView = view.findViewById(R.id.video_call_image_view_item_attached_contact_details_activity);
            sendEmailImageView = view.findViewById(R.id.send_email_image_view_item_attached_contact_details_activity);
        }
    }

    /**
     * Implemented by the activity, which routes messaging to CommonUtils.startMessaging and
     * calling to WebRtcHelper.
     */
    public interface AttachedContactDetailsCallBack {

        void onMessaging(String number);

        void onCalling(String phone);

        void onSendingEmail();

        void onVideoCalling();
    }
}
