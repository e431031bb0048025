/*
 * Shows the questions of one checklist step as editable answer views, lets the user save them, and
 * returns the updated checklist to the caller. onCreate reads the memory and checklist extras,
 * then asks ChecklistAnswersInteractor to load the questions, which arrive through populate. On
 * save, the answers are read from the views in order and their filled count is checked. They are
 * then passed to the interactor and sent back with RESULT_OK under the result and checklist keys.
 * getMemory, getChecklistHolder and isDisabled expose this state through the
 * ChecklistAnswersInteractor.View interface the activity implements.
 */
package br.com.lorratia.mnt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.interactor.ChecklistAnswersInteractor;
import br.com.lorratia.mnt.business.model.holder.ChecklistHolder;
import br.com.lorratia.mnt.business.model.holder.PairHolder;
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder;
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO;
import br.com.lorratia.mnt.core.MntActivity;
import br.com.lorratia.mnt.services.business.SessionService;
import br.com.lorratia.mnt.sync.model.CurrentBranch;
import br.com.lorratia.mnt.ui.view.QuestionAnswerViewHolder;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialMenuInflater;

public class ChecklistAnswersActivity extends MntActivity implements ChecklistAnswersInteractor.View {

    @BindView(R.id.answers_layout) LinearLayout answersLayout;
    @BindView(R.id.dummy) View dummy;
    private ServiceOrderInMemoryVO memory;
    private ChecklistHolder checklistHolder;
    /**
     * One entry per question that produced a view, in load order. Indices used by isDisabled and
     * getAnswers refer to this list, not to the holder list, because holders with no view are
     * skipped.
     */
    private List<QuestionAnswerViewHolder> questionAnswerViews;
    private ChecklistAnswersInteractor interactor;
    /**
     * Trimmed answers as they stood right after loading.
     */
    private List<String> loadedAnswers;

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_checklist_answers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ButterKnife.bind(this);
        // Extras set by the caller under the keys memory and checklist. checklistHolder is used
        // below without a null check, so the checklist extra must be present.
        memory = intent.<ServiceOrderInMemoryVO>getParcelableExtra("memory");
        // noinspection ConstantConditions
        checklistHolder = intent.<ChecklistHolder>getParcelableExtra("checklist");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(checklistHolder.step.getCode());
            actionBar.setSubtitle(checklistHolder.step.getName());
        }

        // Gives focus to the dummy view so no answer field is focused when the screen opens.
        dummy.requestFocus();
        interactor = new ChecklistAnswersInteractor(this);
        interactor.loadQuestionAndAnswers();
        // getAnswers iterates questionAnswerViews, which only populate creates, so this line
        // depends on loadQuestionAndAnswers having already called populate.
        loadedAnswers = getAnswers();
    }

    @Override
    public void populate(List<QuestionAnswerHolder> questionAnswers) {
        questionAnswerViews = new ArrayList<>();
        for (QuestionAnswerHolder questionAnswerHolder : questionAnswers) {
            QuestionAnswerViewHolder questionAnswerView = QuestionAnswerViewHolder.Companion.of(this,
                    questionAnswerHolder);
            if (questionAnswerView != null) {
                questionAnswerViews.add(questionAnswerView);
                answersLayout.addView(questionAnswerView.getView());
                // A stored value is restored only when present, and locking is applied only then:
                // a locked question with no value stays editable.
                if (questionAnswerHolder.answerValue != null) {
                    questionAnswerView.setValue(questionAnswerHolder.answerValue);
                    if (questionAnswerHolder.locked) {
                        questionAnswerView.disable();
                    }
                }
                questionAnswerView.applyBottomMargin(24);
            }
        }
    }

    @Override
    public ServiceOrderInMemoryVO getMemory() {
        return memory;
    }

    @Override
    public ChecklistHolder getChecklistHolder() {
        return checklistHolder;
    }

    @Override
    protected boolean hideActionBar() {
        return false;
    }

    private List<String> getAnswers() {
        List<String> answers = new ArrayList<>();

        for (QuestionAnswerViewHolder questionAnswerView : questionAnswerViews) {
            answers.add(questionAnswerView.getValue().trim());
        }
        return answers;
    }

    @Override
    public boolean isDisabled(int index) {
        return questionAnswerViews.get(index).isDisabled();
    }

    private void saveAndExit() {
        int filledIn = 0;
        // Example: view values "", " yes " and " " trim to "", "yes" and "", so filledIn is 1,
        // which passes both the at-least-one check and the exclusive check.
        List<String> answers = getAnswers();
        for (String answer : answers) {
            if (!answer.equals("")) {
                filledIn += 1;
            }
        }
        if (filledIn == 0) {
            Toast.makeText(this, "É preciso informar pelo menos uma resposta",
                    Toast.LENGTH_LONG).show();
        } else if (interactor.isExclusive() && filledIn > 1) {
            Toast.makeText(this, "Opção exclusiva: É preciso informar exatamente uma resposta",
                    Toast.LENGTH_LONG).show();
        } else {
            interactor.applyAnswers(answers);
            // The checklist is marked done. When both the code and the name of the session's
            // worker are set, it is also stamped with that worker, with the name upper-cased.
            checklistHolder.isDone = true;
            CurrentBranch currentBranch = SessionService.INSTANCE.currentBranch();
            if (currentBranch.getWorkerName() != null && currentBranch.getWorkerCode() != null) {
                checklistHolder.worker = new PairHolder(currentBranch.getWorkerCode(),
                        currentBranch.getWorkerName().toUpperCase());
            }
            Intent resultData = new Intent();
            // The caller receives the interactor's list under result and the updated checklist
            // under checklist.
            resultData.putParcelableArrayListExtra("result", interactor.get());
            resultData.putExtra("checklist", checklistHolder);
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MaterialMenuInflater.with(this)
                .setDefaultColor(Color.WHITE)
                .inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by home sets no result, so the caller gets Android's default
                // RESULT_CANCELED with no data.
                finish();
                break;
            case R.id.menu_save:
                saveAndExit();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
}
