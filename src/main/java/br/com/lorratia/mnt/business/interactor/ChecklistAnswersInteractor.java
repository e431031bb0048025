/*
 * Loads the questions of one checklist step from the default Realm and pairs each with its stored
 * answer. Later, it writes edited answers back as local Answer records. The constructor runs load
 * at once from the View's checklist holder and in-memory order, so the View must supply both when
 * construction happens. loadQuestionAndAnswers hands the cached list to the View. applyAnswers
 * expects answers at the same positions as that list, which is ordered by question code. The
 * exclusive flag comes from the holder's option.
 */
package br.com.lorratia.mnt.business.interactor;

import br.com.lorratia.mnt.business.model.holder.ChecklistHolder;
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder;
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO;
import br.com.lorratia.mnt.business.util.Util;
import br.com.lorratia.mnt.sync.model.Answer;
import br.com.lorratia.mnt.sync.model.Question;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ChecklistAnswersInteractor {

    /**
     * Built once by load; the position of each holder is the position applyAnswers and
     * View.isDisabled use for the same question.
     */
    private ArrayList<QuestionAnswerHolder> questionAndAnswers;
    private View view;
    private boolean exclusive = false;

    public ChecklistAnswersInteractor(View view) {
        this.view = view;
        this.load();
    }

    private void load() {
        questionAndAnswers = new ArrayList<>();

        ChecklistHolder checklistHolder = view.getChecklistHolder();
        ServiceOrderInMemoryVO memory = view.getMemory();
        // Only option 1 makes the checklist exclusive; any other value leaves it false.
        exclusive = checklistHolder.option == 1;

        Realm db = Realm.getDefaultInstance();

        // Sorting by code fixes the list order, which applyAnswers relies on when it matches
        // answers by index.
        RealmResults<Question> questions = db.where(Question.class).equalTo("checklist", checklistHolder.step.getCode()).sort("code").findAll();

        for (Question q : questions) {
            QuestionAnswerHolder holder = new QuestionAnswerHolder();
            holder.code = q.getCode();
            holder.description = q.getDescription();
            holder.answerType = q.getAnswerType();
            holder.fieldType = q.getFieldType();

            // Answers are sorted by isLocal ascending, so false comes first and a local answer,
            // when present, ends up last.
            RealmResults<Answer> answers = db.where(Answer.class)
                    .equalTo("order", memory.getCode())
                    .equalTo("plan", memory.getPlan())
                    .equalTo("task", checklistHolder.task.getCode())
                    .equalTo("checklist", checklistHolder.step.getCode())
                    .equalTo("code", q.getCode())
                    .sort("isLocal").findAll();

            if (!answers.isEmpty()) {
                // The last element is taken, so a local answer wins over a synced one for the same
                // question.
                Answer answer = answers.get(answers.size() - 1);
                holder.answerValue = answer.getValue();
                // An answer linked to a service order or service request marks the question as
                // locked.
                holder.locked = Util.isNotEmpty(answer.getServiceOrder()) || Util.isNotEmpty(answer.getServiceRequest());
            }

            questionAndAnswers.add(holder);
        }
        // Holders keep only copied string values, so they stay usable after the Realm is closed.
        db.close();
    }

    public void loadQuestionAndAnswers() {
        view.populate(questionAndAnswers);
    }

    /**
     * answers must be indexed like the loaded list and be no longer than it; positions the View
     * reports as disabled are skipped, and all writes share one transaction.
     */
    public void applyAnswers(List<String> answers) {
        Realm db = Realm.getDefaultInstance();

        db.beginTransaction();

        ServiceOrderInMemoryVO memory = view.getMemory();
        ChecklistHolder checklistHolder = view.getChecklistHolder();

        for (int i = 0; i < answers.size(); i++) {
            if (view.isDisabled(i)) continue;

            QuestionAnswerHolder holder = questionAndAnswers.get(i);
            String answer = answers.get(i);

            Answer answerModel = db.where(Answer.class)
                    .equalTo("order", memory.getCode())
                    .equalTo("plan", memory.getPlan())
                    .equalTo("task", checklistHolder.task.getCode())
                    .equalTo("checklist", checklistHolder.step.getCode())
                    .equalTo("code", holder.code)
                    .equalTo("isLocal", true).findFirst();

            // Only the local answer is removed before the new one is inserted; synced answers for
            // the same question are left in place.
            if (answerModel != null) {
                answerModel.deleteFromRealm();
            }

            Answer m = new Answer();
            m.setOrder(memory.getCode());
            m.setPlan(memory.getPlan());
            m.setTask(checklistHolder.task.getCode());
            m.setChecklist(checklistHolder.step.getCode());
            m.setCode(holder.code);
            m.setValue(answer);
            m.setIsLocal(true);

            db.copyToRealm(m);
        }

        db.commitTransaction();
        db.close();
    }

    public ArrayList<QuestionAnswerHolder> get() {
        return questionAndAnswers;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * Supplies the checklist and order context, tells which positions are disabled, and receives
     * the loaded list to display.
     */
    public interface View {

        ChecklistHolder getChecklistHolder();

        ServiceOrderInMemoryVO getMemory();

        boolean isDisabled(int position);

        void populate(List<QuestionAnswerHolder> questionAndAnswers);

    }
}
