/*
 * Static helpers shared across the app: text normalization, sync preference bookkeeping, date
 * arithmetic, device details, enabling and disabling views, and a full local wipe. The largest
 * part computes progress from Input records in the default Realm. getInputProgressList turns each
 * matching Input into hours and a percent. orderSituation and workerSituation combine those into
 * done and expected percentages and a green, yellow or red color. Each method that uses Realm
 * opens and closes its own default instance.
 */
package br.com.lorratia.mnt.business.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.util.seq.Seq;
import br.com.lorratia.mnt.business.util.submodel.InputProgress;
import br.com.lorratia.mnt.business.util.submodel.OrderSituation;
import br.com.lorratia.mnt.business.util.submodel.WorkerSituation;
import br.com.lorratia.mnt.lib.monad.IMaybe;
import br.com.lorratia.mnt.lib.monad.Maybe;
import br.com.lorratia.mnt.services.android.AppPreferences;
import br.com.lorratia.mnt.services.android.NotificationService;
import br.com.lorratia.mnt.sync.model.Input;
import br.com.lorratia.mnt.sync.model.ServiceOrder;

import com.levibostian.wendy.service.Wendy;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.sentry.Sentry;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import timber.log.Timber;

@SuppressWarnings("unused")
public class Util {

    /**
     * Decomposes to NFD and then deletes the combining marks, so accented letters lose their
     * accents, for example "ação" becomes "acao"; a null input makes Normalizer throw.
     */
    public static String semAcento(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Null values are skipped, so an existing entry is never overwritten with null.
     */
    public static <K, V> void putIfExists(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Any failure is logged and reported to Sentry instead of being thrown to the caller.
     */
    public static void clearLastSync() {
        try {
            AppPreferences.shared().setLastSync("");
        } catch (Exception e) {
            Timber.e(e, "Error trying to clear last sync");
            Sentry.captureException(e);
        }
    }

    /**
     * Stores the current day as an eight-digit year, month and day string; a NullPointerException
     * is only logged as a warning.
     */
    public static void updateLastSync() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            String date = simpleDateFormat.format(calendar.getTime());
            AppPreferences.shared().setLastSync(date);
        } catch (NullPointerException e) {
            Timber.w("The context was already collected.");
        }
    }

