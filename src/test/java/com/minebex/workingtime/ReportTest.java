/*
 * Tests the reports under Options item 0. Items 0 and 1 are the week and month summaries shown as
 * messages, items 2 and 3 are the PDF and CSV files of the month written to docs in the external
 * files folder, and item 4 holds the report settings. Every test starts on week 10 of 2024 with
 * the storeMarch2024 data: Monday 08:30 and Tuesday 04:00, 12:30 in all. Saved files open with the
 * negative button and go out with the neutral one, and summaries are shared with the positive one.
 */
package com.minebex.workingtime;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Reports of March 2024, shown through week 10. Native graphics, so the PDF has real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest extends AppTestBase {
    @Before
    public void showMarch() {
        storeMarch2024();
        start();
        showMarch2024();
    }

    /** Checks that Share or Send started ACTION_SEND and returns its intent. */
    Intent sent(int button) {
        // Pressing the button starts the share or send, and started() then pops its intent.
        press(button);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void weekSummaryListsEachWorkedDayTheTotalAndTheNoteAndSharesThem() {
        options(0, 0);
        String summary = message();
        // Break is the gap between the two spans: Monday's 12:00 to 13:00 gives 01:00, and
        // Tuesday, with one span, gives 00:00.
        assertEquals("Summary of week 10"
                + "\n\nMonday 4/03/2024 worked 08:30\nEntry: 08:00 Exit: 17:30 Break: 01:00 "
                + "\n\nTuesday 5/03/2024 worked 04:00\nEntry: 09:00 Exit: 13:00 Break: 00:00 "
                + "\n\nWeek total: 12:30\n\n" + BackupTest.NOTE, summary);
        assertEquals(summary, sent(BUTTON_POSITIVE).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void monthSummaryListsEachWorkedDayAndTheTotalAndSharesThem() {
        options(0, 1);
        String summary = message();
        assertEquals("Summary of MARCH 2024\n\nMonday 4, 08:30\nTuesday 5, 04:00\n\nMonth total: 12:30", summary);
        assertEquals(summary, sent(BUTTON_POSITIVE).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pdfReportIsAnA4PageOfTheMonthThatOpensAndSends() throws Exception {
        options(0, 2);
        assertEquals("Report saved: 2024_MARCH.pdf", message());
        File pdf = external("docs/2024_MARCH.pdf");
        // Reading the first four bytes as Latin-1 checks the PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, ISO_8859_1));
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            PDRectangle a4 = document.getPage(0).getMediaBox();
            assertEquals(595, a4.getWidth(), 0);
            assertEquals(842, a4.getHeight(), 0);
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            int drawn = 0;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    // Counting pixels that are not pure white checks that the page was drawn and
                    // not left blank.
                    if ((page.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        drawn++;
                    }
                }
            }
            assertTrue(drawn > 5000);
        }
        press(BUTTON_NEGATIVE);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.minebex.workingtime.provider/files/docs/2024_MARCH.pdf", open.getDataString());
        // Sending needs the saved-report message again, so the report is made a second time.
        options(0, 2);
        assertEquals("application/pdf", sent(BUTTON_NEUTRAL).getType());
    }

    List<String> csv() throws Exception {
        options(0, 3);
        assertEquals("Report saved: 2024_MARCH.csv", message());
        return Files.readAllLines(external("docs/2024_MARCH.csv").toPath(), ISO_8859_1);
    }

    @Test
    public void csvReportListsEveryDayOfTheMonthAndOpensAndSends() throws Exception {
        List<String> lines = csv();
        assertEquals("MARCH_2024", lines.get(2));
        assertEquals("Day,Entry,Exit,Break,Total hours,Notes,Signature", lines.get(4));
        // An empty day has six fields against the seven header columns.
        assertEquals("1,,,,,", lines.get(5));
        assertEquals("4,08:00,17:30,01:00,08:30,", lines.get(8));
        // Tuesday's notes field takes the text after "(5/3)" in the week note, with its leading
        // space kept.
        assertEquals("5,09:00,13:00,00:00,04:00, Doctor", lines.get(9));
        assertEquals("31,,,,,", lines.get(35));
        assertEquals("Month total: 12:30", lines.get(36));
        press(BUTTON_NEGATIVE);
        Intent open = started();
        assertEquals("text/csv", open.getType());
        assertEquals("content://com.minebex.workingtime.provider/files/docs/2024_MARCH.csv", open.getDataString());
        csv();
        assertEquals("text/csv", sent(BUTTON_NEUTRAL).getType());
    }

    @Test
    public void reportOfASixWeekMonthTakesTheNotesOfEachWeek() throws Exception {
        // September 2024 runs from Sunday 1 to Monday 30; day 25 is in the fifth of its six weeks.
        prefs().edit().putString("202439__N", "Away\n(25/9) Doctor").apply();
        // The date picker moves to week 39, whose note holds the day note for 25 September, so the
        // report must read that week's note as well.
        showDate(2024, Calendar.SEPTEMBER, 25);
        options(0, 3);
        List<String> lines = Files.readAllLines(external("docs/2024_SEPTEMBER.csv").toPath(), ISO_8859_1);
        assertEquals("25,,,,, Doctor", lines.get(29));
        // The rest of that week's note, Away, also appears in the report.
        assertTrue(lines.contains("Away"));
    }

    void write(int item, String text) {
        // Item 4 of the report list opens a further list, where item 0 sets the header text and
        // item 1 the footer.
        options(0, 4, item);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputtextnote)).setText(text);
        press(BUTTON_POSITIVE);
    }

    @Test
    public void reportOptionsSetTheDelimiterColumnsHeaderAndFooterAndDayNotesKeepToTheirMonth() throws Exception {
        options(0, 4);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((Spinner) custom.findViewById(R.id.spinner_delimit)).setSelection(1);
        ((CheckBox) custom.findViewById(R.id.cb_descanso)).setChecked(false);
        ((CheckBox) custom.findViewById(R.id.cb_inifindescanso)).setChecked(true);
        ((CheckBox) custom.findViewById(R.id.cb_columfirma)).setChecked(false);
        // Delimiter 1 is the semicolon; the Break column is dropped, start and end of break are
        // added, and the Signature column is removed.
        press(BUTTON_POSITIVE);
        write(0, "ACME; Ltd");
        write(1, "Signed;");
        List<String> lines = csv();
        // The delimiter is taken out of header and footer text, so "ACME; Ltd" becomes "ACME Ltd"
        // and "Signed;" becomes "Signed".
        assertEquals("ACME Ltd", lines.get(0));
        assertEquals("Day;Entry;Exit;Start Break;End Break;Total hours;Notes", lines.get(4));
        // Start and end of break come from cells 2 and 3, Monday's 12:00 and 13:00; Tuesday, with
        // one span, leaves both empty.
        assertEquals("4;08:00;17:30;12:00;13:00;08:30;", lines.get(8));
        assertEquals("5;09:00;13:00;;;04:00; Doctor", lines.get(9));
        // After the total come the note without its day-note lines and then the footer, each after
        // a blank line.
        assertEquals(List.of("Month total: 12:30", "", "Team meeting", "", "Signed"), lines.subList(36, lines.size()));
        // The April day note (5/4) is left out of March.
        assertFalse(String.join("\n", lines).contains("Holiday"));
    }
}
