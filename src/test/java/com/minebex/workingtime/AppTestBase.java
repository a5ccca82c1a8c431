/*
 * Drives MainActivity through its real views and dialogs for the test classes that extend this
 * one. A test starts the app with launch() or start(), sometimes after seeding the "general"
 * preferences with storeMarch2024(). It then clicks, picks list items and presses buttons through
 * the helpers here, each of which idles the main looper so the app has reacted before the next
 * assertion. Dialogs are always reached as the latest one shown, so each helper acts on whatever
 * the step before opened.
 */
package com.minebex.workingtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the launcher does and works its real views and dialogs. ISO week rules
 * (en-GB: Monday start), under which the app files every week under the same year and week as the
 * clock does; the stored week used for fixed data is week 10 of 2024, Monday 4 March to Sunday 10.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before
    public void host() {
        // Robolectric's media player fails on a data source it has no info for, so every source
        // gets default info and the app's sounds can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // FileProvider keeps its roots in a static cache, but each test gets a new files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Starts the app as a new user does, first-run message included. */
    MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views and any first-run dialog exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return app = controller.get();
    }

    /** Starts the app past its first-run message. */
    MainActivity start() {
        // Both flags must be false to skip the first-run message; apply() changes the in-memory
        // values at once, so the activity about to start reads them.
        prefs().edit().putBoolean("prefs_primeraejecucion", false)
                .putBoolean("prefs_primeraejecuciontrescero", false).apply();
        return launch();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    /**
     * Key of one time cell, built from a four-digit year, a two-digit week and a two-digit cell:
     * key(2024, 10, 1) gives "20241001T".
     */
    static String key(int year, int week, int cell) {
        return String.format(Locale.ROOT, "%04d%02d%02dT", year, week, cell);
    }

    /** Day 0 to 6 of week 10 of 2024 at hour:minute. */
    static long march2024(int day, int hour, int minute) {
        // Local time in the default zone: day 1 at 13:00 is Tuesday 5 March 13:00, and day 6 is
        // Sunday 10 March.
        return new GregorianCalendar(2024, Calendar.MARCH, 4 + day, hour, minute).getTimeInMillis();
    }

    /**
     * Monday 08:00-12:00 and 13:00-17:30 (08:30), Tuesday 09:00-13:00 (04:00), and a note with a
     * day note for Tuesday 5 March and one for April.
     */
    static void storeMarch2024() {
        // Cells run four to a day from Monday, so cells 1 to 4 are Monday and 5 to 6 are Tuesday's
        // first span. The note goes under the week's "__N" key, and its "(day/month)" lines are
        // the day notes.
        prefs().edit()
                .putLong(key(2024, 10, 1), march2024(0, 8, 0)).putLong(key(2024, 10, 2), march2024(0, 12, 0))
                .putLong(key(2024, 10, 3), march2024(0, 13, 0)).putLong(key(2024, 10, 4), march2024(0, 17, 30))
                .putLong(key(2024, 10, 5), march2024(1, 9, 0)).putLong(key(2024, 10, 6), march2024(1, 13, 0))
                .putString("202410__N", "Team meeting\n(5/3) Doctor\n(5/4) Holiday").apply();
    }

    /** Shows week 10 of 2024 through the date picker. */
    void showMarch2024() {
        showDate(2024, Calendar.MARCH, 6);
    }

    /** Shows the week that holds a date picked in the date picker. */
    void showDate(int year, int month, int day) {
        // The picker exists only once the date button is clicked, and the idle after OK lets the
        // app redraw the chosen week before the caller reads it.
        click(R.id.btndate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clock updates waiting in the main queue: one while the screen lives, none once destroyed. */
    int clockUpdates() {
        // Walks the main queue's pending messages through its private linked list and counts those
        // whose callback is the app's updater Runnable. With the looper paused, posted tasks wait
        // here until idled, so two running clocks would count as two.
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == app.updater) {
                count++;
            }
        }
        return count;
    }

    static void idle() {
        // Runs only tasks that are due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        app.findViewById(id).performClick();
        idle();
    }

    Button cell(int number) {
        // Looks cells up by resource name, so cell(6) finds the view with id btntme6; numbers run
        // from 1 to 28.
        return app.findViewById(app.getResources().getIdentifier("btntme" + number, "id", app.getPackageName()));
    }

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** Opens Options and picks an item in it, then in each list that follows. */
    void options(int... items) {
        // Each number is a list position in the dialog opened by the step before: options(0, 4, 1)
        // picks item 0 of Options, then item 4 of the list that opens, then item 1.
        click(R.id.btnopt);
        for (int item : items) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
            idle();
        }
    }

    /** Presses a button of the dialog on top. */
    static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Date and time pickers are framework AlertDialogs, while the app's lists are the
        // support-library kind, so both casts are needed.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    /** The text of the message dialog on top (info, infobk, infodoc, inforesumen). */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.toasttext)).getText().toString();
    }

    Intent started() {
        // Pops the next started intent, so each start is seen only once.
        return shadowOf(app).getNextStartedActivity();
    }

    File external(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }
}
