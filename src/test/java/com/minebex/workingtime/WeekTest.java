/*
 * Tests the week screen: the week shown at start and after the week buttons and the date picker,
 * the day labels and month button, the per-week note, day and week totals, which cells are
 * enabled, and the OK button. Current-week tests compute today's cells from the real clock, so
 * their expected values change with the day they run. The fixed tests use the March 2024 data.
 */
package com.minebex.workingtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WeekTest extends AppTestBase {
    /** Today's first cell, with the week starting on Monday. */
    static int todayFirstCell() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and adding 5 modulo 7 turns that into
        // Monday 0 to Sunday 6. With four cells a day, Monday gives 1 and Sunday gives (1 + 5) % 7
        // * 4 + 1 = 25.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 * 4 + 1;
    }

    static String dayLabel(Calendar day) {
        // Gives the first letter of the weekday name, then the two-digit day: Monday 4 March gives
        // "M 04".
        return String.format(Locale.UK, "%1$tA", day).substring(0, 1).toUpperCase(Locale.UK)
                + String.format(Locale.UK, " %1$td", day);
    }

    @Test
    public void startShowsTheCurrentWeekTheFirstRunMessageOnceAndTheOpenSpan() {
        launch();
        Calendar today = Calendar.getInstance();
        assertEquals("Week " + today.get(Calendar.WEEK_OF_YEAR) + " total:", text(R.id.labeltotalweek));
        Calendar day = (Calendar) today.clone();
        // The month button names the month and year of the week's Thursday.
        day.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.UK).format(day.getTime()), text(R.id.btndate));
        day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        assertEquals(dayLabel(day), text(R.id.labelday01));
        day.add(Calendar.DAY_OF_MONTH, 6);
        assertEquals(dayLabel(day), text(R.id.labelday07));
        // The clock button shows two digits, a colon and two digits, then a line of two more
        // digits.
        assertTrue(text(R.id.btntimeup).matches("\\d\\d:\\d\\d\n\\d\\d"));
        assertEquals(app.getString(R.string.info_primeraejecucion), message());
        // The first-run flag is cleared once the message is shown, so the next launch shows none.
        assertFalse(prefs().getBoolean("prefs_primeraejecucion", true));

        // An entry an hour ago leaves a span open: the next start shows its time and no message.
        long entry = System.currentTimeMillis() - 3600000;
        prefs().edit().putLong(key(app.yeartoshow, app.weektoshow, todayFirstCell()), entry).apply();
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        // No new dialog opens, so the first-run message stays gone.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(String.format(Locale.UK, "%tH:%<tM", entry), cell(todayFirstCell()).getText().toString());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext);
        // The open span counts up to now, so one hour shows in both the day and the week totals.
        assertTrue(toast.getText().toString().startsWith("01:00 worked today\n01:00 worked this week"));
    }

    @Test
    public void weekButtonsAndDatePickerChangeTheWeek() {
        start();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7);
        click(R.id.btnnext);
        assertEquals("Week " + day.get(Calendar.WEEK_OF_YEAR) + " total:", text(R.id.labeltotalweek));
        for (int i = 1; i <= 28; i++) {
            // Every cell of a future week is disabled.
            assertFalse(cell(i).isEnabled());
        }
        day.add(Calendar.DAY_OF_MONTH, -14);
        click(R.id.btnpre);
        click(R.id.btnpre);
        assertEquals("Week " + day.get(Calendar.WEEK_OF_YEAR) + " total:", text(R.id.labeltotalweek));
        for (int i = 1; i <= 28; i++) {
            // Every cell of a past week is enabled.
            assertTrue(cell(i).isEnabled());
        }
        showMarch2024();
        assertEquals("Week 10 total:", text(R.id.labeltotalweek));
        assertEquals("March 2024", text(R.id.btndate));
        assertEquals("M 04", text(R.id.labelday01));
        assertEquals("S 10", text(R.id.labelday07));
        // From a week that ends on the 31st, a date in February shows its own week.
        showDate(2024, Calendar.MARCH, 27);
        showDate(2024, Calendar.FEBRUARY, 14);
        // The week number is shown with two digits.
        assertEquals("Week 07 total:", text(R.id.labeltotalweek));
        assertEquals("M 12", text(R.id.labelday01));
    }

    @Test
    public void noteIsKeptPerWeek() {
        start();
        showMarch2024();
        click(R.id.editnotes);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.inputtextnote);
        input.setText("Team meeting");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Team meeting", text(R.id.editnotes));
        // The note is stored as typed under the week's "__N" key, so each week keeps its own.
        assertEquals("Team meeting", prefs().getString("202410__N", ""));
        click(R.id.btnnext);
        assertEquals("", text(R.id.editnotes));
        click(R.id.btnpre);
        assertEquals("Team meeting", text(R.id.editnotes));
    }

    @Test
    public void dayTotalsCountTwoSpansAndDropSpansBelowZeroOrOverADay() {
        storeMarch2024();
        prefs().edit()
                // Wednesday: exit of the first span missing, second span 14:00-16:00.
                .putLong(key(2024, 10, 9), march2024(2, 8, 0))
                .putLong(key(2024, 10, 11), march2024(2, 14, 0)).putLong(key(2024, 10, 12), march2024(2, 16, 0))
                // Thursday: an exit with no start of the second span.
                .putLong(key(2024, 10, 16), march2024(3, 17, 0)).apply();
        start();
        showMarch2024();
        assertEquals("08:30", text(R.id.labeltime01));
        assertEquals("04:00", text(R.id.labeltime02));
        // Wednesday's first span has no exit in cell 10, so only 14:00-16:00 counts, which is
        // 02:00.
        assertEquals("02:00", text(R.id.labeltime03));
        // Thursday's exit in cell 16 has no start in cell 15, so the day is 00:00.
        assertEquals("00:00", text(R.id.labeltime04));
        // 08:30 + 04:00 + 02:00 + 00:00 = 14:30.
        assertEquals("14:30", text(R.id.labeltotaltime));
    }

    @Test
    public void currentWeekEnablesDaysUpToTodayAndMakesTodaysFirstEmptyCellActive() {
        start();
        int first = todayFirstCell();
        prefs().edit().putLong(key(app.yeartoshow, app.weektoshow, first), System.currentTimeMillis() - 60000)
                .putLong(key(app.yeartoshow, app.weektoshow, first + 1), System.currentTimeMillis()).apply();
        launch();
        for (int i = 1; i <= 28; i++) {
            // All cells of earlier days are enabled, along with today's two filled cells and the
            // next one, first + 2; every later cell stays disabled.
            assertEquals("cell " + i, i < first + 3, cell(i).isEnabled());
        }
        // A filled cell and the active empty one get different backgrounds.
        assertEquals(R.drawable.labeldaypasc, shadowOf(cell(first + 1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.labeldayactivec, shadowOf(cell(first + 2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void okClosesTheScreen() {
        start();
        click(R.id.btnok);
        assertTrue(app.isFinishing());
    }
}
