/*
 * Carries a title, description and poster Uri for a media item; values are set through plain
 * setters, and the object travels between components as a Parcelable. equals and hashCode cover
 * all three fields, and the Parcel writer and reading constructor handle them in the same order.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class VdoMediaMetadata implements Parcelable {

    /**
     * Title and description start as empty strings and poster as null, but the setters accept
     * null, and a Parcel read can bring null back.
     */
    private String title = "";
    private String description = "";
    private Uri poster = null;

    public VdoMediaMetadata() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;

        }
        VdoMediaMetadata that = (VdoMediaMetadata) o;
        return Objects.equals(title, that.title) && Objects.equals(description, that.description) && Objects.equals(poster, that.poster);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, poster);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        // Uri is itself Parcelable, so it is written with its class information and read back
        // using Uri's class loader; a null poster round-trips as null.
        dest.writeParcelable(this.poster, flags);
    }

    protected VdoMediaMetadata(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.poster = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<VdoMediaMetadata> CREATOR = new Creator<VdoMediaMetadata>() {
        @Override
        public VdoMediaMetadata createFromParcel(Parcel source) {
            return new VdoMediaMetadata(source);
        }

        @Override
        public VdoMediaMetadata[] newArray(int size) {
            return new VdoMediaMetadata[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public Uri getPoster() {
        return poster;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPoster(Uri poster) {
        this.poster = poster;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
