/*
 * Tests the time cells: the clock button btntimeup stamping the current minute into today's first
 * empty cell, the cases it refuses, hand editing through a time picker, and deletion by long
 * press. Stored values are read back under the key of the week currently shown.
 */
package com.minebex.workingtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ClockTest extends AppTestBase {
    /**
     * Uses the year and week the app shows, so it follows btnpre and the date picker.
     */
    long stored(int cell) {
        return prefs().getLong(key(app.yeartoshow, app.weektoshow, cell), 0);
    }

    @Test
    public void clockStoresTheCurrentMinuteInTodaysFirstEmptyCell() {
        start();
        int first = WeekTest.todayFirstCell();
        // Two presses fill two cells in a row, so each press takes the next empty one.
        for (int cell = first; cell < first + 2; cell++) {
            click(R.id.btntimeup);
            // Seconds and milliseconds are cut off, leaving a whole minute.
            assertEquals(0, stored(cell) % 60000);
            assertTrue(System.currentTimeMillis() - stored(cell) < 120000);
            assertEquals(String.format(Locale.UK, "%tH:%<tM", stored(cell)), cell(cell).getText().toString());
        }
        assertTrue(app.mpfx.isPlaying());
        // Exactly one clock update waits while the screen lives, and destroy must remove it.
        assertEquals(1, clockUpdates());
        controller.pause().stop().destroy();
        assertEquals(0, clockUpdates());
    }

    @Test
    public void clockRefusesTheWeekendInTheWeekdayViewAFullDayAndAnotherWeek() {
        // Setting 0 shows weekdays only, as OptionsTest checks.
        prefs().edit().putInt("opt_showdays", 0).apply();
        start();
        int first = WeekTest.todayFirstCell();
        click(R.id.btntimeup);
        // Which branch runs depends on the day the test is run.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (today == Calendar.SATURDAY || today == Calendar.SUNDAY) {
            assertEquals(app.getString(R.string.toasthoynolaborable), message());
            assertEquals(0, stored(first));
        } else {
            assertTrue(stored(first) > 0);
        }

        SharedPreferences.Editor editor = prefs().edit().putInt("opt_showdays", 1);
        // Filling all four of today's cells leaves no empty one, so the clock reports a full day.
        for (int cell = first; cell < first + 4; cell++) {
            editor.putLong(key(app.yeartoshow, app.weektoshow, cell), System.currentTimeMillis());
        }
        editor.apply();
        launch();
        click(R.id.btntimeup);
        assertEquals(app.getString(R.string.toastdiacompleto), message());
        // After btnpre the shown week is not the current one, and the clock refuses with
        // toastnosemanaactual.
        click(R.id.btnpre);
        click(R.id.btntimeup);
        assertEquals(app.getString(R.string.toastnosemanaactual), message());
    }

    void pickTime(int cell, int hour, int minute) {
        cell(cell).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void handEditStoresThePickedTimeOnTheCellsDayAndRefusesOneBeforeTheCellBefore() {
        storeMarch2024();
        start();
        showMarch2024();
        // Cell 6 ends Tuesday's 09:00 span, so moving it to 14:15 makes the day 05:15.
        pickTime(6, 14, 15);
        assertEquals(march2024(1, 14, 15), prefs().getLong(key(2024, 10, 6), 0));
        assertEquals("14:15", cell(6).getText().toString());
        assertEquals("05:15", text(R.id.labeltime02));

        // 08:30 falls before cell 5's 09:00, so it is refused: the cell is stored as 0 and turns
        // red, then is cleared two seconds later.
        pickTime(6, 8, 30);
        assertEquals(app.getString(R.string.toasthoraincorrecta), message());
        assertEquals(0, prefs().getLong(key(2024, 10, 6), -1));
        assertEquals(0xffff0000, cell(6).getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", cell(6).getText().toString());
        assertEquals("00:00", text(R.id.labeltime02));
    }

    @Test
    public void longPressDeletesAFilledCellOnceConfirmedAndIgnoresAnEmptyOne() {
        storeMarch2024();
        start();
        showMarch2024();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Cell 7 is empty, so no confirm dialog opens.
        cell(7).performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        cell(1).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", cell(1).getText().toString());
        assertEquals(0, prefs().getLong(key(2024, 10, 1), -1));
        // Without cell 1, Monday keeps only 13:00-17:30, which is 04:30, and the week falls to
        // 04:30 plus Tuesday's 04:00.
        assertEquals("04:30", text(R.id.labeltime01));
        assertEquals("08:30", text(R.id.labeltotaltime));
    }
}
