/*
 * Carries one checklist step of a task between Android components as a Parcelable. It holds the
 * step's option, its done flag, an optional worker and a guid. The copy constructor creates new
 * PairHolder objects, so changing the copy's pairs leaves the source untouched. The answers map is
 * neither copied nor written to the parcel, so it arrives null after either path.
 */
package br.com.lorratia.mnt.business.model.holder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class ChecklistHolder implements Parcelable {

    /**
     * task and step must be non-null in the source; a null worker stays null in the copy.
     */
    public ChecklistHolder(ChecklistHolder checklist) {
        this.task = new PairHolder(checklist.task.getCode(), checklist.task.getName());
        this.step = new PairHolder(checklist.step.getCode(), checklist.step.getName());
        this.isDone = checklist.isDone;
        this.option = checklist.option;
        if (checklist.worker != null)
            this.worker = new PairHolder(checklist.worker.getCode(), checklist.worker.getName());
        this.guid = checklist.guid;
    }

    public ChecklistHolder() {

    }

    public PairHolder task;
    public PairHolder step;
    public Map<String, Object> answers;
    public boolean isDone;
    /**
     * ChecklistAnswersInteractor treats the value 1 as an exclusive checklist.
     */
    public int option;
    public PairHolder worker;
    public String guid;

    /**
     * Fields must be read in exactly the order writeToParcel writes them; isDone travels as a byte
     * where any nonzero value means true.
     */
    protected ChecklistHolder(Parcel in) {
        task = (PairHolder) in.readValue(PairHolder.class.getClassLoader());
        step = (PairHolder) in.readValue(PairHolder.class.getClassLoader());
        isDone = in.readByte() != 0x00;
        option = in.readInt();
        worker = (PairHolder) in.readValue(PairHolder.class.getClassLoader());
        guid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(task);
        dest.writeValue(step);
        dest.writeByte((byte) (isDone ? 0x01 : 0x00));
        dest.writeInt(option);
        dest.writeValue(worker);
        dest.writeString(guid);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ChecklistHolder> CREATOR = new Parcelable.Creator<ChecklistHolder>() {
        @Override
        public ChecklistHolder createFromParcel(Parcel in) {
            return new ChecklistHolder(in);
        }

        @Override
        public ChecklistHolder[] newArray(int size) {
            return new ChecklistHolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
