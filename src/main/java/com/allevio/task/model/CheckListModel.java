/*
 * Holds one checklist entry (id, title, checked flag and three long timestamps) and lets it pass
 * through an Android Parcel. writeToParcel writes the six fields in a fixed order. The protected
 * Parcel constructor, reached through CREATOR, reads them back in that same order, so a new field
 * must go into both at the same position.
 */
package com.allevio.task.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckListModel extends BaseModel implements Parcelable {

    private int id;
    private String title;
    private boolean checked;
    private long createdAt;
    private long modifiedAt;
    private long completedAt;

    public void setId(int id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        // The boolean travels as a single byte, 1 for true and 0 for false; the reader takes any
        // nonzero byte as true.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.modifiedAt);
        dest.writeLong(this.completedAt);
    }

    public CheckListModel() {
    }

    protected CheckListModel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.checked = in.readByte() != 0;
        this.createdAt = in.readLong();
        this.modifiedAt = in.readLong();
        this.completedAt = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild instances, including the elements of TaskModel's parcelled
     * checklist. newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<CheckListModel> CREATOR = new Parcelable.Creator<CheckListModel>() {
        @Override
        public CheckListModel createFromParcel(Parcel source) {
            return new CheckListModel(source);
        }

        @Override
        public CheckListModel[] newArray(int size) {
            return new CheckListModel[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }
}
