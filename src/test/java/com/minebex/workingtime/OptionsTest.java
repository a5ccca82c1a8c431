/*
 * Checks the Options dialog opened by btnopt. Its theme, sound and days spinners are saved on OK
 * and applied at once. Its list items 2 to 4 give help, rating and more apps.
 */
package com.minebex.workingtime;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OptionsTest extends AppTestBase {
    int panelColour() {
        // The background colour of the total panel tells which theme is in force.
        return ((ColorDrawable) app.findViewById(R.id.layouttotal).getBackground()).getColor();
    }

    @Test
    public void optionsApplyTheThemeSoundAndDaysShown() {
        start();
        click(R.id.btnopt);
        Dialog options = ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.spinner_teme)).setSelection(0);
        ((Spinner) options.findViewById(R.id.spinner_fx)).setSelection(2);
        ((Spinner) options.findViewById(R.id.spinner_days)).setSelection(0);
        // OK saves each spinner position as it is: theme 0, sound 2 and day view 0.
        press(BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("opt_tema", -1));
        assertEquals(2, prefs().getInt("opt_fx", -1));
        assertEquals(0, prefs().getInt("opt_showdays", -1));
        assertEquals(0xffAAAAAA, panelColour());
        assertEquals(R.drawable.labeltimeactive, shadowOf(app.findViewById(R.id.btntimeup).getBackground()).getCreatedFromResId());
        // Sound option 2 sets the player's volume to 0.
        assertEquals(0f, shadowOf(app.mpfx).getLeftVolume(), 0);
        assertEquals(View.VISIBLE, app.findViewById(R.id.layoutday1).getVisibility());
        // Day view 0 hides Saturday and Sunday.
        assertEquals(View.GONE, app.findViewById(R.id.layoutday6).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.layoutday7).getVisibility());
    }

    @Test
    public void optionsOpenOnTheThemeInForce() {
        start();
        click(R.id.btnopt);
        // OK with nothing changed stores 2, the theme position the dialog opened on, and the panel
        // keeps its default colour.
        press(BUTTON_POSITIVE);
        assertEquals(2, prefs().getInt("opt_tema", -1));
        assertEquals(0xffefeed4, panelColour());
    }

    @Test
    public void helpTellsTheLastBackupDateOrThatThereIsNone() {
        start();
        options(2);
        assertTrue(message().endsWith("\nNo backup made yet."));
        prefs().edit().putLong("preflastbk", march2024(0, 8, 0)).apply();
        options(2);
        // The date of preflastbk is shown as year-month-day.
        assertTrue(message().endsWith("\nLast backup: 2024-03-04"));
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPageAndMoreAppsTheDevelopersPage() {
        start();
        options(3);
        assertEquals("market://details?id=com.minebex.workingtime", started().getDataString());
        options(4);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", started().getDataString());

        // No store app: only the web page resolves.
        shadowOf(app.getApplication()).checkActivities(true);
        // With activity checks on, a start that no activity resolves fails. The store link
        // therefore fails and the app falls back to the web page, the only intent given a
        // resolver.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.minebex.workingtime"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        options(3);
        assertEquals(web.getDataString(), started().getDataString());
    }
}
