/*
 * Carries one checklist question between Android components as a Parcelable: its code and
 * description, its answer and field types, the current answer value and a locked flag.
 * ChecklistAnswersInteractor fills it from stored questions and answers, and the View edits it.
 */
package br.com.lorratia.mnt.business.model.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionAnswerHolder implements Parcelable {

    public QuestionAnswerHolder() {

    }

    public String code;
    public String description;
    public String answerType;
    public String fieldType;
    /**
     * Stays null when no answer has been stored for the question.
     */
    public String answerValue;
    /**
     * Set when the stored answer is linked to a service order or a service request.
     */
    public boolean locked;

    /**
     * The read order must match writeToParcel field for field; locked is written as byte 1 or 0.
     */
    public QuestionAnswerHolder(Parcel in) {
        code = in.readString();
        description = in.readString();
        answerType = in.readString();
        fieldType = in.readString();
        answerValue = in.readString();
        locked = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(answerType);
        dest.writeString(fieldType);
        dest.writeString(answerValue);
        dest.writeByte((byte) (locked ? 0x01 : 0x00));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<QuestionAnswerHolder> CREATOR = new Parcelable.Creator<QuestionAnswerHolder>() {
        @Override
        public QuestionAnswerHolder createFromParcel(Parcel in) {
            return new QuestionAnswerHolder(in);
        }

        @Override
        public QuestionAnswerHolder[] newArray(int size) {
            return new QuestionAnswerHolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
