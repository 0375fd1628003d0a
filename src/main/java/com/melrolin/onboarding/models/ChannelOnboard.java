/*
 * Models a channel used in onboarding, with starred, selected and expanded flags and nested
 * channels in subChannels, and lets it travel between Android components as a Parcelable. Identity
 * rests on id alone, so equals and hashCode treat two instances with the same id as one channel
 * whatever their other fields hold. Parceling carries only id, title, shortTitle, slug and
 * isStarred, which writeToParcel and the Parcel constructor handle in the same fixed order.
 */
package com.melrolin.onboarding.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class ChannelOnboard implements Parcelable {

        public String id;
        public String title;
        public String shortTitle;
        public String slug;
        public int subscriptionsCount = 0;
        public boolean isStarred = false;
        public boolean isSelected;
        public boolean container;
        public boolean isExpanded;
        public boolean evergreen;
        public int iconRes;
        public ArrayList<ChannelOnboard> subChannels;

        public ChannelOnboard(String id) {
                this.id = id;
        }

        public ChannelOnboard(String id, String title, String shortTitle) {
                this.id = id;
                this.title = title;
                this.shortTitle = shortTitle;
        }

        public ChannelOnboard(String id, String title, String shortTitle, String slug, boolean isStarred, boolean evergreen) {
                this.id = id;
                this.title = title;
                this.shortTitle = shortTitle;
                this.slug = slug;
                this.isStarred = isStarred;
                this.evergreen = evergreen;
        }

        /**
         * Delegates to the six-argument constructor, then adds the icon resource.
         */
        public ChannelOnboard(String id, String title, String shortTitle, String slug, boolean isStarred, boolean evergreen, int iconRes) {
                this(id, title, shortTitle, slug, isStarred, evergreen);
                this.iconRes = iconRes;
        }

        @Override public boolean equals(final Object obj) {
            return obj instanceof ChannelOnboard && id.equals(((ChannelOnboard)obj).id);
        }
        
        @Override public int hashCode() {
            return id.hashCode();
        }

        /**
         * Returns a short title for the channel. This will use shortTitle if set, otherwise title.
         */
        public String shortTitle() {
                // TextUtils.isEmpty is true for both null and empty text, so either case falls
                // back to title, which may itself be null.
                if (!TextUtils.isEmpty(shortTitle)) {
                        return shortTitle;
                }
                return title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, final int flags) {
            out.writeString(id);
            out.writeString(title);
            out.writeString(shortTitle);
            out.writeString(slug);
            // The flag is stored as a single byte, 1 for true and 0 for false, and read back with
            // any non-zero byte meaning true.
            out.writeByte(isStarred ? (byte)1 : 0);
        }

        protected ChannelOnboard(Parcel in) {
            // Reads must follow the write order in writeToParcel exactly; fields that are not
            // written, such as subChannels and iconRes, keep their defaults after unparceling.
            this.id = in.readString();
            this.title = in.readString();
            this.shortTitle = in.readString();
            this.slug = in.readString();
            this.isStarred = in.readByte() != 0;
        }

        /**
         * Android uses this creator to rebuild single instances and arrays when unparceling.
         */
        public static final Creator<ChannelOnboard> CREATOR = new Creator<ChannelOnboard>() {
            @Override
            public ChannelOnboard createFromParcel(Parcel source) {
                return new ChannelOnboard(source);
            }
            
            @Override
            public ChannelOnboard[] newArray(int size) {
                return new ChannelOnboard[size];
            }
        };
}
