/*
 * Records working hours on a one-week grid of 28 time cells, four per day (start, break start,
 * break end, end), and stores each stamped time as epoch milliseconds in the SharedPreferences
 * file "general", under a key built from the shown year, week number and cell number. The shared
 * Calendar cal picks the week. setdate derives the year, week and month from it and runs
 * fillcells, which loads the stored times and calls computetimes. computetimes sums the day and
 * week totals and then calls preparefield, which enables cells and picks today's next empty cell
 * for the clock button. Options, weekly notes and report header and footer texts live in the same
 * preferences file; backupnow copies that file to FullBackup.chb, and confirmarrestaurar reads it
 * back with an XML pull parser. Month reports are gathered by getdata into per-day string arrays
 * that generatecsv and generatepdf write to the docs folder.
 */
package com.minebex.workingtime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps all of its state in fields shared by view callbacks, dialogs and report builders, so most
 * methods read yeartoshow, weektoshow, times and the other values left by the last setdate or
 * computetimes call instead of taking parameters. Field initializers placed near the end of the
 * class, such as cal and times, run when the activity is constructed, before onCreate.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The 28 btntme cells are identified both by their view tag and by their id name btntme1 to
     * btntme28, and cells 4d-3 to 4d belong to day d of the shown week. celltoedit, celltoeditdel
     * and celltoeditedited are scratch references that each method re-points through an id-name
     * lookup before use.
     */
    Button btnpre, btndate, btnnext, btnopt, btntimeup, btnok,
            btntme1, btntme2, btntme3, btntme4,
            btntme5, btntme6, btntme7, btntme8,
            btntme9, btntme10, btntme11, btntme12,
            btntme13, btntme14, btntme15, btntme16,
            btntme17, btntme18, btntme19, btntme20,
            btntme21, btntme22, btntme23, btntme24,
            btntme25, btntme26, btntme27, btntme28,
            celltoedit, celltoeditdel, celltoeditedited;
    /**
     * labelday01 to labelday07 show the weekday initial and day of month in display order,
     * labeltime01 to labeltime07 the day totals, and labeltotaltime the week total; labeltoedit is
     * a scratch reference re-pointed by setdate.
     */
    TextView labelday01, labelday02, labelday03, labelday04, labelday05, labelday06, labelday07,
            labeltime01, labeltime02, labeltime03, labeltime04, labeltime05, labeltime06, labeltime07,
            labeltotalweek, labeltotaltime, editnotes, labeltoedit;
    LinearLayout  layoutday1, layoutday6, layoutday7, layouttotal, layoutpanel;
    /**
     * cellnumber is the active cell chosen by preparefield and used by storenowtick, while
     * cellnumberedit is the cell whose time picker is open. monthreport is the two-digit month, 01
     * to 12, compared with formatted timestamps in the reports; monthtoshow is the localized month
     * name.
     */
    String msgmanualbkfail, msgmanualbkok, monthtoshow, timeString, timeStringSec, cellnumber, cellnumberedit, monthreport;
    /**
     * cellready is set only when the shown week is the current one and today still has an empty
     * cell. currweekshow tells timetotick which message to show when cellready is false. starting
     * limits hoursreached to the updateoptions call made from inicio.
     */
    Boolean cellready, currweekshow, starting;
    Runnable updater;
    final Handler clockhandler = new Handler();
    MediaPlayer mpfx;
    /**
     * paguardar and paguardaredit hold the epoch milliseconds about to be saved by the tick button
     * and by the manual editor. t2 is the backup file's modification time read by the check loop
     * in backupnow. totalw and totaltoday are in seconds, set by computetimes.
     */
    long paguardar, paguardaredit, t2, totalw, totaltoday;
    /**
     * cellactivecolor is the number of the active cell. drw_daypas, drw_dayfut and drw_active are
     * drawable ids picked by the theme in updateoptions and painted onto cells by preparefield.
     * checkloop counts the backup file checks.
     */
    int weektoshow,firstdaytoshow,currentdayofweek,yeartoshow,hours,minutes,
            cellactivecolor,drw_daypas, drw_dayfut, drw_active, checkloop;
    /**
     * Labels for the option spinners. Each array index is the value stored in the matching
     * preference (opt_tema, opt_fx, opt_showdays, csv_delimiter), so their order must match the
     * branches that read those preferences.
     */
    private String[] aspectoui, fxtick, daystoshow, delimiter;
    /**
     * bknext decides in onPause whether an automatic backup runs; it is computed only in inicio.
     */
    private Boolean bknext;
    /**
     * false makes backupnow report its result in dialogs; onPause sets it true so automatic
     * backups stay silent.
     */
    private Boolean autobk = true;
    /**
     * Time of the last backup in epoch milliseconds; 1000 is the default read when no backup was
     * ever recorded.
     */
    private Long lastbk;
    /**
     * Backup interval index from preftimebk: 0 daily, 1 weekly, 2 monthly, 3 manual.
     */
    private Integer timebk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Inicializar
        btnpre = findViewById(R.id.btnpre);
        btndate = findViewById(R.id.btndate);
        btnnext = findViewById(R.id.btnnext);
        btnopt = findViewById(R.id.btnopt);
        btntimeup = findViewById(R.id.btntimeup);
        btnok = findViewById(R.id.btnok);
        btntme1 = findViewById(R.id.btntme1);
        btntme2 = findViewById(R.id.btntme2);
        btntme3 = findViewById(R.id.btntme3);
        btntme4 = findViewById(R.id.btntme4);
        btntme5 = findViewById(R.id.btntme5);
        btntme6 = findViewById(R.id.btntme6);
        btntme7 = findViewById(R.id.btntme7);
        btntme8 = findViewById(R.id.btntme8);
        btntme9 = findViewById(R.id.btntme9);
        btntme10 = findViewById(R.id.btntme10);
        btntme11 = findViewById(R.id.btntme11);
        btntme12 = findViewById(R.id.btntme12);
        btntme13 = findViewById(R.id.btntme13);
        btntme14 = findViewById(R.id.btntme14);
        btntme15 = findViewById(R.id.btntme15);
        btntme16 = findViewById(R.id.btntme16);
        btntme17 = findViewById(R.id.btntme17);
        btntme18 = findViewById(R.id.btntme18);
        btntme19 = findViewById(R.id.btntme19);
        btntme20 = findViewById(R.id.btntme20);
        btntme21 = findViewById(R.id.btntme21);
        btntme22 = findViewById(R.id.btntme22);
        btntme23 = findViewById(R.id.btntme23);
        btntme24 = findViewById(R.id.btntme24);
        btntme25 = findViewById(R.id.btntme25);
        btntme26 = findViewById(R.id.btntme26);
        btntme27 = findViewById(R.id.btntme27);
        btntme28 = findViewById(R.id.btntme28);
        layoutday1 = findViewById(R.id.layoutday1);
        layoutday6 = findViewById(R.id.layoutday6);
        layoutday7 = findViewById(R.id.layoutday7);
        layouttotal = findViewById(R.id.layouttotal);
        layoutpanel = findViewById(R.id.layoutpanel);
        labelday01 = findViewById(R.id.labelday01);
        labelday02 = findViewById(R.id.labelday02);
        labelday03 = findViewById(R.id.labelday03);
        labelday04 = findViewById(R.id.labelday04);
        labelday05 = findViewById(R.id.labelday05);
        labelday06 = findViewById(R.id.labelday06);
        labelday07 = findViewById(R.id.labelday07);
        labeltime01 = findViewById(R.id.labeltime01);
        labeltime02 = findViewById(R.id.labeltime02);
        labeltime03 = findViewById(R.id.labeltime03);
        labeltime04 = findViewById(R.id.labeltime04);
        labeltime05 = findViewById(R.id.labeltime05);
        labeltime06 = findViewById(R.id.labeltime06);
        labeltime07 = findViewById(R.id.labeltime07);
        labeltotalweek = findViewById(R.id.labeltotalweek);
        labeltotaltime = findViewById(R.id.labeltotaltime); 
        editnotes = findViewById(R.id.editnotes);
        // Lets a long weekly note scroll inside its fixed-size view.
        editnotes.setMovementMethod(new ScrollingMovementMethod());
        // Every time cell shares one long-click listener, which reads the cell number from the
        // view tag and offers to clear that cell.
        btntme1.setOnLongClickListener(listener);
        btntme2.setOnLongClickListener(listener);
        btntme3.setOnLongClickListener(listener);
        btntme4.setOnLongClickListener(listener);
        btntme5.setOnLongClickListener(listener);
        btntme6.setOnLongClickListener(listener);
        btntme7.setOnLongClickListener(listener);
        btntme8.setOnLongClickListener(listener);
        btntme9.setOnLongClickListener(listener);
        btntme10.setOnLongClickListener(listener);
        btntme11.setOnLongClickListener(listener);
        btntme12.setOnLongClickListener(listener);
        btntme13.setOnLongClickListener(listener);
        btntme14.setOnLongClickListener(listener);
        btntme15.setOnLongClickListener(listener);
        btntme16.setOnLongClickListener(listener);
        btntme17.setOnLongClickListener(listener);
        btntme18.setOnLongClickListener(listener);
        btntme19.setOnLongClickListener(listener);
        btntme20.setOnLongClickListener(listener);
        btntme21.setOnLongClickListener(listener);
        btntme22.setOnLongClickListener(listener);
        btntme23.setOnLongClickListener(listener);
        btntme24.setOnLongClickListener(listener);
        btntme25.setOnLongClickListener(listener);
        btntme26.setOnLongClickListener(listener);
        btntme27.setOnLongClickListener(listener);
        btntme28.setOnLongClickListener(listener);

        // inicio writes to the views found above, so it has to run after these lookups.
        inicio();
        //Show info on first use
        SharedPreferences prefG = getSharedPreferences("general", Context.MODE_PRIVATE);
        // primeraejecucion clears both first-run flags, so a fresh install sees one message and
        // later starts see neither; the second message shows only where the first flag was already
        // cleared.
        if (prefG.getBoolean("prefs_primeraejecucion", true)) {primeraejecucion();
        }else if (prefG.getBoolean("prefs_primeraejecuciontrescero", true)) {primeraejecuciontrescero();}
    }

    /**
     * Clears both flags before showing the welcome text, so the second info text does not follow
     * it on a later start.
     */
    private void primeraejecucion() {
        final SharedPreferences.Editor primereditPrefs = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        primereditPrefs.putBoolean("prefs_primeraejecucion", false);
        primereditPrefs.putBoolean("prefs_primeraejecuciontrescero", false);
        primereditPrefs.apply();
        infoupdate(getString(R.string.info_primeraejecucion));
    }
    /**
     * Clears its own flag before showing the text, so later starts skip it.
     */
    private void primeraejecuciontrescero() {
        final SharedPreferences.Editor primereditPrefs = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        primereditPrefs.putBoolean("prefs_primeraejecuciontrescero", false);
        primereditPrefs.apply();
        infoupdate(getString(R.string.info_primeraejecuciontrescero));
    }

    /**
     * Shares the backup file from the app's external files folder through an ACTION_SEND intent;
     * the file has to exist and be readable, otherwise only a toast appears, and any exception is
     * shown in a toast as well.
     */
    private void sharebkfile() {
        File mFile = new File(getExternalFilesDir(null), "FullBackup.chb");
        String body = getString(R.string.emailmessage);
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_SEND);
            Uri bkUri;
            if (mFile.exists() && mFile.canRead()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bkUri = FileProvider.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider", mFile);
                    intent.setDataAndType(bkUri, "file");
                    intent.putExtra(Intent.EXTRA_STREAM, bkUri);
                } else {
                    intent.setDataAndType(Uri.fromFile(mFile), "file");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                }
                // The receiving app reads the attachment from EXTRA_STREAM; subject and body come
                // from string resources.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailsubject));
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, "Attachment Error", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Error... " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sharing flow as sharebkfile, for a generated report in the docs subfolder. The MIME
     * type is text/csv when the name contains csv and application/pdf otherwise, and errors go to
     * the info dialog instead of a toast.
     */
    private void sharedocfile(String docfilename) {
        File mFile = new File(String.valueOf(getExternalFilesDir(null))+"/docs",docfilename);
        String body = getString(R.string.emaildocmessage);
        Intent intent;
        boolean yescsv = docfilename.contains("csv");
        String format;
        try {
            if (yescsv) {format = "text/csv";} else {format = "application/pdf";}
            intent = new Intent(Intent.ACTION_SEND);
            Uri bkUri;
            if (mFile.exists() && mFile.canRead()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bkUri = FileProvider.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider", mFile);
                    intent.setDataAndType(bkUri, "file");
                    intent.putExtra(Intent.EXTRA_STREAM, bkUri);
                } else {
                    intent.setDataAndType(Uri.fromFile(mFile), "file");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                }
                intent.setType(format);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emaildocsubject));
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
            } else {
                info("Attachment Error");
            }
        } catch (Exception e) {
            info(String.valueOf(e));
        }
    }

    /**
     * Opens a generated report in another app with ACTION_VIEW, using the same csv-or-pdf MIME
     * choice and the same FileProvider switch as sharedocfile.
     */
    private void opendocfile(String docfilename) {
        File mFile = new File(String.valueOf(getExternalFilesDir(null)) + "/docs", docfilename);
        if (mFile.exists() && mFile.canRead()) {
            String format;
            if (docfilename.contains("csv")) {
                format = "text/csv";
            } else {
                format = "application/pdf";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri bkUri = FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".provider", mFile);
                intent.setDataAndType(bkUri, format);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(mFile), format);
            }
            // startActivity throws when no installed app handles the MIME type; catching it here
            // shows the message in a dialog instead of ending the activity.
            try {
                startActivity(intent);
            } catch (Throwable t) {
                info(String.valueOf(t));
            }
        } else {
            info("Attachment Error");
        }
    }

    /**
     * Resets runtime state and redraws the whole screen. It runs from onCreate and again after a
     * restore, so values read from replaced preferences take effect at once.
     */
    private void inicio() {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        //Initialize backup var
        lastbk = prefs.getLong("preflastbk",1000); //guarda datos en ms
        long datenow = System.currentTimeMillis();
        timebk = prefs.getInt("preftimebk",0);
        // Age of the last backup in milliseconds; with the default 1000 the age is about the whole
        // current epoch time, so a backup is due at once for intervals 0 to 2. Thresholds below:
        // 86400000 ms is one day, 604800000 ms seven days and 2592000000 ms thirty days, a long
        // literal because it exceeds the int range. Interval 3 sets bknext false.
        long dif = datenow - lastbk;
        //daily
        if (timebk==0) {bknext =  dif > 86400000;}
        //weekly
        if (timebk==1) {bknext =  dif > 604800000;}
        //monthly
        if (timebk==2) {bknext =  dif > 2592000000L;}
        //manual
        if (timebk==3) {bknext = false;}

        //Initialize var
        cellready = false;
        // starting stays true until the updateoptions call below finishes, which lets hoursreached
        // show its toast during this inicio.
        starting = true;
        aspectoui = new String[] {getString(R.string.ui1), getString(R.string.ui2), getString(R.string.ui3)};
        fxtick = new String[] {getString(R.string.fx1), getString(R.string.fx2), getString(R.string.fx3)};
        daystoshow = new String[] {getString(R.string.dayshow1), getString(R.string.dayshow2)};
        delimiter = new String[] {",",";",".","'"};

        // Slots 1 to 28 of times mirror the cells; slots 0 and 29 are not used by the grid.
        for (int i1 = 0; i1 < 30; i1++) {
            times[i1] = 0;
        }

        // Releases a player left by an earlier inicio before creating a new one; updateoptions
        // replaces it again according to opt_fx.
        if (mpfx != null) {mpfx.release();}
        mpfx = MediaPlayer.create(this, R.raw.beep);
        mpfx.setVolume(.3f, .3f);

        // Order matters: setdate fills the grid and times through fillcells, and updateoptions
        // then needs those times and sets the theme drawables before calling preparefield and
        // hoursreached.
        startclock();
        setdate();
        updateoptions();
    }

    /**
     * Applies the stored theme, sound and weekend preferences; called from inicio and after the
     * options dialog is saved. Theme 2 is the default when nothing is stored, and each theme sets
     * the panel colours, the note and clock backgrounds and the three cell drawables.
     */
    private void updateoptions () {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        int teme = prefs.getInt("opt_tema",2);
        if (teme==0) {
            layouttotal.setBackgroundColor(0xffAAAAAA); //fondo botones sup
            layoutpanel.setBackgroundColor(0xffeeeeee); //fondo resto
            editnotes.setBackgroundResource(R.drawable.labeltime);
            editnotes.setPadding(15,7,15,7);
            btntimeup.setBackgroundResource(R.drawable.labeltimeactive);
            drw_daypas=R.drawable.labeltime;
            drw_dayfut=R.drawable.labeltimefuture;
            drw_active=R.drawable.labeltimeactive;
        }
        if (teme==1) {
            layouttotal.setBackgroundColor(0xffcccccc); //fondo botones sup
            layoutpanel.setBackgroundColor(0xffffffff); //fondo resto
            editnotes.setBackgroundResource(R.drawable.labeldaypasdark);
            editnotes.setPadding(15,7,15,7);
            btntimeup.setBackgroundResource(R.drawable.labeldayactivedark);
            drw_daypas=R.drawable.labeldaypasdark;
            drw_dayfut=R.drawable.labeldayfuturedark;
            drw_active=R.drawable.labeldayactivedark;
        }
        if (teme==2) {
            layouttotal.setBackgroundColor(0xffefeed4); //fondo botones sup
            layoutpanel.setBackgroundColor(0xffffffff); //fondo resto
            editnotes.setBackgroundResource(R.drawable.labeldaypasc);
            editnotes.setPadding(15,7,15,7);
            btntimeup.setBackgroundResource(R.drawable.labeldayactivec);
            drw_daypas=R.drawable.labeldaypasc;
            drw_dayfut=R.drawable.labeldayfuturec;
            drw_active=R.drawable.labeldayactivec;
        }
        // preparefield must follow the drawable assignments, since it paints cells with them;
        // hoursreached then uses the cellready and cellactivecolor values that preparefield
        // leaves.
        preparefield();
        hoursreached();
        starting=false;
        //opción de sonido o vibración
        int optionfx = prefs.getInt("opt_fx",0);
        // Option 0 loads the ticking sound and option 1 the beep; option 2 keeps a beep player at
        // zero volume, so timetotick can call start on mpfx in every case.
        if (mpfx != null) {mpfx.release();}
        if (optionfx == 0){mpfx=MediaPlayer.create(this, R.raw.ticking); mpfx.setVolume(.3f, .3f);}
        if (optionfx == 1){mpfx=MediaPlayer.create(this, R.raw.beep); mpfx.setVolume(.3f, .3f);}
        if (optionfx == 2){mpfx=MediaPlayer.create(this, R.raw.beep); mpfx.setVolume(0f,0f);}
        //Mostrar lunes o domingo
        int optiondaysshow = prefs.getInt("opt_showdays",1);
        // Option 0 hides the weekend. setdate numbers the day positions from the locale's first
        // weekday, so with a Sunday start positions 1 and 7 are Sunday and Saturday, and with a
        // Monday start positions 6 and 7 are Saturday and Sunday; the layouts toggled here follow
        // the first weekday in the same way.
        if (optiondaysshow == 0){
            if (firstdaytoshow == Calendar.SUNDAY) {
                layoutday1.setVisibility(View.GONE);
                layoutday6.setVisibility(View.VISIBLE);
                layoutday7.setVisibility(View.GONE);
            }
            if (firstdaytoshow == Calendar.MONDAY) {
                layoutday1.setVisibility(View.VISIBLE);
                layoutday6.setVisibility(View.GONE);
                layoutday7.setVisibility(View.GONE);
            }
        }
        // Option 1, the default, shows all seven days.
        if (optiondaysshow == 1){
            layoutday1.setVisibility(View.VISIBLE);
            layoutday6.setVisibility(View.VISIBLE);
            layoutday7.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Long click asks to clear a cell. The tag holds the cell number and the id name btntme plus
     * that number finds the button; getIdentifier returns 0 when no such id exists, and then
     * celltoeditdel keeps its previous value. Empty cells are ignored.
     */
    View.OnLongClickListener listener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            String tag = String.valueOf(v.getTag());
            String idbtnx = ("btntme").concat(tag);
            int btnidx = getResources().getIdentifier(idbtnx, "id", getPackageName());
            if (btnidx != 0) {celltoeditdel = findViewById(btnidx);}
            if (!celltoeditdel.getText().toString().equals("")) {deletecell(tag);}
            return true;
        }
    };

    /**
     * Clearing writes 0 instead of removing the key; fillcells shows 0 as an empty cell and
     * preparefield treats it as free. The key uses the shown year and week, so the cell is cleared
     * in the week on screen, and computetimes then refreshes totals and the active cell.
     */
    private void deletecell(String numcell) {
        android.app.AlertDialog.Builder dialogdelete = new android.app.AlertDialog.Builder(this);
        dialogdelete.setTitle(getString(R.string.deletecelltit));
        dialogdelete.setMessage(getString(R.string.deletecellmsg));
        dialogdelete.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
            SharedPreferences.Editor prefs = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefs.putLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yeartoshow, weektoshow, Integer.parseInt(numcell)),0);
            prefs.apply();
            celltoeditdel.setText("");
            computetimes();
        });
        dialogdelete.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {});
        dialogdelete.show();
    }

    /**
     * Edits the note of the shown week, stored under the four-digit year, the two-digit week and
     * __N; week 5 gives 05 in the key. The dialog starts with the saved text, and only Save writes
     * it back and copies it to editnotes.
     */
    public void inputtext(View v) { //insertar texto en la nota semanal
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        LayoutInflater inputprompt = LayoutInflater.from(this);
        final View inputTextView = inputprompt.inflate(R.layout.layoutnote, null);
        final EditText inputtextnote;
        inputtextnote = inputTextView.findViewById(R.id.inputtextnote);
        inputtextnote.setText(prefs.getString(String.format(Locale.getDefault(), "%04d%02d__N", yeartoshow, weektoshow), ""));
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setView(inputTextView);
        alertDialog.setPositiveButton((R.string.save), (dialog, Button) -> {
            String textnote = inputtextnote.getText().toString();
            editnotes.setText(textnote);
            final SharedPreferences.Editor prefseditnote = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefseditnote.putString(String.format(Locale.getDefault(), "%04d%02d__N", yeartoshow, weektoshow), textnote);
            prefseditnote.apply();
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        alertDialog.show();
    }

    private void startclock() {
        // Stops the loop of an earlier call, so only one runs.
        if (updater != null) {clockhandler.removeCallbacks(updater);}
        final SimpleDateFormat dateformat24h = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final SimpleDateFormat dateformatsec = new SimpleDateFormat("ss", Locale.getDefault());
        // The runnable writes HH:mm over the seconds onto the clock button and reposts itself
        // after 1000 ms. Assigning updater inside post lets the lambda reschedule itself and lets
        // onDestroy and a later startclock remove it.
        clockhandler.post(updater = () -> {
            timeString = dateformat24h.format(new Date());
            timeStringSec = dateformatsec.format(new Date());
            btntimeup.setText(timeString.concat("\n").concat(timeStringSec));
            clockhandler.postDelayed(updater, 1000);
        });
    }

    /**
     * Derives the shown year, month, week and day labels from cal, then refills the grid. cal's
     * weekday on entry becomes currentdayofweek; the navigation methods set cal to that weekday
     * before calling, so it keeps the weekday it had when inicio first ran.
     */
    private void setdate() {
        SimpleDateFormat dateformatdaynamelarge = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat dateformatdayofmonth = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat dateof = new SimpleDateFormat("ww", Locale.getDefault());
        SimpleDateFormat dateofyear = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat dateofmonth = new SimpleDateFormat("MMMM", Locale.getDefault());
        SimpleDateFormat dateofreport = new SimpleDateFormat("MM", Locale.getDefault());
        String dayofweek = "";
        currentdayofweek = cal.get(Calendar.DAY_OF_WEEK);
        // A copy moved to the Thursday of the same week gives the year and month, so a week
        // spanning two months or two years is filed under the month and year holding its Thursday.
        // The week number comes from cal itself, with the locale's week rules.
        Calendar callocal = Calendar.getInstance();
        callocal.setTimeInMillis(cal.getTimeInMillis());
        callocal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        yeartoshow=Integer.parseInt(dateofyear.format(callocal.getTime()));
        monthtoshow= dateofmonth.format(callocal.getTime());
        weektoshow = Integer.parseInt(dateof.format(cal.getTime()));
        monthreport= dateofreport.format(callocal.getTime());
        btndate.setText(monthtoshow.concat(" ").concat(String.valueOf(yeartoshow)));

        // firstdaytoshow follows cal's locale, for example Calendar.SUNDAY (1) or Calendar.MONDAY
        // (2), and decides how cells map to weekdays everywhere else.
        firstdaytoshow = cal.getFirstDayOfWeek();
        labeltotalweek.setText(getString(R.string.semana).concat(" ").concat(dateof.format(cal.getTime())).concat(getString(R.string.totalhoras)));

        // The loop visits seven DAY_OF_WEEK values from the first weekday: 1 to 7 for a Sunday
        // start and 2 to 8 for a Monday start, where the lenient calendar places 8 six days after
        // Monday, on the Sunday ending the week. It leaves cal on the last shown day, which is why
        // callers reset DAY_OF_WEEK before the next setdate.
        int k=(firstdaytoshow)+7;
        int p=0;
        for (int i1=firstdaytoshow;i1<k;i1++){
            cal.set(Calendar.DAY_OF_WEEK, i1);
            String dayname=((dateformatdaynamelarge.format(cal.getTime())).concat(" ")).toUpperCase();
            // dayname carries the appended space, so the check only fails on an empty name;
            // dayofweek becomes the upper-cased first letter of the weekday.
            if (dayname.length() > 1) {dayofweek = dayname.substring(0, 1);}
            String daynumberofmonth = dateformatdayofmonth.format(cal.getTime());
            p=p+1;
            // Labels are found by id names labelday01 to labelday07, in the order the loop visits
            // the days.
            String labeltoeditx = ("labelday0").concat(String.valueOf(p));
            final int labelidx = getResources().getIdentifier(labeltoeditx, "id", getPackageName());
            if (labelidx != 0) {labeltoedit = findViewById(labelidx);}
            labeltoedit.setText(dayofweek.concat(" ").concat(daynumberofmonth));
        }
        fillcells();
    }

    /**
     * Shows the stored times of the shown week as HH:mm in the default time zone, with 0 shown as
     * an empty cell, then the week note. computetimes runs last so the totals and the active cell
     * match what is on screen.
     */
    private void fillcells() {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        for (int i1=1;i1<29;i1++){
            String labeltimetoeditx = ("btntme").concat(String.valueOf(i1));
            final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
            if (labeltimeidx != 0) {celltoedit = findViewById(labeltimeidx);}
            // The key is the four-digit year, two-digit week and two-digit cell number followed by
            // T; cell 7 of week 5 ends in 0507T.
            long prefsevent = prefs.getLong( String.format(Locale.getDefault(), "%04d%02d%02dT", yeartoshow, weektoshow, i1), 0);
            Calendar prefcaltm = Calendar.getInstance();
            String prefcellevent, finalTk, hour, minute;

            prefcaltm.setTimeInMillis(prefsevent);
            hour = String.format( Locale.getDefault(), "%02d" , prefcaltm.get(Calendar.HOUR_OF_DAY));
            minute = String.format( Locale.getDefault(), "%02d" , prefcaltm.get(Calendar.MINUTE));
            prefcellevent = hour+":"+minute;
            finalTk = "";
            if (prefsevent != 0) {finalTk = prefcellevent;}
            celltoedit.setText(finalTk);
        }
        //notas
        String prefstr = (String.format(Locale.getDefault(), "%04d%02d__N", yeartoshow, weektoshow));
        String prefsnotecontent = prefs.getString(prefstr, "");
        editnotes.setText(prefsnotecontent);
        computetimes();
    }

    /**
     * The picker opens on today's date, not on the shown week.
     */
    public void editdate (View v) { //edición de fecha
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog tpd = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> {
            // Day 1 first, so a shorter month does not roll cal into the next one.
            cal.set(Calendar.DAY_OF_MONTH,1); cal.getTimeInMillis();
            // Each getTimeInMillis call makes cal recompute its fields before the next set, so the
            // sets apply one at a time in this order. Example: with cal on the 31st, choosing 10
            // February sets day 1, then the year, then February, then day 10, never passing
            // through 31 February.
            cal.set(Calendar.YEAR,year); cal.getTimeInMillis();
            cal.set(Calendar.MONTH,monthOfYear); cal.getTimeInMillis();
            cal.set(Calendar.DAY_OF_MONTH,dayOfMonth); cal.getTimeInMillis();
                    // Moving to currentdayofweek keeps the same weekday in the week of the chosen
                    // date, so setdate shows that week and the weekday stays consistent with
                    // preweek and nextweek.
                    cal.set(Calendar.DAY_OF_WEEK,currentdayofweek);
                    setdate();
                }, y, m, d
        );
        tpd.show();
    }

    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, one week. Resetting DAY_OF_WEEK afterwards moves cal
     * from the last shown day, where setdate left it, back to currentdayofweek.
     */
    public void preweek(View v) { //week back
        cal.setTimeInMillis(cal.getTimeInMillis()-604800000); cal.getTimeInMillis();
        cal.set(Calendar.DAY_OF_WEEK,currentdayofweek);
        setdate();
    }

    /**
     * Same as preweek, one week forward.
     */
    public void nextweek(View v) { //week fordward
        cal.setTimeInMillis(cal.getTimeInMillis()+604800000); cal.getTimeInMillis();
        cal.set(Calendar.DAY_OF_WEEK,currentdayofweek);
        setdate();
    }

    /**
     * Opens a 24-hour time picker for the tapped cell, whose tag is its number. times holds the
     * values loaded by the last computetimes: a cell holding 0 starts at 00:00, otherwise %tH and
     * %tM format the stored milliseconds in the default time zone.
     */
    public void edittime(View v) { //edición de la hora
        cellnumberedit = String.valueOf(v.getTag());
        int currhour, currminute;
        if (times[Integer.parseInt(cellnumberedit)] == 0) {
            currhour = 0;
            currminute = 0;
        } else {
            currhour = Integer.parseInt(String.format(Locale.getDefault(), "%tH", times[Integer.parseInt(cellnumberedit)]));
            currminute = Integer.parseInt(String.format(Locale.getDefault(), "%tM", times[Integer.parseInt(cellnumberedit)]));
        }
        TimePickerDialog tpd = new TimePickerDialog(this,
                (view, h, min) -> {
                    hours=h;
                    minutes=min;
                    editedtime();
                }, currhour, currminute, true);
        tpd.show();
    }

    /**
     * Builds the timestamp for the edited cell from the shown year and week and the picked hour
     * and minute, with seconds and milliseconds zeroed like the tick button's stamps. Each
     * getTimeInMillis call resolves the fields before the next set.
     */
    private void editedtime() {
        Calendar calendaredit = Calendar.getInstance();
        calendaredit.set(Calendar.YEAR,yeartoshow); calendaredit.getTimeInMillis();
        calendaredit.set(Calendar.WEEK_OF_YEAR,weektoshow); calendaredit.getTimeInMillis();
        calendaredit.set(Calendar.HOUR_OF_DAY,hours); calendaredit.getTimeInMillis();
        calendaredit.set(Calendar.MINUTE,minutes); calendaredit.getTimeInMillis();
        calendaredit.set(Calendar.SECOND,0); calendaredit.getTimeInMillis();
        calendaredit.set(Calendar.MILLISECOND,0); calendaredit.getTimeInMillis();
        int a = Integer.parseInt(cellnumberedit);
        // four cells per day, counted from the first day of the week
        calendaredit.set(Calendar.DAY_OF_WEEK, firstdaytoshow + (a - 1) / 4);
        // Example with a Monday start: cell 10 gives (10 - 1) / 4 = 2, so DAY_OF_WEEK becomes 2 +
        // 2 = 4, the Wednesday of the shown week; cell 25 gives 2 + 6 = 8, the Sunday ending it.
        paguardaredit = calendaredit.getTimeInMillis();
        storenow();
    }

    /**
     * Saves the edited time, shows it, and rejects it when it is earlier than the cell before it
     * on the same day. The first cell of each day (1, 5, 9 up to 25, the numbers 4k+1) has no
     * earlier cell and is not checked. times still holds the values from before this edit, and an
     * empty previous cell (0) lets any time pass.
     */
    private void storenow() {  //guardar la nueva fecha y hora de edición manual
        Calendar calendaredit = Calendar.getInstance();
        calendaredit.setTimeInMillis(paguardaredit);
        final SharedPreferences.Editor prefseditwid = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        String prefssave = String.format(Locale.getDefault(), "%04d%02d%02dT", yeartoshow, weektoshow,Integer.parseInt(cellnumberedit));
        prefseditwid.putLong(prefssave, paguardaredit);
        prefseditwid.apply();

        String labeltimetoeditx = ("btntme").concat(cellnumberedit);
        final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
        if (labeltimeidx != 0) {celltoeditedited = findViewById(labeltimeidx);}
        String finalstr,hour,minute;
        hour = String.format( Locale.getDefault(), "%02d" , calendaredit.get(Calendar.HOUR_OF_DAY));
        minute = String.format( Locale.getDefault(), "%02d" , calendaredit.get(Calendar.MINUTE));
        finalstr = hour+":"+minute;
        celltoeditedited.setText(finalstr);
        int x, num;
        num=Integer.parseInt(cellnumberedit);
        if (num!=1&&num!=5&&num!=9&&num!=13&&num!=17&&num!=21&&num!=25) {
            x = num - 1;
            long prefsnum = times[x];
            if (paguardaredit<prefsnum) {
                info(getString(R.string.toasthoraincorrecta));
                // A rejected time is overwritten with 0 and shown in red for 2000 ms before the
                // cell is cleared. apply updates the in-memory preferences at once, so the
                // computetimes call below already reads the 0 while the red text is still visible.
                prefseditwid.putLong(prefssave, 0);
                prefseditwid.apply();
                celltoeditedited.setTextColor(Color.RED);
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    celltoeditedited.setText("");
                    celltoeditedited.setTextColor(Color.BLACK);
                }, 2000);
            }
        }
        computetimes();
    }

    /**
     * The clock button drops in from 300 pixels above over 200 ms. The stamp is the current time
     * cut to the whole minute and goes into the active cell chosen by preparefield.
     */
    public void timetotick(View v) {
        btntimeup.setTranslationY(-300);
        btntimeup.animate().translationY(30).setDuration(200);
        Calendar comptimetick = Calendar.getInstance();
        comptimetick.set(Calendar.SECOND,0);comptimetick.getTimeInMillis();
        comptimetick.set(Calendar.MILLISECOND,0);comptimetick.getTimeInMillis();
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        int optiondaysshow = prefs.getInt("opt_showdays",1);
        // With weekends hidden (opt_showdays 0) no stamp is taken on a Saturday or Sunday.
        if ( (optiondaysshow==0) && (comptimetick.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || comptimetick.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)) {
            info(getString(R.string.toasthoynolaborable));}
        else {
            // cellready false means either that today's four cells are full while the current week
            // is shown, or that another week is on screen; currweekshow picks the matching
            // message.
            if (cellready){
                paguardar = comptimetick.getTimeInMillis();
                mpfx.start();
                storenowtick();
            } else {
                if (currweekshow){
                    info(getString(R.string.toastdiacompleto));
                }else{
                    info(getString(R.string.toastnosemanaactual));
                }
            }
        }
    }

    /**
     * Stores paguardar under the active cell of the shown week. timetotick only calls this while
     * cellready is set, and preparefield sets cellready only when the current week is shown, so
     * the key is today's cell. computetimes then moves the active cell on to the next empty one.
     */
    private void storenowtick() { //guarda de fecha y hora activa
        Calendar calendartick = Calendar.getInstance();
        calendartick.setTimeInMillis(paguardar);
        final SharedPreferences.Editor prefseditwid = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        String prefssave = String.format(Locale.getDefault(), "%04d%02d%02dT", yeartoshow, weektoshow,Integer.parseInt(cellnumber));
        prefseditwid.putLong(prefssave, paguardar);
        prefseditwid.apply();
        String labeltimetoeditx = ("btntme").concat(cellnumber);
        final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
        if (labeltimeidx != 0) {celltoedit = findViewById(labeltimeidx);}
        String finalstr,hour,minute;
        hour = String.format( Locale.getDefault(), "%02d" , calendartick.get(Calendar.HOUR_OF_DAY));
        minute = String.format( Locale.getDefault(), "%02d" , calendartick.get(Calendar.MINUTE));
        finalstr = hour+":"+minute;
        celltoedit.setText(finalstr);
        computetimes();
    }

    /**
     * Reloads slots 1 to 28 of times for the shown week and computes each day's worked seconds as
     * (cell 2 minus cell 1) plus (cell 4 minus cell 3), using that day's four cells.
     */
    private void computetimes() {
        long wt1,wt2,wt3,wt4,wt5,wt6,wt7;
        long l1,l2,l3;
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        for (int i1=1;i1<29;i1++){
            String numerocelda = String.format(Locale.getDefault(), "%04d%02d%02dT", yeartoshow, weektoshow, i1);
            times[i1] = prefs.getLong(numerocelda, 0);
        }
        //wt1
        l1=(times[2]-times[1]);
        // A span is dropped when negative or longer than 86400000 ms, one day. That covers
        // half-filled pairs: an empty end cell (0) gives a negative span and an empty start cell
        // leaves the whole epoch time. Example: 08:00 to 12:30 and 13:30 to 17:00 give 16200000 +
        // 12600000 ms, 28800 s, shown as 08:00.
        if (l1<0 || l1>86400000) {l1=0;}
        l2=(times[4]-times[3]);
        if (l2<0 || l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt1 = l3;
        // Seconds become HH:MM with hours l3 / 3600 and minutes (l3 % 3600) / 60; for example
        // 27000 s gives 07:30. Remaining seconds are cut off, and hours above 99 simply take more
        // digits.
        String tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime01.setText(tdtstring);
        //wt2
        l1=(times[6]-times[5]);if (l1<0 ||l1>86400000) {l1=0;}
        l2=(times[8]-times[7]);if (l2<0 ||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt2 = l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime02.setText(tdtstring);
        //wt3
        l1=(times[10]-times[9]);if (l1<0 ||l1>86400000) {l1=0;}
        l2=(times[12]-times[11]);if (l2<0||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt3=l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime03.setText(tdtstring);
        //wt4
        l1=(times[14]-times[13]);if (l1<0||l1>86400000) {l1=0;}
        l2=(times[16]-times[15]);if (l2<0||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt4 = l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime04.setText(tdtstring);
        //wt5
        l1=(times[18]-times[17]);if (l1<0||l1>86400000) {l1=0;}
        l2=(times[20]-times[19]);if (l2<0||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt5=l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime05.setText(tdtstring);
        //wt6
        l1=(times[22]-times[21]);if (l1<0||l1>86400000) {l1=0;}
        l2=(times[24]-times[23]);if (l2<0||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt6=l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime06.setText(tdtstring);
        //wt7
        l1=(times[26]-times[25]);if (l1<0||l1>86400000) {l1=0;}
        l2=(times[28]-times[27]);if (l2<0||l2>86400000) {l2=0;}
        l3=(l1+l2)/1000;
        wt7=l3;
        tdtstring = String.format( Locale.getDefault(), "%02d" , (l3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((l3%3600)/60)));
        labeltime07.setText(tdtstring);
        //totalweek
        totalw = wt1+wt2+wt3+wt4+wt5+wt6+wt7;
        // totalw stays in seconds so hoursreached can add the open span to it.
        tdtstring = String.format(Locale.getDefault(), "%02d" ,  (totalw/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((totalw%3600)/60)));
        labeltotaltime.setText(tdtstring);

        // totaltoday takes the column of currentdayofweek. With a Sunday start Calendar's day
        // numbers 1 to 7 equal the columns; any other first day is handled as a Monday start,
        // where Monday (2) is column 1 and Sunday (1) column 7.
        if (firstdaytoshow==Calendar.SUNDAY) {
            switch (currentdayofweek) {
                case 1:totaltoday=wt1;break;
                case 2:totaltoday=wt2;break;
                case 3:totaltoday=wt3;break;
                case 4:totaltoday=wt4;break;
                case 5:totaltoday=wt5;break;
                case 6:totaltoday=wt6;break;
                case 7:totaltoday=wt7;break;
            }
        } else { // semana 2 lunes
            switch (currentdayofweek) {
                case 1:totaltoday=wt7;break;
                case 2:totaltoday=wt1;break;
                case 3:totaltoday=wt2;break;
                case 4:totaltoday=wt3;break;
                case 5:totaltoday=wt4;break;
                case 6:totaltoday=wt5;break;
                case 7:totaltoday=wt6;break;
            }
        }
        // preparefield runs after every recomputation, so each save or delete also repaints the
        // cells and moves the active cell.
        preparefield();
    }

    /**
     * Paints and enables cells according to how the shown week relates to today's week, and for
     * the current week chooses the active cell. It reads times as left by computetimes.
     */
    private void preparefield() {
        cellready = false;
        currweekshow=false;
        Calendar calstartweek = Calendar.getInstance();
        SimpleDateFormat syearform = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat sweekform = new SimpleDateFormat("ww", Locale.getDefault());
        SimpleDateFormat sdaymonthform = new SimpleDateFormat("dd", Locale.getDefault());
        // Works out the year that owns today's week number: week 1 with a day of month above 15 is
        // late December already counted in next year's week 1, so the year goes up by one.
        int sactualweek = Integer.parseInt(sweekform.format(calstartweek.getTime()));
        int sactualyear = Integer.parseInt(syearform.format(calstartweek.getTime()));
        int saactualdaymonth = Integer.parseInt(sdaymonthform.format(calstartweek.getTime()));
        if ((sactualweek == 1) && (saactualdaymonth > 15)){sactualyear = sactualyear + 1;}
        // If the day seven days ahead is in week 1 while today's day of month is below 15, today
        // is early January still inside the last week of the previous year, so the year goes down
        // by one.
        Calendar calstartweekp = Calendar.getInstance();
        calstartweekp.setTimeInMillis(calstartweek.getTimeInMillis()+604800000);
        int sactualweekp = Integer.parseInt(sweekform.format(calstartweekp.getTime()));
        if ((sactualweekp == 1) && (saactualdaymonth < 15)){sactualyear = sactualyear - 1;}
           
        // Current and future weeks start fully disabled with the future drawable; past weeks are
        // fully enabled for editing. The current week is refined below.
        if (weektoshow >= sactualweek && yeartoshow == sactualyear || yeartoshow > sactualyear) { 
            int codigominimo, codigomaximo; 
            codigominimo=1; codigomaximo=29; 
            for (int i=codigominimo;i<codigomaximo;i++) { 
                String idx=("btntme").concat(String.valueOf(i)); 
                int tagidx=getResources().getIdentifier(idx, "id", getPackageName()); 
                if (tagidx != 0) {celltoedit=findViewById(tagidx);}
                this.celltoedit.setBackgroundResource(drw_dayfut); this.celltoedit.setEnabled(false);
            } 
        } else { 
            int codigominimo, codigomaximo; 
            codigominimo=1; codigomaximo=29; 
            for (int i=codigominimo;i<codigomaximo;i++) { 
                String idx=("btntme").concat(String.valueOf(i)); 
                int tagidx=getResources().getIdentifier(idx, "id", getPackageName()); 
                if (tagidx != 0) {celltoedit=findViewById(tagidx);}
                this.celltoedit.setBackgroundResource(drw_daypas); this.celltoedit.setEnabled(true);
            } 
        }
           
        // In the current week earlier days are enabled and today's range is codigominimo to
        // codigomaximo. Sunday start: day n has cells 4n-3 to 4n. Monday start: Sunday has 25 to
        // 28 and day n (2 to 7) has 4n-7 to 4(n-1); Wednesday (4) gives 9 to 12. Later days stay
        // disabled.
        if (weektoshow == sactualweek && yeartoshow == sactualyear) {
            currweekshow=true;
            int codigominimo, codigomaximo;
            if (firstdaytoshow == Calendar.SUNDAY) {
                codigominimo = (currentdayofweek * 4) - 3; codigomaximo = (currentdayofweek * 4); 
            } else {//monday
                if (currentdayofweek == Calendar.SUNDAY) {codigominimo = 25; codigomaximo = 28;} else {codigominimo = (currentdayofweek * 4) - 7; codigomaximo = ((currentdayofweek - 1) * 4); }
            }
            for (int i1=1;i1<codigominimo;i1++) {
                String labeltimetoeditx = ("btntme").concat(String.valueOf(i1));
                final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
                if (labeltimeidx != 0) {celltoedit = findViewById(labeltimeidx);}
                celltoedit.setBackgroundResource(drw_daypas);
                celltoedit.setEnabled(true);
            }
            // first empty cell of today, 480 when the day is complete
            int celvalor=480;
            // Checks today's four cells from first to last and stops at the first that holds 0.
            if (times[codigomaximo-3] == 0) {celvalor=codigomaximo-3;
            } else {
                if (times[codigomaximo-2] == 0) {celvalor=codigomaximo-2;
                } else {
                    if (times[codigomaximo-1] == 0) {celvalor=codigomaximo-1;
                    } else {
                        if (times[codigomaximo] == 0) {celvalor=codigomaximo;}
                    }
                }
            }
            // Today's cells before the free one are enabled as past; when the day is full, celfin
            // becomes codigomaximo + 1, so all four are enabled and no active cell is set.
            int celfin = celvalor;
            if (celvalor==480) {celfin=codigomaximo+1;}
            for (int i1=codigominimo;i1<celfin;i1++){
                String labeltimetoeditx = ("btntme").concat(String.valueOf(i1));
                final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
                if (labeltimeidx != 0) {celltoedit = findViewById(labeltimeidx);}
                celltoedit.setBackgroundResource(drw_daypas);
                celltoedit.setEnabled(true);
            }
            // The free cell gets the active drawable and becomes cellnumber for storenowtick, and
            // cellready lets timetotick save into it.
            if (celvalor!=480) {
                String labeltimetoeditx = ("btntme").concat(String.valueOf(celvalor));
                final int labeltimeidx = getResources().getIdentifier(labeltimetoeditx, "id", getPackageName());
                if (labeltimeidx != 0) {celltoedit = findViewById(labeltimeidx);}
                celltoedit.setBackgroundResource(drw_active);
                celltoedit.setEnabled(true); 
                cellnumber=(String.valueOf(celvalor));
                cellactivecolor=celvalor;
                cellready = true;
            }
        }
    }

    /**
     * Shows, as a toast, the hours reached so far including the open span. It runs only while
     * starting, and only when the active cell is even (the second or fourth cell of a day), so the
     * cell before it holds a start time. Example: totaltoday 10800 s and a start 3600 s ago give
     * 04:00 for today; the week line adds the same hh to totalw.
     */
    private void hoursreached() {
        if (starting && cellactivecolor%2==0 && cellready) {
            long hh=(System.currentTimeMillis()-times[cellactivecolor-1])/1000;
            infoauto(String.format(Locale.getDefault(), "%02d" , (totaltoday+hh)/3600)+":"+(String.format( Locale.getDefault(), "%02d" , (((totaltoday+hh)%3600)/60))).concat(getString(R.string.alcanzadashoy)).concat("\n") +
            String.format(Locale.getDefault(), "%02d" , (totalw+hh)/3600)+":"+((String.format(Locale.getDefault(), "%02d" , ((hh + totalw) % 3600) / 60))).concat(getString(R.string.alcanzadassemana)));
        }
    }

    /**
     * Bound from the layout; finishing still passes through onPause, so an automatic backup may
     * run.
     */
    public void validate(View view) {
        finish();
    }

    /**
     * Options dialog: three spinners preset from the stored values, with the same defaults as
     * updateoptions, plus a list of actions. Tapping a list item dismisses the dialog and runs its
     * action without storing the spinners; only Save stores the three positions and reapplies them
     * through updateoptions.
     */
    public void optbox(View view){
        LayoutInflater infoupdate = LayoutInflater.from(this);
        final View inputTextView = infoupdate.inflate(R.layout.layoutopt, null);
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        //combobox teme
        Spinner spinnerteme = inputTextView.findViewById(R.id.spinner_teme);
        ArrayAdapter<String> comboAdapterteme = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item, aspectoui);
        comboAdapterteme.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerteme.setAdapter(comboAdapterteme);
        spinnerteme.setSelection(prefs.getInt("opt_tema",2));
        //combobox fx
        Spinner spinnerfx = inputTextView.findViewById(R.id.spinner_fx);
        ArrayAdapter<String> comboAdapterfx = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, fxtick);
        comboAdapterfx.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerfx.setAdapter(comboAdapterfx);
        spinnerfx.setSelection(prefs.getInt("opt_fx",0));
        //combobox showdays
        Spinner spinnerdays = inputTextView.findViewById(R.id.spinner_days);
        ArrayAdapter<String> comboAdapterdays = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, daystoshow);
        comboAdapterdays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerdays.setAdapter(comboAdapterdays);
        spinnerdays.setSelection(prefs.getInt("opt_showdays",1));

        CharSequence[] optionsupdate = new CharSequence[]{

                getString(R.string.informes),
                getString(R.string.guiboxbktit),
                getString(R.string.help),
                getString(R.string.rateapp),
                getString(R.string.moreapps)
        };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.optionstitle);
        builder.setView(inputTextView);
        builder.setItems(optionsupdate, (dialog, which) -> {
            if (which == 0) {reportbox();}
            if (which == 1) {bkoptbox();}
            if (which == 2) {
                // Item 2 appends the last backup date as yyyy-MM-dd, or a no-backup text while
                // preflastbk still holds its 1000 default.
                String helpmsg = null;
                SharedPreferences prefs2 = getSharedPreferences("general", Context.MODE_PRIVATE);
                lastbk = (prefs2.getLong("preflastbk", 1000));
                SimpleDateFormat sdfbk = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                if (lastbk == 1000) {helpmsg=getString(R.string.sinbkdatos);} else {helpmsg=getString(R.string.ultimobk) + " " + sdfbk.format(lastbk);}
                info(getString(R.string.ayudamsg).concat("\n".concat(helpmsg)));
            }
            // Item 3 opens the store app through a market URI and falls back to the web store page
            // when no app handles that scheme.
            if (which == 3) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent updateapp = new Intent(Intent.ACTION_VIEW, uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {updateapp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);}
                try {
                    startActivity(updateapp);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));}
            }
            // Item 4 opens the developer's store page.
            if (which == 4){
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }).setPositiveButton((R.string.save), (dialog, Button) -> {
            final SharedPreferences.Editor prefseditopt = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefseditopt.putInt("opt_tema", spinnerteme.getSelectedItemPosition());
            prefseditopt.putInt("opt_fx", spinnerfx.getSelectedItemPosition());
            prefseditopt.putInt("opt_showdays", spinnerdays.getSelectedItemPosition());
            prefseditopt.apply();
            updateoptions();
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        builder.show();
    }

    /**
     * Backup dialog. The interval spinner stores preftimebk as soon as its selection changes,
     * independent of the dialog buttons; the new interval only affects bknext when inicio next
     * runs.
     */
    private void bkoptbox(){
        LayoutInflater infoupdate = LayoutInflater.from(this);
        final View inputTextView = infoupdate.inflate(R.layout.layoutbk, null);
        Spinner spinnerbk = inputTextView.findViewById(R.id.spinnerbk);
        //combobox
        spinnerbk.setSelection(timebk);
        spinnerbk.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When the spinner reports the position it already had, for example on first
                // layout, the equality check keeps the preference from being rewritten.
                Integer selectedvalue = parent.getSelectedItemPosition();
                if (!timebk.equals(selectedvalue)) {
                    final SharedPreferences.Editor prefsbk = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
                    prefsbk.putInt("preftimebk", selectedvalue);
                    prefsbk.apply();
                    timebk = selectedvalue;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {info(getString(R.string.nadaseleccionado));}
        });

        CharSequence[] optionsupdate = new CharSequence[]{
                getString(R.string.guiboxbkopt0),
                getString(R.string.guiboxbkopt1)
        };
        android.support.v7.app.AlertDialog.Builder builderbk = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builderbk.setTitle(R.string.guiboxbktit);
        builderbk.setItems(optionsupdate, (dialog, which) -> {
            // Item 0 makes a manual backup, with autobk false so backupnow shows its result
            // dialogs; item 1 asks before restoring.
            if (which == 0) {autobk = false; backupnow();}
            if (which == 1) {confirmarrestaurar();}
        }).setView(inputTextView).setPositiveButton(getString(R.string.guiboxexit), (dialog, Button) -> {});
        android.support.v7.app.AlertDialog alert = builderbk.create();
        alert.show();
    }

    /**
     * Copies the raw preferences file shared_prefs/general.xml byte for byte to FullBackup.chb in
     * the external files folder, records preflastbk, then polls the file's modification time to
     * report success or failure.
     */
    private void backupnow() {
        msgmanualbkfail = getString(R.string.backuperror);
        // One second of slack below now, so a modification time rounded down by the file system
        // still counts as written by this call.
        final long datetimecaf = System.currentTimeMillis() - 1000;
        File bkfolder = new File(String.valueOf(getExternalFilesDir(null)));
        boolean createdir = false;
        if (!bkfolder.exists()) {createdir = bkfolder.mkdir();}
        final String bkFileName = bkfolder.toString() + "/FullBackup.chb";
        File data = new File(getApplicationInfo().dataDir + "/shared_prefs/general.xml");
        try {
            File backupDB = new File(bkFileName);
            InputStream in = new FileInputStream(data);
            OutputStream out = new FileOutputStream(backupDB);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the file.
            while ((len = in.read(buf)) > 0) {out.write(buf, 0, len);}
            in.close();
            out.close();
            // Save time
            final SharedPreferences.Editor prefsbkedit = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            // preflastbk is written after the copy, so the backup file carries the previous backup
            // time.
            prefsbkedit.putLong("preflastbk", System.currentTimeMillis());
            prefsbkedit.apply();
            // createdir is true only when the folder had to be made, which picks the created text
            // over the updated text.
            if (createdir) {msgmanualbkok = getString(R.string.backupcreado);} else {msgmanualbkok = getString(R.string.backupactualizado);}
        } catch (FileNotFoundException e) {
            msgmanualbkfail = getString(R.string.backuperror) + " (E02)";
        } catch (IOException e) {
            msgmanualbkfail = getString(R.string.backuperror) + " (E03)";
        }

        checkloop = 0;
        File f3 = new File(bkFileName);
        final Handler hcheckfile = new Handler();
        hcheckfile.post(new Runnable() {
            @Override
            public void run() {
                if (f3.exists()) {t2 = f3.lastModified();}
                // t2 is refreshed only when the file exists. The check passes once t2 is at most
                // 5000 ms after datetimecaf, and not before it, so an older file is no success.
                // Messages appear only for a manual backup (autobk false).
                if (t2 >= datetimecaf && t2-datetimecaf < 5000) {
                    if (!autobk) {infobk(msgmanualbkok);}
                } else {
                    if (checkloop++ < 4) { // try to get the file modification time 4 times
                        hcheckfile.postDelayed(this, 1000);
                    } else {
                        if (!autobk) {info(msgmanualbkfail);}
                    }
                }
            }
        });
    }

    /**
     * Restores from FullBackup.chb after confirmation. A missing file, or one of 100 bytes or
     * less, is refused. Otherwise all preferences are cleared first and the XML is read back key
     * by key, so a parse error leaves only the keys read before it; inicio then reloads the screen
     * from the restored values.
     */
    private void confirmarrestaurar() {
        android.support.v7.app.AlertDialog.Builder dialogrestore = new android.support.v7.app.AlertDialog.Builder(this);
        dialogrestore.setTitle(getString(R.string.confirmbktit));
        dialogrestore.setMessage(getString(R.string.confirmbkmsg));
        dialogrestore.setPositiveButton(getString(R.string.confirmbkok), (dialog, whichButton) -> {
            final String backupDBPath = getExternalFilesDir(null) + "/FullBackup.chb";
            File inputFile = new File(backupDBPath);
            long tamano = inputFile.length();
            if (!inputFile.exists() || tamano <= 100) {info(getString(R.string.nohayficherobk));
            } else {
                final SharedPreferences.Editor prefs = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
                prefs.clear().apply();
                
                InputStream fIn = null;
                try {
                    fIn = new BufferedInputStream(new FileInputStream(inputFile));
                } catch (FileNotFoundException e) {
                    info("Error: " + e);
                }

                try {
                    // Namespace processing is off; nextTag skips the XML declaration and
                    // whitespace to reach the root element, which readPreferences requires to be
                    // map.
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(fIn, null);
                    parser.nextTag();
                    readPreferences(parser);
                } catch (XmlPullParserException | IOException e) {
                    info("Error: " + e);
                } finally {
                    if (fIn != null) {
                        try {fIn.close();
                        } catch (IOException e) {
                            info("Error: " + e);
                        }
                    }
                }
                inicio();
            }
        });
        dialogrestore.setNegativeButton(getString(R.string.confirmbkcancel), (dialog, whichButton) -> {
            dialog.cancel();
        });
        dialogrestore.show();
    }

    /**
     * A null namespace makes parser.require skip the namespace check.
     */
    private static final String ns = null;
        /**
         * Reads the SharedPreferences XML layout: a map root whose children are string elements
         * carrying text and int, long and boolean elements carrying a value attribute, each with a
         * name attribute. The loop ends at the map's end tag because each case consumes its own
         * element's end tag. Elements of any other name are skipped whole by counting depth.
         */
        private void readPreferences(XmlPullParser parser) throws XmlPullParserException, IOException {
            final SharedPreferences.Editor prefs = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            parser.require(XmlPullParser.START_TAG, ns, "map");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
                String name = parser.getName();
                switch (name) {
                    case "string":
                        parser.require(XmlPullParser.START_TAG, ns, "string");
                        String key = parser.getAttributeValue(null, "name");
                        String value = "";
                        // An empty string element produces no TEXT event, so next lands on its end
                        // tag and the value stays empty.
                        if (parser.next() == XmlPullParser.TEXT) {
                            value = parser.getText();
                            parser.nextTag();
                        }
                        parser.require(XmlPullParser.END_TAG, ns, "string");
                        prefs.putString(key, value);
                        prefs.apply();
                        break;
                    case "int":
                        parser.require(XmlPullParser.START_TAG, ns, "int");
                        String keyvalue = parser.getAttributeValue(null, "value");
                        String keyname = parser.getAttributeValue(null, "name");
                        prefs.putInt(keyname, Integer.parseInt(keyvalue));
                        prefs.apply();
                        // nextTag moves from the element's start tag to its end tag, so the outer
                        // next reaches the following sibling.
                        parser.nextTag();
                        break;
                    case "long":
                        parser.require(XmlPullParser.START_TAG, ns, "long");
                        String keyvaluel = parser.getAttributeValue(null, "value");
                        String keynamel = parser.getAttributeValue(null, "name");
                        prefs.putLong(keynamel, Long.parseLong(keyvaluel));
                        prefs.apply();
                        parser.nextTag();
                        break;
                    case "boolean":
                        parser.require(XmlPullParser.START_TAG, ns, "boolean");
                        String keyvaluest = parser.getAttributeValue(null, "value");
                        String keynamest = parser.getAttributeValue(null, "name");
                        prefs.putBoolean(keynamest, Boolean.parseBoolean(keyvaluest));
                        prefs.apply();
                        parser.nextTag();
                        break;
                    default:
                        if (parser.getEventType() != XmlPullParser.START_TAG) {throw new IllegalStateException();}
                        // depth starts at 1 for the element just entered; nested start tags raise
                        // it, end tags lower it, and the loop stops on the element's own end tag.
                        int depth = 1;
                        while (depth != 0) {
                            switch (parser.next()) {
                                case XmlPullParser.END_TAG:
                                    depth--;
                                    break;
                                case XmlPullParser.START_TAG:
                                    depth++;
                                    break;
                            }
                        }
                        break;
                }
            }
        }

    /**
     * Report menu: items 0 to 4 open the weekly summary, the monthly summary, the PDF, the CSV and
     * the report settings.
     */
    public void reportbox() {
        CharSequence[] optionsupdate = new CharSequence[]{
                getString(R.string.verresumensem),
                getString(R.string.verresumenmes),
                getString(R.string.generarpdf),
                getString(R.string.generarcsv),
                getString(R.string.personalizarpdf)
        };
        android.support.v7.app.AlertDialog.Builder builderbk = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builderbk.setTitle(R.string.informestit);
        builderbk.setItems(optionsupdate, (dialog, which) -> {
            if (which == 0) {verresumensemanal();}
            if (which == 1) {verresumenmensual();}
            if (which == 2) {generatepdf();}
            if (which == 3) {generatecsv();}
            if (which == 4) {custombox();}
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        android.support.v7.app.AlertDialog alert = builderbk.create();
        alert.show();
    }

    /**
     * Report settings: the CSV delimiter plus the optional columns and notes shared by generatecsv
     * and generatepdf, preset with the same defaults those methods use. The header and footer
     * items open their editors and dismiss this dialog without storing it.
     */
    public void custombox() {
        LayoutInflater infoupdate = LayoutInflater.from(this);
        final View inputTextView = infoupdate.inflate(R.layout.layoutcustom, null);
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        //combobox delimiter
        Spinner spinnerdelimit = inputTextView.findViewById(R.id.spinner_delimit);
        ArrayAdapter<String> comboAdapterdelimit = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, delimiter);
        comboAdapterdelimit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerdelimit.setAdapter(comboAdapterdelimit);
        spinnerdelimit.setSelection(prefs.getInt("csv_delimiter",0));
        //Checkbox
        CheckBox cb_notassemana = inputTextView.findViewById(R.id.cb_notassemana);
        cb_notassemana.setChecked(prefs.getBoolean("notassemana",true));
        CheckBox cb_descanso = inputTextView.findViewById(R.id.cb_descanso);
        cb_descanso.setChecked(prefs.getBoolean("descanso",true));
        CheckBox cb_inifindescanso = inputTextView.findViewById(R.id.cb_inifindescanso);
        cb_inifindescanso.setChecked(prefs.getBoolean("inifindescanso",false));
        CheckBox cb_columnotas = inputTextView.findViewById(R.id.cb_columnotas);
        cb_columnotas.setChecked(prefs.getBoolean("columnotas",true));
        CheckBox cb_columfirma = inputTextView.findViewById(R.id.cb_columfirma);
        cb_columfirma.setChecked(prefs.getBoolean("columfirma",true));

        CharSequence[] optionsupdate = new CharSequence[]{

                getString(R.string.contcabecera),
                getString(R.string.contpiepagina)
        };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.personalizarpdftit);
        builder.setView(inputTextView);
        builder.setItems(optionsupdate, (dialog, which) -> {
            if (which == 0) {editheader();}
            if (which == 1) {editfooter();}

        }).setPositiveButton((R.string.save), (dialog, Button) -> {
            final SharedPreferences.Editor prefseditopt = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefseditopt.putInt("csv_delimiter", spinnerdelimit.getSelectedItemPosition());
            prefseditopt.putBoolean("notassemana", cb_notassemana.isChecked());
            prefseditopt.putBoolean("descanso", cb_descanso.isChecked());
            prefseditopt.putBoolean("inifindescanso", cb_inifindescanso.isChecked());
            prefseditopt.putBoolean("columnotas", cb_columnotas.isChecked());
            prefseditopt.putBoolean("columfirma", cb_columfirma.isChecked());
            prefseditopt.apply();
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        builder.show();
    }

    /**
     * Edits the free header text stored under header. generatepdf draws its lines from y 50 in
     * steps of 12, so ten lines end at 158, above the title at 180; setMaxLines only limits the
     * field's height.
     */
    public void editheader() {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        LayoutInflater inputprompt = LayoutInflater.from(this);
        final View inputTextView = inputprompt.inflate(R.layout.layoutnote, null);
        final EditText inputtextnote;
        inputtextnote = inputTextView.findViewById(R.id.inputtextnote);
        inputtextnote.setMaxLines(10);
        inputtextnote.setText(prefs.getString("header", ""));
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setView(inputTextView);
        alertDialog.setPositiveButton((R.string.save), (dialog, Button) -> {
            String textnote = inputtextnote.getText().toString();
            final SharedPreferences.Editor prefsheader = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefsheader.putString("header", textnote);
            prefsheader.apply();
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        alertDialog.show();
    }

    /**
     * Edits the footer text; generatepdf draws its lines from y 750 in steps of 12, so four lines
     * end at 786 on the 842-point page.
     */
    public void editfooter() {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        LayoutInflater inputprompt = LayoutInflater.from(this);
        final View inputTextView = inputprompt.inflate(R.layout.layoutnote, null);
        final EditText inputtextnote;
        inputtextnote = inputTextView.findViewById(R.id.inputtextnote);
        inputtextnote.setMaxLines(4);
        inputtextnote.setText(prefs.getString("footer", ""));
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setView(inputTextView);
        alertDialog.setPositiveButton((R.string.save), (dialog, Button) -> {
            String textnote = inputtextnote.getText().toString();
            final SharedPreferences.Editor prefseditfooter = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            prefseditfooter.putString("footer", textnote);
            prefseditfooter.apply();
        }).setNegativeButton((R.string.cancel), (dialog, Button) -> {});
        alertDialog.show();
    }

    /**
     * Weekly summary from times as last loaded by computetimes for the shown week. For each day:
     * date from cell 1, entry from cell 1, exit from cell 4, or from cell 2 when cell 4 is empty,
     * worked time as in computetimes, and break as cell 3 minus cell 2. Days without worked time
     * are left out; the week note from editnotes ends the text. The local t2 hides the field of
     * the same name.
     */
    private void verresumensemanal(){
        long t1,t2,t3,t4,totalresumen;
        String weekgrow=getString(R.string.resumentit).concat(" ").concat(String.valueOf(weektoshow)).concat("");
        totalresumen=0;
        for (int i=0;i<7;i++) {
            int j=(i*4);
            String fcaldia = String.format(Locale.getDefault(), "%1$tA %1$te/%1$tm/%1$tY", times[1+j] );
            String horaentrada,horasalida;
            horaentrada = String.format(Locale.getDefault(), "%tH:%tM", times[1+j], times[1+j]);
            if (times[4+j]==0) {
                horasalida = String.format(Locale.getDefault(), "%tH:%tM", times[2+j], times[2+j]);
            } else {
                horasalida = String.format(Locale.getDefault(), "%tH:%tM", times[4+j], times[4+j]);
            } 
            t1=(times[2+j]-times[1+j]);
            if (t1<0 ||t1>86400000) {t1=0;}
            t2=(times[4+j]-times[3+j]);
            if (t2<0 ||t2>86400000) {t2=0;}
            t3 = (t1+t2)/1000;
            String totaltime = String.format( Locale.getDefault(), "%02d" , (t3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((t3%3600)/60)));
            t4 = (times[3+j]-times[2+j]);
            if (t4<0 ||t4>86400000) {t4=0;}
            t4 = t4/1000;
            String pausaDentroSimple=String.format( Locale.getDefault(), "%02d" , (t4/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((t4%3600)/60)));   
            if (t3>0) {
                weekgrow = weekgrow.concat("\n\n").concat(fcaldia+" ").concat(getString(R.string.trabajadas)+" ").concat(totaltime+"\n")
                        .concat(getString(R.string.entrada)).concat(horaentrada+" ").concat(getString(R.string.salida)).concat(horasalida+" ")
                        .concat(getString(R.string.comida)+" ").concat(pausaDentroSimple+" ");
            }
            totalresumen=totalresumen+t3;
        }
        String sdftSemanal=String.format( Locale.getDefault(), "%02d" , (totalresumen / 3600)) + ":" + (String.format( Locale.getDefault(), "%02d" , ((totalresumen % 3600) / 60)));
        inforesumen(weekgrow+"\n\n".concat(getString(R.string.totalsemanal)).concat(" ")+sdftSemanal+"\n\n"+editnotes.getText());
    }

    /**
     * Monthly summary for month monthreport of year yeartoshow, found by scanning stored cells,
     * because keys hold week numbers rather than dates. It reads weeks 47 to 53 of the previous
     * year, 1 to 53 of the shown year and 1 to 5 of the next, 65 weeks of seven days. A day counts
     * when its first cell's month and year match.
     */
    private void verresumenmensual() {
        long[] datasave = new long[40];
        for (int i=0;i<40;i++){
            datasave[i] = 0;
        }
        int yearbk = yeartoshow;
        int numsem,yearcheck,postfinal;
        numsem=1;yearcheck=yeartoshow;postfinal=54;
        long t1,t2,t3,totalresumen;
        totalresumen=0;
        String weekgrow=getString(R.string.resumentitmes).concat(" ").concat(monthtoshow.toUpperCase()).concat(" ").concat(String.valueOf(yeartoshow)).concat("\n");
        // weeks of the previous, current and next year that may hold days of this month
        for (int i1=1;i1<4;i1++) {
            if (i1==1) {numsem=47;postfinal=54;yearcheck=yearbk-1;}
            if (i1==2) {numsem=1;postfinal=54;yearcheck=yearbk;}
            if (i1==3) {numsem=1;postfinal=6;yearcheck=yearbk+1;}
            for (int sem=numsem;sem<postfinal;sem++) {
                for (int i=0;i<7;i++) {
            int j=(i*4);
            SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
            long time1, time2, time3, time4;
            String yearofday, monthofday;
            time1 = prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck, sem, (1+j)), 0);
            time2 = prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck, sem, (2+j)), 0);
            time3 = prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck, sem, (3+j)), 0);
            time4 = prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck, sem, (4+j)), 0);
            yearofday =  String.format(Locale.getDefault(), "%tY",time1);
            monthofday =  String.format(Locale.getDefault(), "%tm",time1);
            // An empty first cell (0) formats to the epoch year, so it does not match the shown
            // year.
            if (monthofday.equals(monthreport)&&yearofday.equals(String.valueOf(yeartoshow))) {
                t1 = (time2-time1);
                if (t1<0 ||t1>86400000) {t1=0;}
                t2 = (time4-time3);
                if (t2<0 ||t2>86400000) {t2=0;}
                t3 = (t1+t2)/1000;
                String totaltime = (String.format(Locale.getDefault(), "%02d" , (t3/3600))+":"+(String.format( Locale.getDefault(), "%02d" , ((t3%3600)/60))));
                int numberday=Integer.parseInt(String.format(Locale.getDefault(), "%1$te",time1));
                // datasave is indexed by day of month, so two records for the same day leave only
                // the last one in the total, though both are listed.
                datasave[numberday] = t3;
                String fcaldia = String.format(Locale.getDefault(), "%1$tA %1$te",time1);
                if (time1>0) {weekgrow=weekgrow.concat("\n").concat(fcaldia+", ").concat(totaltime);}
            }
           }
          }
        }
        for (int i5=0;i5<40;i5++) {totalresumen=totalresumen+datasave[i5];}
        String sdftMensual=String.format( Locale.getDefault() , "%02d" , (totalresumen / 3600)) + ":" + (String.format(Locale.getDefault(),"%02d" ,((totalresumen % 3600) / 60)));
        inforesumen(weekgrow+"\n\n".concat(getString(R.string.totalmensual)).concat(" ")+sdftMensual);
    }

    /**
     * Shows a summary in a scrollable dialog; the positive button shares the text and the other
     * button only closes it.
     */
    private void inforesumen(String textprint) { //SUMMARY
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        final View mView = layoutInflaterAndroid.inflate(R.layout.toastlayout, null);
        final TextView about = mView.findViewById(R.id.toasttext);
        about.setMovementMethod(new ScrollingMovementMethod());
        about.setText(textprint);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setPositiveButton(getString(R.string.compartir), (dialogBox, id) -> {
            compartir(textprint);
        }).setNegativeButton(getString(R.string.save),(dialog, which) -> {});
        alertDialogBuilderUserInput.show();
    }

    /**
     * Hands the text to any app that accepts a plain-text ACTION_SEND.
     */
    private void compartir(String texteps) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, texteps);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Scrollable dialog for the first-run messages; it differs from info only by its layout.
     */
    private void infoupdate(String textinfo) {
        LayoutInflater infoupdate = LayoutInflater.from(this);
        final View inputTextView = infoupdate.inflate(R.layout.toastlayoutupdate, null);
        final TextView about = inputTextView.findViewById(R.id.toasttext);
        about.setText(textinfo);
        about.setMovementMethod(new ScrollingMovementMethod());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(inputTextView);
        dialog.setPositiveButton(getString(R.string.save), (dialog1, which) -> dialog1.cancel());
        dialog.show();
    }

    /**
     * Scrollable message dialog used for errors and notices throughout the class.
     */
    private void info(String textinfo) {
        LayoutInflater infoinfo = LayoutInflater.from(this);
        final View inputTextView = infoinfo.inflate(R.layout.toastlayout, null);
        final TextView about = inputTextView.findViewById(R.id.toasttext);
        about.setText(textinfo);
        about.setMovementMethod(new ScrollingMovementMethod());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputTextView);
        builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Backup result dialog; its neutral button shares the backup file through sharebkfile.
     */
    private void infobk(String textinfo) {
        LayoutInflater infoinfo = LayoutInflater.from(this);
        final View inputTextView = infoinfo.inflate(R.layout.toastlayout, null);
        final TextView about = inputTextView.findViewById(R.id.toasttext);
        about.setText(textinfo);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputTextView);
        builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
            dialog.cancel();
        });
        builder.setNeutralButton((getString(R.string.send)), (dialog, which) -> sharebkfile());
        builder.show();
    }

    /**
     * Report-ready dialog with buttons to open or share the named file from the docs folder.
     */
    private void infodoc(String filenamex) {
        LayoutInflater infoinfo = LayoutInflater.from(this);
        final View inputTextView = infoinfo.inflate(R.layout.toastlayout, null);
        final TextView about = inputTextView.findViewById(R.id.toasttext);
        about.setText(getString(R.string.infodoc).concat(filenamex));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputTextView);
        builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
            dialog.cancel();
        });
        builder.setNegativeButton((getString(R.string.open)), (dialog, which) -> opendocfile(filenamex)).setNeutralButton((getString(R.string.send)), (dialog, which) -> sharedocfile(filenamex));
        builder.show();
    }

    /**
     * Top-centred toast with a custom view; its background is drw_active, so updateoptions must
     * have set the theme first, as it does before calling hoursreached.
     */
    private void infoauto(String textinfo) {
        Context context = getApplicationContext();
        View layout = getLayoutInflater().inflate(R.layout.toastinfoauto, null);
        Toast toast = new Toast(context);
        TextView about = layout.findViewById(R.id.toasttext);
        LinearLayout layoutauto = layout.findViewById(R.id.toastlay);
        layoutauto.setBackgroundResource(drw_active);
        about.setText(textinfo);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 30);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        // bknext is computed only in inicio, so once a backup is due each pause makes a silent
        // automatic backup until inicio runs again.
        if (bknext) {autobk=true; backupnow();}
    }

    /**
     * Stops the clock loop, which would otherwise keep this screen alive.
     */
    @Override
    protected void onDestroy() {
        clockhandler.removeCallbacks(updater);
        super.onDestroy();
    }

    /**
     * Length of the report month, set by getdata.
     */
    int diasdelmes=0;
    /**
     * Per-day report columns indexed by day of month, 1 to 31 within 40 slots: entrada entry time,
     * comdesc and findesc break start and end, tiempdesc break length, salida exit time, horastot
     * worked time. getdata resets them to empty strings on each run, so days without records stay
     * blank.
     */
    String [] entrada = new String[40];
    String [] comdesc = new String[40];
    String [] findesc = new String[40];
    String [] tiempdesc = new String[40];
    String [] salida = new String[40];
    String [] horastot = new String[40];
    /**
     * The date whose week is shown, shared by setdate, editdate and the navigation methods; its
     * locale sets the first weekday and the week numbering. It is created with the activity and
     * starts at the current time.
     */
    Calendar cal = new GregorianCalendar(Locale.getDefault());
    /**
     * Slots 1 to 28 hold the shown week's cells in epoch milliseconds, refreshed by computetimes;
     * 0 means empty.
     */
    private long [] times = new long[30];
    /**
     * lanota joins the notes of the weeks touching the report month, one per line; totalMensual is
     * the month total as HH:MM. Both are set by getdata.
     */
    String lanota = "";
    String totalMensual = "";

    /**
     * Writes the report month as a delimited text file. getdata must run first to fill the day
     * arrays, diasdelmes, lanota and totalMensual. Layout: header text, title, a column row, one
     * row per day, the month total, then the remaining note lines and the footer.
     */
    public void generatecsv() {
        getdata();
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        int userdelimiter = prefs.getInt("csv_delimiter",0);
        String delimiterlabel=delimiter[userdelimiter];
        String sumastotalesX = "";
        // Leading zeros are stripped to match the note tags: 03 becomes 3 and 10 stays 10; the
        // lookahead keeps a lone 0.
        String monthreportcsv=monthreport.replaceFirst("^0+(?!$)", "");
        String headertext = prefs.getString("header", "");
        String footertext = prefs.getString("footer", "");
        boolean descansodentro, inifindescanso, columnotas, columfirma, notassemana;
        descansodentro=prefs.getBoolean("descanso",true);
        inifindescanso=prefs.getBoolean("inifindescanso",false);
        columnotas=prefs.getBoolean("columnotas",true);
        columfirma=prefs.getBoolean("columfirma",true);
        notassemana=prefs.getBoolean("notassemana",true);
        String nombre_archivo;
        File mFile = new File(String.valueOf(getExternalFilesDir(null))+"/docs");
        if (!mFile.exists()) {mFile.mkdir();}
        // File name: the year, an underscore, the upper-cased month name, then .csv; a later
        // report of the same month overwrites it.
        nombre_archivo = String.valueOf(yeartoshow).concat("_").concat(monthtoshow).toUpperCase().concat(".csv");
        String[] stringSemana = lanota.split("\n");
        String[] semanaespeciales = new String[40];
        for (int i1 = 0; i1<40; i1++) {semanaespeciales[i1]= "";}
        // lines tagged (day/month) of this month become the notes of that day
        for (int sis = 0; sis < stringSemana.length; sis++) {
            // A tag is (day/month), for example (5/3) for the 5th of month 3. The matching line,
            // without its tag, becomes that day's note and is blanked in the list. The opening
            // parenthesis keeps (1/3) from matching inside (11/3).
            String noteline = stringSemana[sis];
            for (int n = 1; n<diasdelmes+1; n++){
                String testnota = "(".concat(String.valueOf(n)).concat("/").concat(monthreportcsv).concat(")");
                if(noteline.contains(testnota)){
                    semanaespeciales[n] = noteline.replace(testnota,"");
                    stringSemana[sis] = "";
                }
            }
        }
        // lines tagged with another month are dropped
        for (int sis = 0; sis < stringSemana.length; sis++) {
            // A line tagged with any other month from 1 to 12 and day from 1 to 31 is removed
            // entirely.
            String noteline = stringSemana[sis];
            for (int n2 = 1; n2<13; n2++){
                String saberMesAntes = String.valueOf(n2);
                if(!monthreportcsv.equals(saberMesAntes)) {
                    for (int n = 1; n < 32; n++) {
                        String testnota = "(".concat(String.valueOf(n)).concat("/").concat(saberMesAntes).concat(")");
                        if (noteline.contains(testnota)) {
                            stringSemana[sis] = "";
                        }}}}}
        // Untagged lines are kept for the notes block after the table, with the delimiter removed
        // so each line stays in one field.
        String specialsfestivos="";
        for (int fest = 0; fest < stringSemana.length; fest++) {
            if (!stringSemana[fest].equals("")) {
                stringSemana[fest] = stringSemana[fest].replace(delimiterlabel,"");
                specialsfestivos = specialsfestivos.concat(stringSemana[fest]).concat("\n");
            }}
        // Header and footer lose the delimiter too, so each line stays in the first field.
        headertext = headertext.replace(delimiterlabel,"").concat("\n");//Linea personal cabecera
        String reporttitle= monthtoshow.concat("_").toUpperCase().concat(String.valueOf(yeartoshow));
        sumastotalesX = headertext.concat("\n").concat(reporttitle).concat("\n");
        String txtday1 = "", dia0="";
        // Column row; the break-length and break start and end columns follow the descanso and
        // inifindescanso switches. The signature column exists only in this row, since day rows
        // end before it.
        dia0=(getString(R.string.tdia).concat(delimiterlabel).concat(getString(R.string.tentrada)).concat(delimiterlabel).concat(getString(R.string.tsalida)));
        if (descansodentro) {dia0=dia0.concat(delimiterlabel).concat(getString(R.string.tpausa));}
        if (inifindescanso) {dia0=dia0.concat(delimiterlabel).concat(getString(R.string.tinicio)).concat(getString(R.string.tpausa)).concat(delimiterlabel).concat(getString(R.string.tfinal)).concat(getString(R.string.tpausa));}
        dia0=dia0.concat(delimiterlabel).concat(getString(R.string.ttotal)).concat(getString(R.string.thoras));
        if (columnotas) {dia0=dia0.concat(delimiterlabel).concat(getString(R.string.tnotas));}
        if (columfirma) {dia0=dia0.concat(delimiterlabel).concat(getString(R.string.tfirma));}
        sumastotalesX = sumastotalesX.concat("\n").concat(dia0);
        // Day rows run from 1 to diasdelmes; days without records hold empty strings from getdata
        // and give empty fields.
        for (int dia=1;dia<diasdelmes+1;dia++) {
        dia0="\n".concat(String.valueOf(dia)).concat(delimiterlabel).concat(entrada[dia]).concat(delimiterlabel).concat(salida[dia]);
        if (descansodentro) {dia0=dia0.concat(delimiterlabel).concat(tiempdesc[dia]);}
        if (inifindescanso) {dia0=dia0.concat(delimiterlabel).concat(comdesc[dia]).concat(delimiterlabel).concat(findesc[dia]);}
        dia0=dia0.concat(delimiterlabel).concat(horastot[dia]);
        if (columnotas) {dia0=dia0.concat(delimiterlabel).concat(semanaespeciales[dia].replace(delimiterlabel, ""));}
        txtday1=txtday1.concat(dia0);
        }
        sumastotalesX = sumastotalesX.concat(txtday1).concat("\n").concat(getString(R.string.ttotaldelmes).concat(" ").concat(totalMensual)).concat("\n");
        if (notassemana) {
            sumastotalesX = sumastotalesX.concat("\n").concat(specialsfestivos);
        }
        sumastotalesX= sumastotalesX.concat("\n").concat(footertext.replace(delimiterlabel, "")).concat("\n");//Linea personal piepagina
        try {
                File fpath = new File(mFile, nombre_archivo);
                fpath.createNewFile();
                // ISO-8859-1 output: characters it cannot encode are written as question marks.
                OutputStreamWriter fout=new OutputStreamWriter(new FileOutputStream(fpath),
                    StandardCharsets.ISO_8859_1);
                fout.append(sumastotalesX);
                fout.flush();
                fout.close();
        } catch (IOException e) {
                info("File CSV error... " + e);
        }
    // The dialog names the file even after a write error.
    infodoc(nombre_archivo);
    }

    /**
     * Draws the report month on one A4 page, 595 by 842 points, with android.graphics.pdf: header
     * lines at the top, untagged note lines above the footer, the title, a table of diasdelmes
     * rows and the month total. Like generatecsv it needs getdata first and applies the same note
     * tags.
     */
    public void generatepdf() {
        getdata();
        String monthreportpdf;
        monthreportpdf = monthreport.replaceFirst("^0+(?!$)", "");
        final String headertext, footertext;
        String texttitle = monthtoshow.concat(" ").toUpperCase().concat(String.valueOf(yeartoshow));
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        headertext = prefs.getString("header", "");
        footertext = prefs.getString("footer", "");
        String[] headerlines = headertext.split("\n");
        String[] footerlines = footertext.split("\n");
        String[] stringSemana = lanota.split("\n");

        boolean descansodentro, inifindescanso, columnotas, columfirma, notassemana;
        descansodentro=prefs.getBoolean("descanso",true);
        inifindescanso=prefs.getBoolean("inifindescanso",false);
        columnotas=prefs.getBoolean("columnotas",true);
        columfirma=prefs.getBoolean("columfirma",true);
        notassemana=prefs.getBoolean("notassemana",true);
        String nombre_archivo;
        File mFile = new File(String.valueOf(getExternalFilesDir(null)) + "/docs");
        if (!mFile.exists()) {mFile.mkdir();}
        nombre_archivo = String.valueOf(yeartoshow).concat("_").concat(monthtoshow).toUpperCase().concat(".pdf");

        try {
            File fpath = new File(mFile, nombre_archivo);
            fpath.createNewFile();
            FileOutputStream stream=new FileOutputStream(fpath);
            PdfDocument pdfDocument = new PdfDocument();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page myPage1 = pdfDocument.startPage(pageInfo);
            Canvas canvas = myPage1.getCanvas();
            Paint myPaint = new Paint();
            myPaint.setColor(0xff555555);
            myPaint.setTextSize(10);
            myPaint.setTextAlign(Paint.Align.LEFT);
            myPaint.setFakeBoldText(false);
            int x;
            // The loop visits x from 0 to length - 1: the test compares the old x and then
            // increments it.
            for (x=-1;x++<headerlines.length-1;) {
                canvas.drawText(headerlines[x], 40, 50+(x*12), myPaint);
            } 
            for (x=-1;x++<footerlines.length-1;) {
                canvas.drawText(footerlines[x], 40, 750+(x*12), myPaint);
            }
            String[] semanaespeciales = new String[40];
            for (int ix = 0; ix < 40; ix++) {semanaespeciales[ix] = "";}
            // lines tagged (day/month) of this month become the notes of that day
            for (int ix = 0; ix < stringSemana.length; ix++) {
                String noteline = stringSemana[ix];
                for (int n1 = 1; n1 < diasdelmes + 1; n1++) {
                    String testnota = "(".concat(String.valueOf(n1)).concat("/").concat(monthreportpdf).concat(")");
                    if (noteline.contains(testnota)) {
                        semanaespeciales[n1] = noteline.replace(testnota, "");
                        stringSemana[ix] = "";
                    }
                }
            }
            // lines tagged with another month are dropped
            for (int ix = 0; ix < stringSemana.length; ix++) {
                String noteline = stringSemana[ix];
                for (int n2 = 1; n2 < 13; n2++) {
                    String n3 = String.valueOf(n2);
                    if (!monthreportpdf.equals(n3)) {
                        for (int n = 1; n < 32; n++) {
                            String testnota = "(".concat(String.valueOf(n)).concat("/").concat(n3).concat(")");
                            if (noteline.contains(testnota)) {
                                stringSemana[ix] = "";
                            }}}}}
            // At most eight untagged lines are drawn, at y 650 to 734, below the table: with 31
            // days the month total sits at 226 + 31 × 13 = 629.
            if (notassemana) {
                int p1 = 0;
                for (x = -1; x++ < stringSemana.length - 1; ) {
                    String noteline = stringSemana[x];
                    if (!noteline.equals("")) {
                        if (p1 < 8) {
                            canvas.drawText(stringSemana[x], 40, 650 + (p1++ * 12), myPaint);
                        }
                    }}}
            myPaint.setStrokeWidth(1);
            myPaint.setTextSize(11);
            myPaint.setFakeBoldText(true);
            canvas.drawText(texttitle, 40, 180, myPaint);
            myPaint.setFakeBoldText(false);
            myPaint.setTextSize(10);
            // column x positions depend on the optional columns
            int colpausaini=220, colpausafin=270, colfirma=480, colbase=130;
            // Trace with the defaults (break length on, break start and end off, notes and
            // signature on): colbase 130 becomes 180, coltotal 220, colbase 230 and colnext 270;
            // notes start at 270, colfin is 560 and the signature column starts at 480.
            if (descansodentro) {colbase=180;}
            if (inifindescanso) {colpausaini=colbase+40; colpausafin=colbase+90; colbase=colbase+100;}
            int coltotal=colbase+40;
            colbase=colbase+50;
            int colnext=colbase+40;
            int colfin, colnotas;
            // Without notes the table ends at colnext. With a signature but no notes, colbase
            // grows by 80 and the signature column runs from colnext to 40 + colbase, 270 to 350
            // with the other defaults.
            if (columnotas) {colfin=560; colnotas=colnext;} else {colfin=colnext; colnotas=370;}
            if (columfirma) {
                if (columnotas) {colfirma=colfin-80;} else {colbase=colbase+80; colfin=40+colbase; colfirma=colnext;}
            }
            // Headings sit at y 210, with the first word of the two-word headings at 200.
            canvas.drawText(getString(R.string.tdia), 45, 210, myPaint);
            canvas.drawText(getString(R.string.tentrada),75, 210, myPaint);

            canvas.drawText(getString(R.string.tsalida),125, 210, myPaint);
            if (descansodentro) {canvas.drawText(getString(R.string.tpausa), 175, 210, myPaint);}

            if (inifindescanso) {
                canvas.drawText(getString(R.string.tpausa), colpausaini+5, 210, myPaint);
                canvas.drawText(getString(R.string.tpausa), colpausafin+5, 210, myPaint);
                canvas.drawText(getString(R.string.tinicio), colpausaini+5, 200, myPaint);
                canvas.drawText(getString(R.string.tfinal), colpausafin+5, 200, myPaint);
            }
            canvas.drawText(getString(R.string.thoras), coltotal+5, 210, myPaint);
            canvas.drawText(getString(R.string.ttotal), coltotal+5, 200, myPaint);
            if (columnotas) {canvas.drawText(getString(R.string.tnotas), colnotas+5, 210, myPaint);}
            if (columfirma) {canvas.drawText(getString(R.string.tfirma), colfirma+5, 210, myPaint);}
            // Row a is drawn at y 210 + 13a and underlined at 213 + 13a; the total goes one row
            // below the last, 226 + 31 × 13 = 629 for a 31-day month.
            canvas.drawText(getString(R.string.ttotaldelmes).concat(" ").concat(totalMensual), 40, 226+(diasdelmes*13), myPaint);
            myPaint.setColor(0xffaaaaaa);
            // Vertical rules run from the heading underline at 213 to the last row's underline, at
            // the same x positions the texts use.
            int lineend = 213+(diasdelmes*13);
            canvas.drawLine(40, 213, 40, lineend, myPaint);
            canvas.drawLine(70, 213, 70, lineend, myPaint);
            canvas.drawLine(120, 213, 120, lineend, myPaint);
            if (descansodentro) {canvas.drawLine(170, 213, 170, lineend, myPaint);}
            if (inifindescanso) {
                canvas.drawLine(colpausaini, 213, colpausaini, lineend, myPaint);
                canvas.drawLine(colpausafin, 213, colpausafin, lineend, myPaint);
            }
            canvas.drawLine(coltotal, 213, coltotal, lineend, myPaint);
            if (columnotas) {canvas.drawLine(colnotas, 213, colnotas, lineend, myPaint);}
            if (columfirma) {canvas.drawLine(colfirma, 213, colfirma, lineend, myPaint);}
            canvas.drawLine(colfin, 213, colfin, lineend, myPaint);
            canvas.drawLine(40, 213, colfin, 213, myPaint);

            String sspaint;
            for (int a=1;a<diasdelmes+1;a++) {
                myPaint.setColor(Color.BLACK);
                sspaint = Integer.toString(a);
                canvas.drawText(sspaint, 45, 210+(a*13) , myPaint);
                canvas.drawText(entrada[a], 75, 210+(a*13), myPaint);
                canvas.drawText(salida[a], 125, 210+(a*13), myPaint);
                if (descansodentro) {canvas.drawText(tiempdesc[a], 175, 210+(a*13), myPaint);}
                if (inifindescanso) {
                    canvas.drawText(comdesc[a], colpausaini+5, 210+(a*13), myPaint);
                    canvas.drawText(findesc[a], colpausafin+5, 210+(a*13), myPaint);
                }
                canvas.drawText(horastot[a], coltotal+5, 210+(a*13), myPaint);
                // Notes are cut at about 5 points per character: with the defaults the column is
                // 480 - 270 = 210 wide, so saltotxt is 41 and longer notes show 41 characters
                // followed by three dots.
                if (columnotas) {
                    int saltotxt;
                    int coltxt;
                    if(columfirma) {
                        coltxt=(colfin-80)-colnotas;
                    }else{
                        coltxt=colfin-colnotas;
                    }
                    saltotxt=(coltxt/5)-1;
                    String nametxtcell;
                    if (semanaespeciales[a].length() > saltotxt) {
                        nametxtcell = semanaespeciales[a].substring(0, saltotxt) + "...";
                    } else {
                        nametxtcell = semanaespeciales[a];
                    }   
                    canvas.drawText(nametxtcell, colnotas+5, 210+(a*13), myPaint);
                }
                myPaint.setColor(0xffaaaaaa);
                canvas.drawLine(40, 213+(a*13), colfin, 213+(a*13), myPaint);
            }
            // Only one page is made; 31 rows end above the notes block, so a whole month fits.
            pdfDocument.finishPage(myPage1);
            pdfDocument.writeTo(stream);
            pdfDocument.close();
            stream.close();
        } catch (IOException e) {
            info(e.toString());
        }
    infodoc(nombre_archivo);
    }

    /**
     * Gathers the report month for generatecsv and generatepdf: the day count, the joined week
     * notes in lanota, the per-day times in the column arrays, and totalMensual. The month is
     * monthreport of year yeartoshow.
     */
    private void getdata() {
        for (int j=0;j<40;j++) {entrada[j] = "";}
        for (int j=0;j<40;j++) {comdesc[j] = "";}
        for (int j=0;j<40;j++) {findesc[j] = "";}
        for (int j=0;j<40;j++) {tiempdesc[j] = "";}
        for (int j=0;j<40;j++) {salida[j] = "";}
        for (int j=0;j<40;j++) {horastot[j] = "";}
        lanota="";

        int yearbk = yeartoshow;
        int weeknotatoshow, yearcheck, yearcheknotas;
        Calendar numdays = Calendar.getInstance();
        // Day 1 first, so today's day of the month does not roll the report month over.
        numdays.set(Calendar.DAY_OF_MONTH, 1);
        // getTimeInMillis resolves day and year before the month is set, and getActualMaximum then
        // gives 28 to 31, for example 29 for February in a leap year.
        numdays.set(Calendar.YEAR, yeartoshow);
        numdays.getTimeInMillis();
        numdays.set(Calendar.MONTH, Integer.parseInt(monthreport)-1);
        diasdelmes =  numdays.getActualMaximum(Calendar.DAY_OF_MONTH);
        numdays.set(Calendar.DAY_OF_MONTH, diasdelmes);

        // The week numbers of the last day and of days 1, 8, 15, 22 and 29 cover every week that
        // can hold days of the month. Their notes are joined into lanota.
        weeknotatoshow = numdays.get(Calendar.WEEK_OF_YEAR);
        numdays.set(Calendar.DAY_OF_MONTH, 1);
        int semxinc1 = numdays.get(Calendar.WEEK_OF_YEAR);
        numdays.set(Calendar.DAY_OF_MONTH, 8);
        int semxinc2 = numdays.get(Calendar.WEEK_OF_YEAR);
        numdays.set(Calendar.DAY_OF_MONTH, 15);
        int semxinc3 = numdays.get(Calendar.WEEK_OF_YEAR);
        numdays.set(Calendar.DAY_OF_MONTH, 22);
        int semxinc4 = numdays.get(Calendar.WEEK_OF_YEAR);
        numdays.set(Calendar.DAY_OF_MONTH, 29);
        int semxinc6 = numdays.get(Calendar.WEEK_OF_YEAR);
        // Week numbers restart at 1 each year, so a day 1 in week 52 or 53 uses the previous
        // year's note key and a last day in week 1 uses the next year's; the weeks of days 8, 15
        // and 22 use the shown year.
        yearcheknotas=yearcheck=yearbk;
        if (semxinc1>51) {yearcheck=yearbk-1;}
        if (weeknotatoshow==1) {yearcheknotas=yearbk+1;}
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        final String flnweek1, flnweek2, flnweek3, flnweek4, flnweek5;
        // Each non-empty note is appended after a line break, so lanota begins with one; its lines
        // are split and matched against tags by the report builders.
        String bnota1= String.format(Locale.getDefault(), "%04d%02d__N", yearcheck,semxinc1);
        flnweek1 = prefs.getString(bnota1, "");
        if (!flnweek1.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota1, "")));}
        String bnota2= String.format(Locale.getDefault(), "%04d%02d__N", yearbk,semxinc2);
        flnweek2 = prefs.getString(bnota2, "");
        if (!flnweek2.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota2, "")));}
        String bnota3= String.format(Locale.getDefault(), "%04d%02d__N", yearbk,semxinc3);
        flnweek3 = prefs.getString(bnota3, "");
        if (!flnweek3.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota3, "")));}
        String bnota4= String.format(Locale.getDefault(), "%04d%02d__N", yearbk,semxinc4);
        flnweek4 = prefs.getString(bnota4, "");
        if (!flnweek4.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota4, "")));}
        String bnota6= String.format(Locale.getDefault(), "%04d%02d__N", yearbk,semxinc6);
        // Read when the month has a day 29 in a week apart from the last day's.
        if (diasdelmes>28 && semxinc6!=weeknotatoshow) {
            final String flnweek6 = prefs.getString(bnota6, "");
            if (!flnweek6.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota6, "")));}
        }
        String bnota5= String.format(Locale.getDefault(), "%04d%02d__N", yearcheknotas,weeknotatoshow);
        // The last day's week is read only when it differs from day 22's, since that key was
        // already read above otherwise.
        if (semxinc4!=weeknotatoshow) {
            flnweek5 = prefs.getString(bnota5, "");
            if (!flnweek5.equals("")) {lanota=lanota.concat("\n".concat(prefs.getString(bnota5, "")));}
        }

        long[] datasave = new long[40];
        long t1,t2,t3,t4,t5,t6,t7;
        String totaltime;
        for (int i=0;i<40;i++) {datasave[i] = 0;}
        int numsem=1;
        yearcheck=yearbk;
        int postfinal=54; 
        // weeks of the previous, current and next year that may hold days of this month
        for (int i1=1;i1<4;i1++) {
            if (i1==1) {numsem=47;postfinal=54;yearcheck=yearbk-1;}
            if (i1==2) {numsem=1;postfinal=54;yearcheck=yearbk;}
            if (i1==3) {numsem=1;postfinal=6;yearcheck=yearbk+1;}
            for (int sem=numsem;sem<postfinal;sem++) {
                for (int i=0;i<7;i++) {
        int j=(i*4);
        // Cell 1 decides the day: only records whose first cell falls in the report month and year
        // are used, and the day of month comes from that timestamp.
        t1 = prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck,sem, (1+j)), 0);
        if (String.format(Locale.getDefault(), "%1$tm", t1).equals(monthreport)
                && String.format(Locale.getDefault(), "%1$tY", t1).equals(String.valueOf(yeartoshow))) {
        t2 = (prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck,sem,(2+j)), 0));
        t3 = (prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck,sem,(3+j)), 0));
        t4 = (prefs.getLong(String.format(Locale.getDefault(), "%04d%02d%02dT", yearcheck,sem,(4+j)), 0));
        // Worked time as in computetimes: two spans, each dropped when negative or over a day,
        // summed in seconds.
        t5 = (t2-t1);
        t6 = (t4-t3);
        if (t5<0 ||t5>86400000) {t5=0;}
        if (t6<0 ||t6>86400000) {t6=0;}
        t7 = (t5+t6)/1000;
        totaltime = String.format(Locale.getDefault(), "%02d" , (t7/3600)) + ":" + (String.format( Locale.getDefault(), "%02d" , ((t7%3600)/60)));
        String dayofmonth =  String.format(Locale.getDefault(), "%1$te",t1);
        datasave[Integer.parseInt(dayofmonth)] = t7;
        String horaentrada,horacomdesc,horafindesc,horasalida,pausaDentroSimple;
        horaentrada = String.format(Locale.getDefault(), "%tH:%tM",t1,t1); //hora entrada
        horacomdesc="";
        horafindesc="";
        // Break start and end are filled only when cell 3 holds a time; the break length is cell 3
        // minus cell 2 under the same range rule.
        if (t3!=0) {
            horacomdesc = String.format(Locale.getDefault(), "%tH:%tM", t2, t2);  //hora salida comida
            horafindesc = String.format(Locale.getDefault(), "%tH:%tM", t3, t3);  //hora vuelta comida
        }
        long tpausa = t3-t2;
        if (tpausa<0 ||tpausa>86400000) {tpausa=0;}
        tpausa = tpausa/1000;
        pausaDentroSimple=String.format( Locale.getDefault(), "%02d" , (tpausa/3600)) + ":" + (String.format( Locale.getDefault(), "%02d" , ((tpausa%3600)/60)));
        // Exit is cell 4, or cell 2 when only the morning span exists, or empty when neither is
        // set.
        if (t4==0) {
            if (t2==0) {
                horasalida = "";
            } else {
                horasalida = String.format(Locale.getDefault(), "%tH:%tM", t2, t2);
            }}else{
            horasalida = String.format(Locale.getDefault(), "%tH:%tM", t4, t4);
        }

        int savenumberday=Integer.parseInt(dayofmonth);
        entrada[savenumberday]=(horaentrada);
        comdesc[savenumberday]=(horacomdesc);
        findesc[savenumberday]=(horafindesc);
        tiempdesc[savenumberday]=(pausaDentroSimple);
        salida[savenumberday]=(horasalida);
        horastot[savenumberday]=(totaltime);
        }
       }
      }
     }
        // Summing datasave by day means a day met twice in the scan counts once, with its last
        // value.
        long sumtotalmonth = 0;
        for (int i5=0;i5<40;i5++){sumtotalmonth=sumtotalmonth+datasave[i5];}
        totalMensual = String.format(Locale.getDefault(), "%02d" , (sumtotalmonth / 3600)) + ":" + (String.format( Locale.getDefault(), "%02d" , ((sumtotalmonth % 3600) / 60)));
    }
}
