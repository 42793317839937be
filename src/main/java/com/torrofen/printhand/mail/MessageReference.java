/*
 * Identifies a mail message by account UUID, folder name and UID, with an optional flag, and
 * carries it across Android parcels. Equality and hashing use only the three identifying strings,
 * so two references that differ only in flag are equal and hash alike. The flag is carried only by
 * parceling and toString.
 */
package com.torrofen.printhand.mail;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageReference implements Parcelable {
    public String accountUuid;
    public String folderName;
    public String uid;
    /**
     * Null means no flag, and it is parceled as a null string.
     */
    public Flag flag = null;

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof MessageReference) {
            MessageReference other = (MessageReference) o;
            // Each field matches if both sides hold the same reference, which covers both being
            // null, or if they are equal by value; flag is never compared.
            result = (accountUuid == other.accountUuid ||
            		(accountUuid != null && accountUuid.equals(other.accountUuid)))
                     &&
                     (folderName == other.folderName ||
                      (folderName != null && folderName.equals(other.folderName)))
                     &&
                     (uid == other.uid ||
                      (uid != null && uid.equals(other.uid)));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so a reference with all three fields null hashes to 31, then
        // 961, then 29791.
        int result = 31 + ((accountUuid == null) ? 0 : accountUuid.hashCode());
        result = 31 * result + ((folderName == null) ? 0 : folderName.hashCode());
        result = 31 * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MessageReference{" +
               "accountUuid='" + accountUuid + '\'' +
               ", folderName='" + folderName + '\'' +
               ", uid='" + uid + '\'' +
               ", flag=" + flag +'}';
    }

    /**
     * Parcelable
     */
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<com.torrofen.printhand.mail.MessageReference> CREATOR
    = new Parcelable.Creator<com.torrofen.printhand.mail.MessageReference>() {
        public com.torrofen.printhand.mail.MessageReference createFromParcel(Parcel in) {
            com.torrofen.printhand.mail.MessageReference reference = new com.torrofen.printhand.mail.MessageReference();
            // Fields are read in the order writeToParcel writes them (uid, account, folder, flag);
            // changing one order without the other swaps the values.
            reference.uid = in.readString();
            reference.accountUuid = in.readString();
            reference.folderName = in.readString();
            String flag = in.readString();
            // A null string restores no flag; otherwise the stored name is turned back into the
            // constant with valueOf.
            if (flag != null) reference.flag = Flag.valueOf(flag);
            return reference;
        }

        public com.torrofen.printhand.mail.MessageReference[] newArray(int size) {
            return new com.torrofen.printhand.mail.MessageReference[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(accountUuid);
        out.writeString(folderName);
        out.writeString(flag == null ? null : flag.name());
    }
}
