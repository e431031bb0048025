/*
 * Base screen logic for up to two equipment counters. It shows a slot for each counter the
 * equipment has, pre-fills that slot's reading with the current moment, and later turns the form
 * back into counter holders. Reading fields open a date picker and then a time picker through one
 * shared listener. That listener writes the chosen moment back unless it lies in the future.
 * Rendering sets numCounters, and the getters and checkCounters read only that many leading slots,
 * so a render call must come before them.
 */
package br.com.lorratia.mnt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.model.holder.CounterHolder;
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder;
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder;
import br.com.lorratia.mnt.business.util.Transformer;
import br.com.lorratia.mnt.business.util.Util;
import br.com.lorratia.mnt.core.MntActivity;

import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class CountersActivity extends MntActivity {

    // VIEWS
    @BindViews({R.id.first_counter, R.id.second_counter})
    List<View> counterViews;
    @BindViews({R.id.first_counter_reading, R.id.second_counter_reading})
    List<EditText> counterReadings;
    @BindViews({R.id.first_counter_label, R.id.second_counter_label})
    List<TextView> counterLabels;
    @BindViews({R.id.first_counter_value, R.id.second_counter_value})
    List<EditText> counterValues;

    /**
     * Count of visible slots from the last render. getCounter returns a counter for every index
     * below the equipment's counter count, so visible slots always form a prefix and
     * 0..numCounters-1 covers exactly them.
     */
    protected int numCounters;

    /**
     * Fixed-size list from Arrays.asList: set works, but add or remove would throw.
     */
    List<Boolean> isVisible = Arrays.asList(false, false);

    private TimeDatePickersListener timeDateListener;
    /**
     * Shared by both pickers: the date picker starts it from the field text, onDateSet replaces
     * its day, and onTimeSet replaces its time.
     */
    private Calendar temporaryDate;
    /**
     * The reading field that the open pickers will write into.
     */
    private EditText targetDateField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeDateListener = new TimeDatePickersListener(this);
    }

    protected void renderCounters(EquipmentHolder equipment) {
        numCounters = 0;
        // Example: equipment with one counter shows slot 0, hides slot 1 and leaves numCounters at
        // 1; a null counter list hides both slots and leaves it at 0.
        for (int i = 0; i < counterViews.size(); i++) {
            renderCounter(i, equipment);
        }
    }

    private void renderCounter(int idx, EquipmentHolder equipment) {
        CounterHolder counter = getCounter(equipment, idx);
        if (counter != null) {
            // The reading starts at the current moment and the value field is cleared, so any
            // earlier input in this slot is lost on re-render.
            counterReadings.get(idx).setText(Transformer.INSTANCE.toBrazilianDate(new Date()));
            counterLabels.get(idx).setText(counter.getName());
            counterValues.get(idx).setText("");
            counterViews.get(idx).setVisibility(View.VISIBLE);
            isVisible.set(idx, true);
            numCounters += 1;
        } else {
            counterViews.get(idx).setVisibility(View.GONE);
            isVisible.set(idx, false);
        }
    }

    protected void renderOrderCounters(EquipmentHolder equipment) {
        numCounters = 0;
        for (int i = 0; i < counterViews.size(); i++) {
            renderOrderCounter(i, equipment);
        }
    }

    /**
     * Same as renderCounter.
     */
    private void renderOrderCounter(int idx, EquipmentHolder equipment) {
        CounterHolder counter = getCounter(equipment, idx);
        if (counter != null) {
            counterReadings.get(idx).setText(Transformer.INSTANCE.toBrazilianDate(new Date()));
            counterLabels.get(idx).setText(counter.getName());
            counterValues.get(idx).setText("");
            counterViews.get(idx).setVisibility(View.VISIBLE);
            isVisible.set(idx, true);
            numCounters += 1;
        } else {
            counterViews.get(idx).setVisibility(View.GONE);
            isVisible.set(idx, false);
        }
    }

    protected List<OrderCounterHolder> getCountersFromOrder() {
        List<OrderCounterHolder> result = new ArrayList<>();
        // Each visible slot becomes one holder. The reading text is parsed back from its display
        // format and converted by Transformer into the date and the time that OrderCounterHolder
        // takes.
        for (int i = 0; i < numCounters; i++) {
            result.add(new OrderCounterHolder(Util.parseSafeInt(counterValues.get(i).getText().toString()),
                    Transformer.INSTANCE.toProtheusDate(Transformer.INSTANCE.fromBrazilianDate(counterReadings.get(i).getText().toString())),
                    Transformer.INSTANCE.convertToSimpleTime(Transformer.INSTANCE.fromBrazilianDate(counterReadings.get(i).getText().toString())))
            );
        }
        return result;
    }

    protected List<CounterHolder> getCountersFromForm() {
        List<CounterHolder> result = new ArrayList<>();
        for (int i = 0; i < numCounters; i++) {
            // Same walk as getCountersFromOrder, but CounterHolder gets only the converted date
            // and the value.
            result.add(new CounterHolder(Transformer.INSTANCE.toProtheusDate(Transformer.INSTANCE.fromBrazilianDate(counterReadings.get(i).getText().toString())),
                    Util.parseSafeInt(counterValues.get(i).getText().toString())));
        }
        return result;
    }

    protected boolean checkCounters(EquipmentHolder equipment) {
        // counters.get(i) below assumes the equipment has at least numCounters counters, so pass
        // the same equipment used in the last render.
        List<CounterHolder> counters = equipment.getCounters();
        boolean result = true;

        for (int i = 0; i < numCounters; i++) {
            Integer counterValue = Util.parseSafeInt(counterValues.get(i).getText().toString());

            // An empty (zero) reading is accepted; otherwise it must not be lower than the stored value
            if (!result || counterValue != 0 && counters.get(i).getValue() > counterValue) {
                result = false;
            }
        }
        return result;
    }

    private CounterHolder getCounter(EquipmentHolder equipment, int index) {
        // Returns null when the equipment has no counter list or fewer than index + 1 counters,
        // which makes the caller hide that slot.
        if (equipment.getCounters() != null && index < equipment.getCounters().size()) {
            return equipment.getCounters().get(index);
        }
        return null;
    }

    @OnClick({R.id.first_counter_reading, R.id.second_counter_reading})
    public void onClickReading(EditText view) {
        // A click is treated as gaining focus, so clicking an already focused field still opens
        // the picker.
        this.onSelectFirstReading(view, true);
    }

    @OnFocusChange({R.id.first_counter_reading, R.id.second_counter_reading})
    public void onSelectFirstReading(EditText view, boolean hasFocus) {
        if (hasFocus) {
            // The keyboard is hidden so the field gets its text only from the pickers.
            hideKeyboard();
            openDatePicker(view);
        }
    }

    /**
     * Synchronized on the activity. It stores the field and the parsed starting moment that the
     * listener reads later.
     */
    private synchronized void openDatePicker(EditText view) {
        targetDateField = view;
        temporaryDate = Transformer.INSTANCE.convertToCalendar(Transformer.INSTANCE.fromBrazilianDate(targetDateField.getText().toString()));

        // Calendar.MONTH is zero-based and is passed unchanged; onDateSet receives the same base
        // and hands it straight back to Calendar.set.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(timeDateListener,
                temporaryDate.get(Calendar.YEAR), temporaryDate.get(Calendar.MONTH), temporaryDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(ContextCompat.getColor(this, R.color.date_picker_color));
        datePickerDialog.show(getSupportFragmentManager(), "DialogDatePicker");
    }

    private void openTimePicker() {
        // The 24-hour time picker starts at the hour, minute and second already held in
        // temporaryDate.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(timeDateListener,
                temporaryDate.get(Calendar.HOUR_OF_DAY), temporaryDate.get(Calendar.MINUTE), temporaryDate.get(Calendar.SECOND), true);
        timePickerDialog.setAccentColor(ContextCompat.getColor(this, R.color.date_picker_color));
        timePickerDialog.show(getSupportFragmentManager(), "DialogTimePicker");
    }

    /**
     * Handles both dialogs: onDateSet chains into the time picker, and only onTimeSet writes to
     * the field.
     */
    private class TimeDatePickersListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        private final CountersActivity activity;

        private TimeDatePickersListener(CountersActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            temporaryDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            temporaryDate.set(Calendar.MINUTE, minute);
            temporaryDate.set(Calendar.SECOND, second);
            // The chosen moment is compared with now in milliseconds; a later one shows the error
            // toast and leaves the field unchanged. Example: at 10:00, picking 10:05 today is
            // rejected.
            if (temporaryDate.getTime().getTime() > new Date().getTime()) {
                activity.showToast(getString(R.string.error_future_date));

            } else {
                activity.targetDateField.setText(Transformer.INSTANCE.toBrazilianDate(temporaryDate.getTime()));
            }
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
            // Only year, month and day change here; hour, minute and second stay as parsed from
            // the field until the time picker sets them.
            temporaryDate.set(year, month, dayOfMonth);
            openTimePicker();
        }
    }
}
