package com.allevio.task.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Task data, parcelable so it can be passed between Android components.
 */
public class TaskModel extends BaseModel implements Parcelable {

    private String note;
    private boolean archived;
    private boolean pinned;
    private boolean completed;
    private int taskId;

    private String title;
    private String description;
    private long dueAt;
    private long createdAt;
    private long completedAt;

    private int sequence;
    private int progress;
    private int repeatType;
    private int sortOrder;
    private int duration;
    private int interval;
    private int quadrant;
    private List<CheckListModel> checkList;

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setInterval(int interval) {this.interval = interval; }

    public void setRepeatType(int repeatType) { this.repeatType = repeatType; }

    public String getDescription() {
        return description;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public int getSequence() {
        return sequence;
    }

    public long getDueAt() {
        return dueAt;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isPinned() {
        return pinned;
    }

    public TaskModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order and types must match the Parcel constructor exactly, including the typed
        // list and boolean bytes, or later fields are read as the wrong values.
        dest.writeInt(this.taskId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeByte(this.completed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.progress);
        dest.writeInt(this.repeatType);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.duration);
        dest.writeInt(this.interval);
        dest.writeInt(this.quadrant);
        // writeTypedList accepts a null list, and createTypedArrayList then reads it back as null.
        dest.writeTypedList(this.checkList);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.archived ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);

        dest.writeLong(this.createdAt);
        dest.writeLong(this.dueAt);
        dest.writeLong(this.completedAt);
        dest.writeInt(this.sequence);
    }

    /**
     * Reads mirror writeToParcel in order; the long fields and sequence come last because they are
     * written last.
     */
    protected TaskModel(Parcel in) {
        this.taskId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.completed = in.readByte() != 0;
        this.progress = in.readInt();
        this.repeatType = in.readInt();
        this.sortOrder = in.readInt();
        this.duration = in.readInt();
        this.interval = in.readInt();
        this.quadrant = in.readInt();
        this.checkList = in.createTypedArrayList(CheckListModel.CREATOR);
        this.pinned = in.readByte() != 0;
        this.archived = in.readByte() != 0;
        this.note = in.readString();

        this.createdAt = in.readLong();
        this.dueAt = in.readLong();
        this.completedAt = in.readLong();
        this.sequence = in.readInt();
    }

    public static final Parcelable.Creator<TaskModel> CREATOR = new Parcelable.Creator<TaskModel>() {
        @Override
        public TaskModel createFromParcel(Parcel source) {
            return new TaskModel(source);
        }

        @Override
        public TaskModel[] newArray(int size) {
            return new TaskModel[size];
        }
    };

    public int getQuadrant() {
        return quadrant;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<CheckListModel> getCheckList() {
        return checkList;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setQuadrant(int quadrant) {
        this.quadrant = quadrant;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setCheckList(List<CheckListModel> checkList) {
        this.checkList = checkList;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Quadrant values 1 to 4 map to labels; any other value, including the default 0, gives an
     * empty string.
     */
    public String getQuadrantLabel() {
        switch (quadrant) {
            case 1:
                return "ImportantUrgent";
            case 2:
                return "ImportantNotUrgent";
            case 3:
                return "NotImportantUrgent";
            case 4:
                return "NotImportantNotUrgent";
            default:
                return "";
        }
    }

    public void setDueAt(long dueAt) {
        this.dueAt = dueAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }
}
