/*
 * Holds one scheduled notification: its identity (id and reason), display texts, icon, sound,
 * badge count and fire time, plus the shown, opened and dismissed flags that the helper and
 * receiver update. It travels inside broadcast intents as a Parcelable, so writeToParcel and the
 * Parcel constructor must keep the same field order. Instances sort by fire time then id for
 * stacked display, and are equal when id and reason match.
 */
package com.ea.gp.minions.notifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

public class StackableNotification implements Comparable<StackableNotification>, Parcelable {

    /**
     * Name of the intent extra that holds the notification.
     */
    public static final String KEY = StackableNotification.class.getSimpleName();

    /**
     * compareTo places this id ahead of others when fire times tie.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Public and set directly by the receiver, read by the helper; they are parcelled first, so
     * they survive the trip through an intent.
     */
    public boolean isShown;
    public boolean isOpened;
    public boolean isDismissed;

    /**
     * Defaults of -1 and null remain until set; the constructor sets only id and fire time, and
     * the setters return this for chaining.
     */
    private int mId = -1;
    private long mFireTime = -1;
    private String mReason = null;
    private int mIconId = -1;
    private Uri mSound = null;
    private String mTitle = null;
    private String mMessage = null;
    private String mStackedTitle = null;
    private String mStackedMessage = null;
    private int mBadgeNumber = -1;

    public StackableNotification(int id, long fireTime) {
        isShown = false;
        isOpened = false;
        isDismissed = false;

        mId = id;
        mFireTime = fireTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: three flag bytes, then id, fire
     * time, reason, icon, sound, texts and badge. Changing one side without the other shifts every
     * later field.
     */
    public StackableNotification(@NonNull Parcel in) {
        // Initialize the booleans
        isShown = in.readByte() == 1;
        isOpened = in.readByte() == 1;
        isDismissed = in.readByte() == 1;

        // Initialize the members
        mId = in.readInt();
        mFireTime = in.readLong();
        mReason = in.readString();
        mIconId = in.readInt();
        // Uri's class loader is passed so the parcelled Uri can be recreated.
        mSound = in.readParcelable(Uri.class.getClassLoader());
        mTitle = in.readString();
        mMessage = in.readString();
        mStackedTitle = in.readString();
        mStackedMessage = in.readString();
        mBadgeNumber = in.readInt();
    }

    @Override
    public int compareTo(StackableNotification other) {
        if (this == other) {
            return 0;
        }

        // A null other sorts after this one.
        if (other == null) {
            return -1;
        }

        // Order by fire time
        int fireTimeOrder = mFireTime < other.mFireTime ? -1 : mFireTime == other.mFireTime ? 0 : 1;
        if (fireTimeOrder != 0) {
            return fireTimeOrder;
        }

        // Second priority should be zero default ID
        int zeroDefIdOrder = mId == DEFAULT_ID ? other.mId == DEFAULT_ID ? 0 : -1 : other.mId == DEFAULT_ID ? 1 : 0;
        // With equal fire times an id of 0 sorts first, then ids ascend; e.g. ids 0 and -1 give 0
        // first, ids 3 and 5 give 3 first.
        if (zeroDefIdOrder != 0) {
            return zeroDefIdOrder;
        }

        // Order by ID
        return mId < other.mId ? -1 : mId == other.mId ? 0 : 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equal when id and reason match exactly (case-sensitive); texts, times and flags do not
     * count, and hashCode uses the same two fields so the two stay consistent.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof StackableNotification)) {
            return false;
        }

        StackableNotification other = (StackableNotification) object;

        // Compare the IDs
        if (mId != other.mId) {
            return false;
        }

        // IDs are the same, then compare reason
        return TextUtils.equals(mReason, other.mReason);
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public long getFireTime() {
        return mFireTime;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    public Uri getSound() {
        return mSound;
    }

    public String getStackedMessage() {
        return mStackedMessage;
    }

    public String getStackedTitle() {
        return mStackedTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + mId;
        // A null reason contributes 0 to the hash.
        result = 31 * result + (mReason == null ? 0 : mReason.hashCode());
        return result;
    }

    public StackableNotification setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        return this;
    }

    public StackableNotification setIconId(int iconId) {
        mIconId = iconId;
        return this;
    }

    public StackableNotification setMessage(String message) {
        mMessage = message;
        return this;
    }

    public StackableNotification setReason(String reason) {
        mReason = reason;
        return this;
    }

    public StackableNotification setSound(Uri sound) {
        mSound = sound;
        return this;
    }

    public StackableNotification setStackedMessage(String message) {
        mStackedMessage = message;
        return this;
    }

    public StackableNotification setStackedTitle(String title) {
        mStackedTitle = title;
        return this;
    }

    public StackableNotification setTitle(String title) {
        mTitle = title;
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "ID = %d, fireTime = %d, reason = %s, title = %s, message = %s, badge = %d, isShown = %b",
                mId, mFireTime, mReason, mTitle, mMessage, mBadgeNumber, isShown);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Save the booleans first
        dest.writeByte((byte) (isShown ? 1 : 0));
        dest.writeByte((byte) (isOpened ? 1 : 0));
        dest.writeByte((byte) (isDismissed ? 1 : 0));

        dest.writeInt(mId);
        dest.writeLong(mFireTime);
        dest.writeString(mReason);
        dest.writeInt(mIconId);
        // writeParcelable also records the class, so readParcelable can restore the Uri or null.
        dest.writeParcelable(mSound, flags);
        dest.writeString(mTitle);
        dest.writeString(mMessage);
        dest.writeString(mStackedTitle);
        dest.writeString(mStackedMessage);
        dest.writeInt(mBadgeNumber);
    }

    /**
     * Parcelable requires this static CREATOR; Android uses it to rebuild instances from intent
     * extras.
     */
    public static final Parcelable.Creator<StackableNotification> CREATOR = new Creator<StackableNotification>() {
        @Override
        public StackableNotification createFromParcel(Parcel in) {
            return new StackableNotification(in);
        }

        @Override
        public StackableNotification[] newArray(int size) {
            return new StackableNotification[size];
        }
    };

}
