/*
 * Declares what the app reads from a conversation participant: number, ids, name, type, avatar
 * with a fallback drawable, admin flag and whether it can be removed.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.graphics.drawable.Drawable;

/**
 * The participant interface
 */
public interface IParticipant {

    public boolean existsInDatabase();

    public String getParticipantNumber();

    public long getParticipantId();

    public long getParticipantPersonId();

    public String getParticipantName();

    public String getParticipantType();

    public Drawable getAvatar(Drawable defaultDrawable);

    public boolean isAdmin();
    
    public boolean canRemoved();
}