    public static void clearPlayingOrderCode() {
        AppPreferences.shared().setPlayingOrderCode("");
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Gives the absolute difference in whole minutes, truncated, so argument order does not
     * matter; for example, 150000 ms gives 2.
     */
    public static long minutesBetween(Date dateStart, Date dateStop) {
        long diff1 = dateStart.getTime() - dateStop.getTime();
        long diffMinutes = Math.abs(diff1 / (60000));
        return diffMinutes;
    }

    /**
     * Signed, so the result is negative when stop is before start, and rounded to two decimals;
     * for example, 100 minutes gives 1.6667 hours, which becomes 166.67, rounds to 167 and returns
     * 1.67.
     */
    public static double hoursBetween(Date dateStart, Date dateStop) {
        double diff1 = dateStop.getTime() - dateStart.getTime();
        double diffHours = Math.round(diff1 / 60000 / 60 * 100);
        return diffHours / 100;
    }

    /**
     * Two decimals, a percent sign and a trailing space, for example 12.345 gives "12.35% "; the
     * decimal separator follows the default locale.
     */
    public static String percent(double p) {
        return String.format("%.2f%% ", p);
    }

    public static <T> String str(T str) {
        return String.format("%s", str);
    }

    public static String combine(String str1, String str2) {
        return String.format("%s - %s", str1, str2);
    }

    /**
     * expected is done hours over to-do hours, as a percent, and is 0 when there are no to-do
     * hours. done is the hours-weighted average of each done input's percent. For example, done
     * inputs of 2h at 50 and 2h at 100 give 300/4 = 75, and 8 to-do hours give an expected value
     * of 50.
     */
    public static OrderSituation orderSituation(String plan, String order) {
        List<InputProgress> todo = getInputProgressList(plan, order, null, "todo");
        List<InputProgress> done = getInputProgressList(plan, order, null, "done");

        OrderSituation orderSituation = new OrderSituation();

        double todoHours = 0;
        double doneHours = 0;
        for (InputProgress t : todo) todoHours += t.getHours();
        for (InputProgress t : done) doneHours += t.getHours();

        double _percentExpected = todoHours > 0 ? doneHours * 100 / todoHours : 0;

        double totalHours = doneHours * 100;
        double totalUserWorkWithPercent = 0;
        for (InputProgress t : done)
            totalUserWorkWithPercent += (t.getHours() * t.getPercent());

        // With no done inputs, this is 0/0, which produces NaN; the checks below reset it to 0.
        double _percentDone = totalUserWorkWithPercent * 100 / totalHours;

        orderSituation.done = _percentDone;
        orderSituation.expected = _percentExpected;

        if (Double.isNaN(orderSituation.done)) {
            orderSituation.done = 0;
        }

        if (Double.isNaN(orderSituation.expected)) {
            orderSituation.expected = 0;
        }

        // Green when done reaches expected, yellow when done is at most 10 points below it, red
        // otherwise; for example, 75 done against 50 expected is green.
        if (orderSituation.done >= orderSituation.expected) {
            orderSituation.color = Color.parseColor("#27AE60");
            orderSituation.textColor = Color.parseColor("#FFFFFF");
        } else if (orderSituation.expected - orderSituation.done <= 10) {
            orderSituation.color = Color.parseColor("#F1C40F");
            orderSituation.textColor = Color.parseColor("#333333");
        } else {
            orderSituation.color = Color.parseColor("#E74C3C");
            orderSituation.textColor = Color.parseColor("#FFFFFF");
        }

        return orderSituation;
    }

    /**
     * Uses the same arithmetic as orderSituation, restricted to one worker's inputs. It also
     * reports the raw hours, whether the worker is late, and how much is still needed.
     */
    public static WorkerSituation workerSituation(String plan, String order, String workerCode) {
        List<InputProgress> todo = getInputProgressList(plan, order, workerCode, "todo");
        List<InputProgress> done = getInputProgressList(plan, order, workerCode, "done");

        WorkerSituation workerSituation = new WorkerSituation();

        double todoHours = 0;
        double doneHours = 0;

        for (InputProgress t : todo) todoHours += t.getHours();
        for (InputProgress t : done) doneHours += t.getHours();

        double _percentExpected = todoHours > 0 ? doneHours * 100 / todoHours : 0;

        double totalHours = doneHours * 100;
        double totalUserWorkWithPercent = 0;
        for (InputProgress t : done)
            totalUserWorkWithPercent += (t.getHours() * t.getPercent());

        double _percentDone = totalUserWorkWithPercent * 100 / totalHours;

        workerSituation.percentDone = _percentDone;
        workerSituation.percentExpected = _percentExpected;

        if (Double.isNaN(workerSituation.percentDone)) {
            workerSituation.percentDone = 0;
        }

        if (Double.isNaN(workerSituation.percentExpected)) {
            workerSituation.percentExpected = 0;
        }

        workerSituation.hoursDone = doneHours;
        workerSituation.hoursToDo = todoHours;
        // This compares the weighted percent sum with done hours times 100, so late means the
        // weighted average percent is below 100; for example, 300 < 400 is late.
        workerSituation.late = totalUserWorkWithPercent < totalHours;

        if (workerSituation.late) {
            // With 75 done and 50 expected, percentNeeded is 25, and with 8 to-do hours,
            // hoursNeeded is 8 * 25 / 100 = 2.
            workerSituation.percentNeeded = Math.abs(workerSituation.percentDone - _percentExpected);
            workerSituation.hoursNeeded = todoHours * workerSituation.percentNeeded / 100;
        }

        if (workerSituation.percentDone >= workerSituation.percentExpected) {
            workerSituation.color = Color.parseColor("#27AE60");
            workerSituation.textColor = Color.parseColor("#FFFFFF");
        } else if (workerSituation.percentExpected - workerSituation.percentDone <= 10) {
            workerSituation.color = Color.parseColor("#F1C40F");
            workerSituation.textColor = Color.parseColor("#333333");
        } else {
            workerSituation.color = Color.parseColor("#E74C3C");
            workerSituation.textColor = Color.parseColor("#FFFFFF");
        }

        return workerSituation;
    }

    /**
     * type "done" selects inputs with isDone true, and any other string selects isDone false; a
     * null workerCode leaves the code filter off.
     */
    public static List<InputProgress> getInputProgressList(String plan, String order, String workerCode, String type) {
        List<InputProgress> progressList = new ArrayList<>();

        Realm db = Realm.getDefaultInstance();
        RealmQuery<Input> query = db.where(Input.class).equalTo("order", order).equalTo("plan", plan).equalTo("isDone", type.equals("done"));
        Maybe.maybe(workerCode).bind(s -> query.equalTo("code", workerCode));
        // Copying out of Realm keeps the inputs usable after the instance is closed below.
        List<Input> inputs = db.copyFromRealm(query.findAll());
        new Seq<>(inputs).each(input -> {
            Date startDate = Transformer.INSTANCE.fromProtheusDate(input.getStartDate(), false);
            // absolute duration in hours
            double hours = Math.abs(Transformer.INSTANCE.fromProtheusDate(input.getEndDate(), false).getTime() - startDate.getTime()) / 3.6E06F;
            progressList.add(new InputProgress(
                    hours,
                    (int) Maybe.maybe(input.getPercent()).bind(Float::intValue).fromMaybe(0)));
        });
        db.close();

        return progressList;
    }

    /**
     * month is used directly as the array index, so a value outside the array's bounds throws.
     */
    public static String getMonthName(Context context, int month) {
        String[] monthList = context.getResources().getStringArray(R.array.month_list);
        return monthList[month];
    }

    /**
     * Deletes all data from the default Realm instance
     */
    public static void clearRealm() {
        try {
            Realm realm = Realm.getDefaultInstance();
            // A transaction left open on this thread is cancelled first, so executeTransaction can
            // start its own.
            if (!realm.isClosed() && realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            realm.executeTransaction(realm1 -> realm1.deleteAll());
            realm.close();

        } catch (Throwable e) {
            Timber.e(e, "Error trying to delete realm");
        }
    }

    /**
     * Returns Device Unique Identifier
     *
     * @return string
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the OS version
     *
     * @return string
     */
    public static String getDeviceVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static void disable(View view) {
        view.setEnabled(false);
        view.setAlpha(0.5f);
    }

    public static void enable(View view) {
        view.setEnabled(true);
        view.setAlpha(1f);
    }

    /**
     * Returns the device manufacturer and model
     *
     * @return string
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the manufacturer: "maker" with model "maker m1" gives "Maker M1",
        // while model "m1" gives "Maker m1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Runs in order: wipe Realm, clear the playing order code, clear the last sync, clear the
     * Wendy queue, then clear notifications.
     */
    public static void clearDatabase() {
        clearRealm();
        clearPlayingOrderCode();
        clearLastSync();
        Wendy.getShared().clear();
        NotificationService.shared().clearAll();
    }

    /**
     * Uppercases the first letter after the start or after whitespace, and non-letters keep the
     * flag set, so "(abc def" gives "(Abc Def"; null or empty is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Returns 0 for null, empty or non-numeric input, since parseInt reports all of these as
     * NumberFormatException.
     */
    public static Integer parseSafeInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Takes orders whose localState is neither C nor F, sorted by expectedFinalDate, and pairs the
     * first and last as calendars; it returns nothing when no order matches.
     */
    public static IMaybe<Pair<Calendar, Calendar>> maxAndMinCalendarForOrder() {
        Realm db = Realm.getDefaultInstance();
        RealmResults<ServiceOrder> orders = db.where(ServiceOrder.class).notEqualTo("localState", "C").notEqualTo("localState", "F").sort("expectedFinalDate").findAll();
        if (orders.isEmpty()) {
            db.close();
            return Maybe.nothing();
        } else {
            final ServiceOrder orderFirst = orders.first();
            final Date firstDate = Transformer.INSTANCE.fromProtheusDate(orderFirst.getExpectedFinalDate(), false);
            final Calendar firstCalendar = Transformer.INSTANCE.convertToCalendar(firstDate);

            final ServiceOrder orderLast = orders.last();
            final Date lastDate = Transformer.INSTANCE.fromProtheusDate(orderLast.getExpectedFinalDate(), false);
            final Calendar lastCalendar = Transformer.INSTANCE.convertToCalendar(lastDate);

            db.close();

            return Maybe.just(new Pair<>(firstCalendar, lastCalendar));
        }
    }
}
