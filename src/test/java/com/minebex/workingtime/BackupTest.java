/*
 * Exercises backup and restore of the "general" preferences through Options item 1, whose list
 * offers 0 to back up now and 1 to restore. A backup is a preferences XML copy written to
 * FullBackup.chb in the external files folder. Restore reads that file back in place of every
 * stored value. Automatic backup runs when the activity pauses.
 */
package com.minebex.workingtime;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BackupTest extends AppTestBase {
    /**
     * The note that storeMarch2024 stores, shared with ReportTest.
     */
    static final String NOTE = "Team meeting\n(5/3) Doctor\n(5/4) Holiday";

    @Test
    public void backupNowCopiesTheDataReportsItAndSendsTheFile() throws Exception {
        storeMarch2024();
        start();
        options(1, 0);
        String backup = new String(Files.readAllBytes(external("FullBackup.chb").toPath()), UTF_8);
        // The copy holds each time cell as a long entry under its key() name.
        assertTrue(backup.contains("<long name=\"20241001T\" value=\"" + march2024(0, 8, 0) + "\" />"));
        assertTrue(backup.contains("<long name=\"20241006T\" value=\"" + march2024(1, 13, 0) + "\" />"));
        assertTrue(backup.contains("Team meeting"));
        // The time of the last backup is stored in epoch milliseconds under preflastbk.
        assertTrue(System.currentTimeMillis() - prefs().getLong("preflastbk", 0) < 60000);
        assertEquals(app.getString(R.string.backupactualizado), message());
        press(BUTTON_NEUTRAL);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file goes out through the app's FileProvider as a content URI, not as a file path.
        assertEquals("content://com.minebex.workingtime.provider/files/FullBackup.chb",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // A copy that fails beside yesterday's backup is reported as a failure.
        new File(app.getApplicationInfo().dataDir, "shared_prefs/general.xml").delete();
        external("FullBackup.chb").setLastModified(System.currentTimeMillis() - 86400000);
        options(1, 0);
        // Advancing the clock five seconds lets delayed tasks run before the report is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.backuperror) + " (E02)", message());
    }

    @Test
    public void automaticBackupRunsSilentlyOnPauseOnceTheChosenIntervalHasPassed() {
        storeMarch2024();
        start();
        // Item 1 alone leaves the backup dialog open, and setting its interval spinner stores the
        // choice at once, before OK.
        options(1);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerbk)).setSelection(1);
        idle();
        assertEquals(1, prefs().getInt("preftimebk", -1));
        press(BUTTON_POSITIVE);
        // This start read the daily interval and no backup yet.
        controller.pause();
        idle();
        File backup = external("FullBackup.chb");
        assertTrue(backup.exists());
        // A backup made on pause shows no message: the latest dialog has no toasttext view.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.toasttext));

        long day = 86400000;
        // With interval 1, a backup two days old is left alone and one eight days old is replaced,
        // so the threshold lies between the two.
        for (long ago : new long[] {2 * day, 8 * day}) {
            // Deleting the file first means that its presence after the pause shows whether this
            // pause wrote a backup.
            backup.delete();
            prefs().edit().putLong("preflastbk", System.currentTimeMillis() - ago).apply();
            start();
            controller.pause();
            idle();
            assertEquals(ago > 7 * day, backup.exists());
        }
    }

    @Test
    public void restoreBringsBackTheBackedUpData() {
        storeMarch2024();
        start();
        showMarch2024();
        options(1, 0);
        // Deleting cell 1 and changing the note after the backup gives the restore something to
        // bring back.
        cell(1).performLongClick();
        press(BUTTON_POSITIVE);
        prefs().edit().putString("202410__N", "changed").apply();
        options(1, 1);
        press(BUTTON_POSITIVE);
        // Restore updates both the stored values and the screen, with no relaunch by the test.
        assertEquals(march2024(0, 8, 0), prefs().getLong(key(2024, 10, 1), 0));
        assertEquals(NOTE, prefs().getString("202410__N", ""));
        assertEquals("08:00", cell(1).getText().toString());
        assertEquals(NOTE, text(R.id.editnotes));
        // The restart after a restore leaves one clock running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, clockUpdates());
    }

    @Test
    public void restoreRefusesAMissingOrTinyFileAndSkipsUnknownTags() throws Exception {
        storeMarch2024();
        start();
        File backup = external("FullBackup.chb");
        // null skips writing, so the first pass restores from no file at all; the second pass
        // writes a file too small to be taken. Both passes must be refused and leave the note
        // untouched.
        for (String tiny : new String[] {null, "<map></map>"}) {
            if (tiny != null) {
                Files.write(backup.toPath(), tiny.getBytes(UTF_8));
            }
            options(1, 1);
            press(BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.nohayficherobk), message());
            assertEquals(NOTE, prefs().getString("202410__N", ""));
        }

        // Only long, string, int and boolean entries come back; the set entry is skipped.
        Files.write(backup.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <set name=\"skipped\">\n        <string>a</string>\n        <string>b</string>\n    </set>\n"
                + "    <long name=\"20241005T\" value=\"" + march2024(1, 9, 0) + "\" />\n"
                + "    <string name=\"202410__N\">restored</string>\n"
                + "    <int name=\"opt_tema\" value=\"0\" />\n"
                + "    <boolean name=\"prefs_primeraejecucion\" value=\"false\" />\n</map>\n").getBytes(UTF_8));
        options(1, 1);
        press(BUTTON_POSITIVE);
        // Exactly these keys remain, so the restore replaced the stored data rather than merging
        // into it: the other cells of storeMarch2024 are gone.
        assertEquals(Set.of("20241005T", "202410__N", "opt_tema", "prefs_primeraejecucion"), prefs().getAll().keySet());
        assertEquals(march2024(1, 9, 0), prefs().getLong("20241005T", 0));
        assertEquals("restored", prefs().getString("202410__N", ""));
        assertEquals(0, prefs().getInt("opt_tema", -1));
        assertFalse(prefs().getBoolean("prefs_primeraejecucion", true));
    }
}
