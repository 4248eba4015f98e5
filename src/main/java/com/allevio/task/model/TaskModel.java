/*
 * Holds one task for Parcel transport: its title, due date, alarm and completion flags, quadrant,
 * ordering sequence, timestamps and a nested list of checklist entries. writeToParcel writes every
 * field in one fixed order, and the protected Parcel constructor reads them back in exactly that
 * order through CREATOR. Any field added, removed or reordered must change both methods in the
 * same way, or every later value is read into the wrong field. getQuadrantLabel turns the numeric
 * quadrant into a text label.
 */
package com.allevio.task.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TaskModel extends BaseModel implements Parcelable {

    private String checkListTitle;
    private boolean completed;
    private boolean dueDateSet;
    private boolean alarmSet;
    private int taskId;

    private String title;
    /**
     * The due date is kept both as this string and as the separate year, month, day, hour and
     * minute ints. Nothing in this class ties the string to the ints; each setter changes only its
     * own field.
     */
    private String dueDate;
    private long updatedAt;
    private long createdAt;
    private long completedAt;

    private int sequence;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * Read by getQuadrantLabel as 1 to 4. A new instance starts at 0, which has no label.
     */
    private int quadrant;
    /**
     * May be null. It is parcelled element by element with CheckListModel.CREATOR, and a null list
     * comes back as null.
     */
    private List<CheckListModel> checkList;

    public void setAlarmSet(boolean alarmSet) {
        this.alarmSet = alarmSet;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setMinute(int minute) {this.minute = minute; }

    public void setMonth(int month) { this.month = month; }

    public String getDueDate() {
        return dueDate;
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

    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isAlarmSet() {
        return alarmSet;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isDueDateSet() {
        return dueDateSet;
    }

    public TaskModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format. It must match the read order in
        // TaskModel(Parcel) one for one, including the single-byte booleans and the position of
        // the typed checklist.
        dest.writeInt(this.taskId);
        dest.writeString(this.title);
        dest.writeString(this.dueDate);
        dest.writeByte(this.alarmSet ? (byte) 1 : (byte) 0);
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.quadrant);
        // Each CheckListModel is written with its own writeToParcel, so the checklist entries
        // carry their full state inside this parcel.
        dest.writeTypedList(this.checkList);
        dest.writeByte(this.dueDateSet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.completed ? (byte) 1 : (byte) 0);
        dest.writeString(this.checkListTitle);

        dest.writeLong(this.createdAt);
        dest.writeLong(this.updatedAt);
        dest.writeLong(this.completedAt);
        dest.writeInt(this.sequence);
    }

    /**
     * Reads the fields in the same order that writeToParcel wrote them. A read of the wrong type
     * or in the wrong place shifts every value after it.
     */
    protected TaskModel(Parcel in) {
        this.taskId = in.readInt();
        this.title = in.readString();
        this.dueDate = in.readString();
        this.alarmSet = in.readByte() != 0;
        this.year = in.readInt();
        this.month = in.readInt();
        this.day = in.readInt();
        this.hour = in.readInt();
        this.minute = in.readInt();
        this.quadrant = in.readInt();
        // Rebuilds the checklist as a new ArrayList through CheckListModel.CREATOR. It must use
        // the same typed-list format that writeTypedList wrote.
        this.checkList = in.createTypedArrayList(CheckListModel.CREATOR);
        this.dueDateSet = in.readByte() != 0;
        this.completed = in.readByte() != 0;
        this.checkListTitle = in.readString();

        this.createdAt = in.readLong();
        this.updatedAt = in.readLong();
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

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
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

    public void setYear(int year) {
        this.year = year;
    }

    public void setQuadrant(int quadrant) {
        this.quadrant = quadrant;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setDueDateSet(boolean dueDateSet) {
        this.dueDateSet = dueDateSet;
    }

    public void setCheckList(List<CheckListModel> checkList) {
        this.checkList = checkList;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getCheckListTitle() {
        return checkListTitle;
    }

    public void setCheckListTitle(String checkListTitle) {
        this.checkListTitle = checkListTitle;
    }

    /**
     * Maps quadrant 1 to 4 onto the four importance and urgency labels. For example, quadrant 2
     * gives "ImportantNotUrgent", and 0, 5 or any other value gives the empty string.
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

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }
}
