/*
 * Runs the game's settings screen. onCreate stops the engine, copies the shared game object's
 * settings into this activity's fields, and fills a list of option rows. A long press on the time
 * control row opens a context menu, which leads to per-game or per-move time dialogs that write
 * straight into game. The done button runs applySettings: it compares each copy with the live game
 * value, sends text commands to the engine for what changed, updates board orientation, bitmaps or
 * the game in progress, saves settings to the "Dosa" preferences and finishes. Back instead writes
 * every copy into game again, which undoes values changed while the screen was open.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Holds the entry-time copies of the settings and the list's view state; game remains the live
 * store that the dialogs below write into.
 */
public class Option extends BaseActivity {

    /**
     * Entry-time copies of game settings, used only for the before/after comparison and the
     * restore on back. Several names differ from the game field they copy, such as levelDetail
     * holding game.searchDepth. Always pair them by the assignments in onCreate, not by
     * name.
     */
    int level;
    int levelDetail;
    int style;
    int humanPlays;
    int blueSetting;
    int redSetting;
    int mistakeCount;
    boolean mistake;
    boolean timeLimitToHuman;
    boolean timeLimitToHumanBoth;
    int timeLimitMode;
    int totalTime;
    int maxCountdown;
    int maxCountdownNumber;
    int moveTime;
    int autoMoveTimeSpan;
    /**
     * Spinner or list positions chosen in the time dialogs. They live in fields because anonymous
     * listeners update them and okListener reads them later. timeLimitIndex is shared by the
     * countdown spinner of the per-game dialog and the per-move list, so whichever dialog ran last
     * leaves its position there.
     */
    int freeTimeIndex;
    int timeLimitIndex;
    int countdownIndex;
    int candidateCount;
    int giboSetting;
    int giboInputFormat;

    boolean autoGiboSave;
    boolean autoOpenedGiboSave;
    boolean annotSound;
    boolean randomPojin;

    boolean hanDownSide;
    boolean longGibo;
    boolean pojinBook;
    boolean recordTimeBoth;
    int janggunVoice;
    String userName = "";
    String site = "";

    /**
     * Created in onCreate and registered there for the context menu that opens the time dialogs.
     */
    ListView list;
    SettingsAdapter adapter;
    /**
     * Same object as game.boardView, kept so applySettings can call layoutPieces and invalidate
     * after orientation, gibo view or board image changes.
     */
    JanggiBoardView boardView;
    ArrayList<OptionItem> items;

    int skin;
    int board;
    boolean resignAllowed;
    boolean showThinking;
    boolean showThinkingInViewMode;
    boolean bigjangAllowed;
    boolean repetitionAllowed;
    boolean ponder;
    boolean learn;
    boolean humanUpside;
    boolean sound;
    boolean isCountdownStarted;
    boolean voiceCallsOn;
    int pieceForm;
    boolean showLastForm;
    boolean moveLocked;
    boolean waitingAnalysis;
    boolean checkShown;
    boolean alwaysUndoOnce;
    boolean tryVarHumanBoth;
    boolean thinkingSuppressed;
    int moveSound;

    int selectedMoveSoundId;
    int captureSound;
    int selectedCaptureSoundId;
    boolean showScore;
    boolean notifyMate;

    /**
     * Builds the per-game time dialog from R.layout.timepergame. Each of its three spinners starts
     * at the position matching the current game value and records later picks in a field. Only OK
     * copies the picks into game and sets timeLimitMode to 0.
     */
    void showTimePerGameDialog(final Context context) {
        LinearLayout timeLayout = (LinearLayout) View.inflate(context, R.layout.timepergame, null);

        Spinner freeTimeSpinner = (Spinner) timeLayout.findViewById(R.id.freetime);
        Spinner maxCountdownSpinner = timeLayout.findViewById(R.id.maxcountdown);
        Spinner maxCountdownNumberSpinner = timeLayout.findViewById(R.id.maxcountdown_number);

        // Maps minutes to a spinner position; for example, 15 minutes gives position 3. A value
        // not in the list leaves freeTimeIndex as it was.
        if (game.totalTimeMinutes == 0)
            freeTimeIndex = 0;
        else if (game.totalTimeMinutes == 5)
            freeTimeIndex = 1;
        else if (game.totalTimeMinutes == 10)
            freeTimeIndex = 2;
        else if (game.totalTimeMinutes == 15)
            freeTimeIndex = 3;
        else if (game.totalTimeMinutes == 20)
            freeTimeIndex = 4;
        else if (game.totalTimeMinutes == 30)
            freeTimeIndex = 5;
        else if (game.totalTimeMinutes == 60)
            freeTimeIndex = 6;

        // R.array.freetime must list the same seven entries, in the same order, as the freeTime array
        // in okListener. Each spinner position indexes that int array directly.
        ArrayAdapter<CharSequence> freeTimeAdapter = ArrayAdapter.createFromResource(context, R.array.freetime, android.R.layout.simple_spinner_item);
        freeTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freeTimeSpinner.setAdapter(freeTimeAdapter);
        freeTimeSpinner.setSelection(freeTimeIndex);
        freeTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                freeTimeIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Maps the countdown length in seconds to a spinner position; for example, 30 seconds
        // gives position 2. An unlisted value leaves timeLimitIndex at whatever the last dialog
        // stored. The same six values, in the same order, form the timeLimit array in okListener.
        if (game.countdownSeconds == 10)
            timeLimitIndex = 0;
        else if (game.countdownSeconds == 20)
            timeLimitIndex = 1;
        else if (game.countdownSeconds == 30)
            timeLimitIndex = 2;
        else if (game.countdownSeconds == 40)
            timeLimitIndex = 3;
        else if (game.countdownSeconds == 50)
            timeLimitIndex = 4;
        else if (game.countdownSeconds == 60)
            timeLimitIndex = 5;

        // R.array.maxcountdown must list six entries in the order of that timeLimit array, because
        // the spinner position is used as the array index.
        ArrayAdapter<CharSequence> timeLimitAdapter = ArrayAdapter.createFromResource(context, R.array.maxcountdown, android.R.layout.simple_spinner_item);
        timeLimitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxCountdownSpinner.setAdapter(timeLimitAdapter);
        maxCountdownSpinner.setSelection(timeLimitIndex);
        maxCountdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                timeLimitIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // countdownTimes counts from 1 and spinner positions count from 0, so 3 countdowns select
        // position 2 and okListener adds the 1 back.
        countdownIndex = game.countdownTimes - 1;

        ArrayAdapter<CharSequence> maxCountdownNumberAdapter = ArrayAdapter.createFromResource(context, R.array.maxcountdown_number, android.R.layout.simple_spinner_item);
        maxCountdownNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxCountdownNumberSpinner.setAdapter(maxCountdownNumberAdapter);
        maxCountdownNumberSpinner.setSelection(countdownIndex);
        maxCountdownNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                countdownIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs only for the button labelled OK. Dismissing any other way leaves game unchanged,
        // even though the index fields may already hold new positions.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position to minutes; for example, freeTimeIndex 4 gives 20 minutes, and 0 means no
                // free time.
                int[] freeTime = {0, 5, 10, 15, 20, 30, 60};
                game.totalTimeMinutes = freeTime[freeTimeIndex];
                // For example, timeLimitIndex 5 gives 60-second countdowns.
                int[] timeLimit = {10, 20, 30, 40, 50, 60};
                game.countdownSeconds = timeLimit[timeLimitIndex];
                game.countdownTimes = countdownIndex + 1;
                // Mode 0 is what onCreateContextMenu ticks as time per game; applySettings resends
                // time control when the mode differs from its entry value.
                game.timeLimitMode = 0;
            }
        };

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(context);
        timeBuilder.setTitle(context.getString(R.string.time_per_game));
        timeBuilder.setView(timeLayout);
        // The OK label sits on the negative button and carries okListener. The positive button is
        // labelled cancel and has no listener, so it only dismisses the dialog.
        timeBuilder.setNegativeButton(context.getString(R.string.ok), okListener);
        timeBuilder.setPositiveButton(context.getString(R.string.cancel), null);
        // show returns at once; game changes later, inside okListener, after this method has
        // returned.
        timeBuilder.show();
    }

    /**
     * Shows a single-choice list of per-move limits. Tapping a row only moves timeLimitIndex; OK
     * writes the seconds, sets timeLimitMode to 1 and clears timeLimitToHumanBoth.
     */
    void showTimePerMoveDialog(final Context context) {

        // Maps seconds to one of twelve list positions, from 1 up to 600; for example, 60 seconds
        // is position 9. Any other value, such as 45, falls back to position 2, so pressing OK
        // without a tap stores 3 seconds.
        if (game.moveTimeSeconds == 1)
            timeLimitIndex = 0;
        else if (game.moveTimeSeconds == 2)
            timeLimitIndex = 1;
        else if (game.moveTimeSeconds == 3)
            timeLimitIndex = 2;
        else if (game.moveTimeSeconds == 4)
            timeLimitIndex = 3;
        else if (game.moveTimeSeconds == 5)
            timeLimitIndex = 4;
        else if (game.moveTimeSeconds == 10)
            timeLimitIndex = 5;
        else if (game.moveTimeSeconds == 15)
            timeLimitIndex = 6;
        else if (game.moveTimeSeconds == 20)
            timeLimitIndex = 7;
        else if (game.moveTimeSeconds == 30)
            timeLimitIndex = 8;
        else if (game.moveTimeSeconds == 60)
            timeLimitIndex = 9;
        else if (game.moveTimeSeconds == 300)
            timeLimitIndex = 10;
        else if (game.moveTimeSeconds == 600)
            timeLimitIndex = 11;
        else
            timeLimitIndex = 2;


        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Must match R.array.timelimitpermove entry for entry, because the tapped row's
                // index is used here directly.
                int[] timeLimitPerMove = {1, 2, 3, 4, 5, 10, 15, 20, 30, 60, 300, 600};
                game.moveTimeSeconds = timeLimitPerMove[timeLimitIndex];
                game.timeLimitMode = 1;
                // If this flag was on at entry, clearing it makes applySettings see a change, and
                // applySettings then copies false into recordTimeBoth.
                game.timeLimitToHumanBoth = false;
            }
        };

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(context);
        timeBuilder.setTitle(context.getString(R.string.time_per_move));
        // The checked row starts at the timeLimitIndex worked out above. Tapping a row records it
        // but does not close the dialog; the OK button does.
        timeBuilder.setSingleChoiceItems(R.array.timelimitpermove, timeLimitIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeLimitIndex = which;
            }
        });
        timeBuilder.setNegativeButton(context.getString(R.string.ok), okListener);
        timeBuilder.setPositiveButton(context.getString(R.string.cancel), null);
        timeBuilder.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // this is the activity, used as each dialog's Context.
        int itemId = item.getItemId();

        // Every item other than timepergame_menu opens the per-move dialog, and true is returned
        // for all, so no item selection here reaches the superclass.
        if (itemId == R.id.timepergame_menu)
            showTimePerGameDialog(this);
        else
            showTimePerMoveDialog(this);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast assumes the menu comes from an AdapterView row, which holds for the list
        // registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Position 8 is the time control entry of the list
        if (view.getId() == R.id.list && info.position == 8) {
            // Positions count from 0 over the rows built in onCreate, section titles included.
            // Adding or removing a row before the time control entry moves it off position 8 and
            // stops this menu appearing on it.
            MenuInflater inflater = getMenuInflater();
            menu.setHeaderTitle(R.string.timelimit);
            inflater.inflate(R.menu.option_timelimit, menu);

            // Ticks the mode in effect now; any mode other than 0 ticks the per-move item.
            if (game.timeLimitMode == 0)
                menu.findItem(R.id.timepergame_menu).setChecked(true);
            else
                menu.findItem(R.id.timepermove_menu).setChecked(true);
        }
    }

    /**
     * Cancels at once when no board view exists. Otherwise it shows the list layout and title bar,
     * stops the engine, copies the settings into fields and builds the option rows in display
     * order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // applySettings calls methods on the board view, so without one the screen returns
        // RESULT_CANCELED before any layout is set.
        if (game.boardView == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.list);
        game.isWaitingEngine = true;
        // doneClickListener is a field initialised when the activity is constructed, so it already
        // exists when it is passed here.
        game.setupTitleBar(this, doneClickListener, R.string.option, -1, R.string.done);
        boardView = game.boardView;
        game.stopEngine();
        // Copies every setting the screen may touch. applySettings compares against these and
        // onBackPressed writes them back, so a new setting needs a line here and in both of those
        // methods.
        humanPlays = game.humanPlays;
        blueSetting = game.blueSetting;
        redSetting = game.redSetting;
        randomPojin = game.randomPojin;
        level = game.level;
        levelDetail = game.searchDepth;
        style = game.engineStyle;
        mistakeCount = game.mistakeLevel;
        mistake = game.isMistakeOn;
        timeLimitToHuman = game.timeLimitToHuman;
        timeLimitToHumanBoth = game.timeLimitToHumanBoth;
        timeLimitMode = game.timeLimitMode;
        maxCountdown = game.countdownSeconds;
        maxCountdownNumber = game.countdownTimes;
        totalTime = game.totalTimeMinutes;
        moveTime = game.moveTimeSeconds;
        candidateCount = game.candidateCount;
        giboSetting = game.giboSetting;
        autoGiboSave = game.autoGiboSave;
        autoOpenedGiboSave = game.autoOpenedGiboSave;
        annotSound = game.annotSound;
        showScore = game.showScore;
        autoMoveTimeSpan = game.autoMoveTimeSpan;
        hanDownSide = game.isHanDownSide;
        giboInputFormat = game.inputFormat;
        longGibo = game.longGibo;
        recordTimeBoth = game.recordTimeBoth;
        skin = game.skin;
        board = game.boardImageIndex;
        resignAllowed = game.resignAllowed;
        showThinking = game.showThinking;
        showThinkingInViewMode = game.showThinkingInView;
        bigjangAllowed = game.bigjangAllowed;
        repetitionAllowed = game.repetitionAllowed;
        pojinBook = game.pojinBook;
        ponder = game.ponder;
        learn = game.learn;
        humanUpside = game.humanUpside;
        sound = game.soundOn;
        isCountdownStarted = game.isCountdownStarted;
        voiceCallsOn = game.voiceCallsOn;
        showLastForm = game.showLastForm;
        moveLocked = game.isMoveLocked;
        waitingAnalysis = game.isWaitingAnalysis;
        tryVarHumanBoth = game.tryVarHumanBoth;
        thinkingSuppressed = game.thinkingSuppressed;
        pieceForm = game.pieceForm;
        janggunVoice = game.janggunVoice;
        moveSound = game.moveSoundChoice;
        selectedMoveSoundId = game.selectedMoveSoundId;
        captureSound = game.captureSoundChoice;
        selectedCaptureSoundId = game.selectedCaptureSoundId;
        notifyMate = game.showMateCount;
        checkShown = game.isCheckShown;
        userName = game.playerInfo.userName;
        site = game.playerInfo.siteName;
        alwaysUndoOnce = game.alwaysUndoOnce;

        // Rows are appended in display order, and an item's index in this list is the position
        // onCreateContextMenu tests. Rows whose first argument is 0 are section titles with null
        // description and value. Rows passing R.id.checkbox get an empty value string. The
        // capacity is only a starting size.
        items = new ArrayList<>(43);
        OptionItem t = new OptionItem(0, getString(R.string.player_setting), null, 0, null, 0, 0);
        items.add(t);
        String val = null;

        // humanPlays 0 is blue, 1 is red, 2 is both human, and any other value is shown as computer
        // on both sides.
        if (game.humanPlays == 0) {
            val = getString(R.string.player_blue);
        } else if (game.humanPlays == 1) {
            val = getString(R.string.player_red);
        } else if (game.humanPlays == 2) {
            val = getString(R.string.player_both);
        } else {
            val = getString(R.string.player_computer_both);
        }
        items.add(new OptionItem(1, getString(R.string.player), getString(R.string.player_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        // blueSetting and redSetting use the same mapping onto four labels: 0, 1 and 2 have their
        // own, and every other value shows the fourth.
        if (game.blueSetting == 0) {
            val = getString(R.string.msms);
        } else if (game.blueSetting == 1) {
            val = getString(R.string.smsm);
        } else if (game.blueSetting == 2) {
            val = getString(R.string.mssm);
        } else {
            val = getString(R.string.smms);
        }
        items.add(new OptionItem(1, getString(R.string.player_blue_setting), getString(R.string.player_blue_setting_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        if (game.redSetting == 0) {
            val = getString(R.string.msms);
        } else if (game.redSetting == 1) {
            val = getString(R.string.smsm);
        } else if (game.redSetting == 2) {
            val = getString(R.string.mssm);
        } else {
            val = getString(R.string.smms);
        }
        items.add(new OptionItem(1, getString(R.string.player_red_setting), getString(R.string.player_red_setting_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));
        items.add(new OptionItem(3, getString(R.string.player_random_setting), getString(R.string.player_random_setting_desc), 0, "", 0, R.id.checkbox));
        t = new OptionItem(0, getString(R.string.level), null, 0, null, 0, 0);
        items.add(t);

        // Levels 0 to 3 have their own labels, and any other value, including 4, shows the highest
        // level label.
        if (game.level == 0)
            val = getString(R.string.lowest_level);
        else if (game.level == 1)
            val = getString(R.string.low_level);
        else if (game.level == 2)
            val = getString(R.string.middle_level);
        else if (game.level == 3)
            val = getString(R.string.high_level);
        else
            val = getString(R.string.highest_level);
        items.add(new OptionItem(1, getString(R.string.level_computer), getString(R.string.level_computer_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        // Styles 0 and 1 have their own labels, and every other value shows the third.
        if (game.engineStyle == 0) {
            val = getString(R.string.level_style_po);
        } else if (game.engineStyle == 1) {
            val = getString(R.string.level_style_sang);
        } else {
            val = getString(R.string.level_style_abnormal);
        }
        items.add(new OptionItem(1, getString(R.string.level_style), getString(R.string.level_style_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));
        // This is position 8, counted from the title row at 0. It has no value text and is reached
        // through the context menu registered at the end of onCreate.
        items.add(new OptionItem(4, getString(R.string.level_time_control), getString(R.string.level_time_control_desc), R.drawable.lessthan, "", 0, R.drawable.greaterthan));

        items.add(new OptionItem(3, getString(R.string.level_ponder), getString(R.string.level_ponder_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.level_timelimit_tohuman), getString(R.string.level_timelimit_tohuman_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.level_mistake), getString(R.string.level_mistake_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.level_book), getString(R.string.level_book_desc), 0, "", 0, R.id.checkbox));
        t = new OptionItem(0, getString(R.string.gibo), null, 0, null, 0, 0);
        items.add(t);

        if (game.giboSetting == 0) {
            val = getString(R.string.gibo_nochange);
        } else if (game.giboSetting == 1) {
            val = getString(R.string.gibo_msms);
        } else if (game.giboSetting == 2) {
            val = getString(R.string.gibo_smsm);
        }
        items.add(new OptionItem(1, getString(R.string.gibo_view), getString(R.string.gibo_view_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));
        items.add(new OptionItem(3, getString(R.string.gibo_red_downside), getString(R.string.gibo_red_downside_desc), 0, "", 0, R.id.checkbox));
        if (game.inputFormat == 0)
            val = getString(R.string.new_coord);
        else if (game.inputFormat == 1)
            val = getString(R.string.old_coord);
        else if (game.inputFormat == 2)
            val = getString(R.string.english_coord);
        items.add(new OptionItem(1, getString(R.string.gibo_coord), getString(R.string.gibo_coord_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        // The automove and user info rows pass kind 4 like the time control row, but with no
        // lessthan drawable.
        items.add(new OptionItem(4, getString(R.string.gibo_automove), getString(R.string.gibo_automove_desc), 0, "", 0, R.drawable.greaterthan));
        items.add(new OptionItem(3, getString(R.string.gibo_autosave), getString(R.string.gibo_autosave_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.gibo_internet_autosave), getString(R.string.gibo_internet_autosave_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.gibo_notify_annot), getString(R.string.gibo_notify_annot_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(4, getString(R.string.gibo_user_info), getString(R.string.gibo_user_info_desc), 0, "", 0, R.drawable.greaterthan));
        t = new OptionItem(0, getString(R.string.appear), null, 0, null, 0, 0);
        items.add(t);

        // Skin numbers are checked from 5 for blue down to 0 for white.
        if (game.skin == 5)
            val = getString(R.string.appear_blue);
        else if (game.skin == 4)
            val = getString(R.string.appear_green);
        else if (game.skin == 3)
            val = getString(R.string.appear_skyblue);
        else if (game.skin == 2)
            val = getString(R.string.appear_gray);
        else if (game.skin == 1)
            val = getString(R.string.appear_yellow);
        else if (game.skin == 0)
            val = getString(R.string.appear_white);
        items.add(new OptionItem(1, getString(R.string.appear_color), getString(R.string.appear_color_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        // Each board index picks a small thumbnail drawable for the row. applySettings later
        // decodes the full-size image with the same number; for example, index 1 gives board2s
        // here and board2 there.
        if (game.boardImageIndex == 0)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board1s, R.drawable.greaterthan));
        else if (game.boardImageIndex == 1)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board2s, R.drawable.greaterthan));
        else if (game.boardImageIndex == 2)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board3s, R.drawable.greaterthan));
        else if (game.boardImageIndex == 3)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board4s, R.drawable.greaterthan));
        else if (game.boardImageIndex == 4)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board5s, R.drawable.greaterthan));
        else if (game.boardImageIndex == 5)
            items.add(new OptionItem(2, getString(R.string.appear_board), getString(R.string.appear_board_desc), R.drawable.lessthan, "", R.drawable.board6s, R.drawable.greaterthan));

        if (game.janggunVoice == 0)
            val = getString(R.string.appear_sound_man);
        else if (game.janggunVoice == 1)
            val = getString(R.string.appear_sound_woman);
        items.add(new OptionItem(1, getString(R.string.appear_sound_voice), getString(R.string.appear_sound_voice_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        if (game.moveSoundChoice == 0)
            val = getString(R.string.appear_sound_first);
        else if (game.moveSoundChoice == 1)
            val = getString(R.string.appear_sound_second);
        else if (game.moveSoundChoice == 2)
            val = getString(R.string.appear_sound_third);
        items.add(new OptionItem(1, getString(R.string.appear_sound_move), getString(R.string.appear_sound_move_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));

        if (game.captureSoundChoice == 0)
            val = getString(R.string.appear_sound_first);
        else if (game.captureSoundChoice == 1)
            val = getString(R.string.appear_sound_second);
        else if (game.captureSoundChoice == 2)
            val = getString(R.string.appear_sound_third);
        items.add(new OptionItem(1, getString(R.string.appear_sound_capture), getString(R.string.appear_sound_capture_desc), R.drawable.lessthan, val, 0, R.drawable.greaterthan));
        items.add(new OptionItem(3, getString(R.string.misc_sound), getString(R.string.misc_sound_desc), 0, "", 0, R.id.checkbox));
        t = new OptionItem(0, getString(R.string.misc), null, 0, null, 0, 0);
        items.add(t);
        items.add(new OptionItem(3, getString(R.string.misc_resign_allowed), getString(R.string.misc_resign_allowed_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_bigjang), getString(R.string.misc_bigjang_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_rep_allowed), getString(R.string.misc_rep_allowed_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_always_undo_once), getString(R.string.misc_always_undo_once_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_show_thinking), getString(R.string.misc_show_thinking_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_show_thinking_gibo), getString(R.string.misc_show_thinking_gibo_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_tryvar_humanboth), getString(R.string.misc_tryvar_humanboth_desc), 0, "", 0, R.id.checkbox));

        items.add(new OptionItem(3, getString(R.string.appear_show_score), getString(R.string.appear_show_score_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_edit_end), getString(R.string.misc_edit_end_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_human_upside), getString(R.string.misc_human_upside_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_notify_mate), getString(R.string.misc_notify_mate_desc), 0, "", 0, R.id.checkbox));
        items.add(new OptionItem(3, getString(R.string.misc_game_clock), getString(R.string.misc_game_clock_desc), 0, "", 0, R.id.checkbox));
        // The adapter is given the same list object, so items and the adapter share their rows.
        adapter = new SettingsAdapter(this, items);
        list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(Color.BLACK));
        list.setDividerHeight(2);
        // A transparent selector removes the default highlight on pressed rows.
        list.setSelector(android.R.color.transparent);
        game.applyListBackground(list);
        // Registering the list sends long presses on its rows to onCreateContextMenu.
        registerForContextMenu(list);
    }

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        // Only the view with id done runs applySettings; other clicks routed here do nothing.
        public void onClick(View v) {
            if (v.getId() == R.id.done)
                applySettings();
        }
    };

    /**
     * Puts the edited settings into effect. Each block compares an entry-time field with the live
     * game value and acts only on a change; the mistake block is the exception and always sends a
     * command. Order matters: the humanUpside flip is set before the gibo block, which can
     * overwrite flipped. A new game from a setup change starts before the side-change block runs.
     * It ends by saving settings and finishing with RESULT_OK.
     */
    void applySettings() {
        // A level or style change sends the current level, then verbose 10000 for level 4 and
        // verbose 0 otherwise. For example, moving from level 2 to 4 sends "level 4" and then
        // "verbose 10000", each ending in a newline.
        if (level != game.level || style != game.engineStyle) {
            game.updatePlayerNames();
            game.sendCommand(String.format("level %d\n", game.level));

            if (game.level != 4)
                game.sendCommand("verbose 0\n");
            else
                game.sendCommand("verbose 10000\n");
        }

        if (learn != game.learn) {
            if (game.learn)
                game.sendCommand("learn on\n");
            else
                game.sendCommand("learn off\n");
        }

        // A change in any of these seven values, searchDepth included, triggers a single
        // sendTimeControl call, even when several of them changed.
        if (level != game.level || timeLimitMode != game.timeLimitMode || totalTime != game.totalTimeMinutes || maxCountdown != game.countdownSeconds || maxCountdownNumber != game.countdownTimes || moveTime != game.moveTimeSeconds || levelDetail != game.searchDepth) {
            game.sendTimeControl();
        }

        // Changing the countdown count resets the countdown periods each side has used.
        if (maxCountdownNumber != game.countdownTimes) {
            game.hanCountdownUsed = 0;
            game.choCountdownUsed = 0;
        }

        // Runs on every apply. With mistakes on below level 4, mistakeLevel is forced to 5 and
        // "mistake 5" is sent. At level 4, or with mistakes off, "mistake 0" is sent and
        // mistakeLevel keeps its value.
        if (game.isMistakeOn) {
            if (game.level != 4) {
                game.mistakeLevel = 5;
                game.sendCommand(String.format("mistake %d\n", 5));
            } else {
                game.sendCommand("mistake 0\n");
            }
        } else {
            game.sendCommand("mistake 0\n");
        }

        // The candidate count and gibo formats are sent only when they changed; an inputFormat
        // outside 0 to 2 sends nothing.
        if (candidateCount != game.candidateCount) {
            game.sendCommand(String.format("nc %d\n", game.candidateCount));
        }

        if (giboInputFormat != game.inputFormat) {
            if (game.inputFormat == 0)
                game.sendCommand("inputformat newgibo\n");
            else if (game.inputFormat == 1)
                game.sendCommand("inputformat oldgibo\n");
            else if (game.inputFormat == 2)
                game.sendCommand("inputformat english\n");
        }

        if (longGibo != game.longGibo) {
            if (game.longGibo)
                game.sendCommand("longgibo on\n");
            else
                game.sendCommand("longgibo off\n");
        }

        // Pondering is on only when enabled and the computer is not playing both sides (humanPlays
        // 3), unless a gibo is being viewed.
        if (ponder != game.ponder) {
            if (game.ponder && (game.humanPlays != 3 || game.viewingGibo))
                game.sendCommand("pndr on\n");
            else
                game.sendCommand("pndr off\n");
        }

        if (resignAllowed != game.resignAllowed) {
            if (game.resignAllowed)
                game.sendCommand("resign on\n");
            else
                game.sendCommand("resign off\n");
        }

        if (bigjangAllowed != game.bigjangAllowed) {
            if (game.bigjangAllowed)
                game.sendCommand("bigjang on\n");
            else
                game.sendCommand("bigjang off\n");
        }

        if (repetitionAllowed != game.repetitionAllowed) {
            if (game.repetitionAllowed)
                game.sendCommand("repetition on\n");
            else
                game.sendCommand("repetition off\n");
        }

        // Thinking output goes on only if it is enabled and thinkingSuppressed is false. Turning it off
        // also clears the status line.
        if (showThinking != game.showThinking) {
            if (game.showThinking && !game.thinkingSuppressed)
                game.sendCommand("post on\n");
            else {
                game.sendCommand("post off\n");
                game.boardView.statusText.setText("");
            }
        }

        // Sides 0, 2 and 3 share one orientation rule, and side 1 is the inverse. For example,
        // with humanPlays 1 and humanUpside on, flipped takes flipBase unchanged.
        if (humanUpside != game.humanUpside) {
            // humanPlays values outside 0 to 3 leave flipped as it is, but the pieces are still
            // laid out again.
            switch (game.humanPlays) {
                case 0:
                case 2:
                case 3:
                    if (game.humanUpside)
                        game.flipped = !game.flipBase;
                    else
                        game.flipped = game.flipBase;
                    break;
                case 1:
                    if (game.humanUpside)
                        game.flipped = game.flipBase;
                    else
                        game.flipped = !game.flipBase;
                    break;
            }
            boardView.layoutPieces();
        }

        // Runs only while a gibo is viewed and its view setting or side changed. It recomputes
        // mirrored unless the gibo has a custom position. It then sets flipBase and flipped from
        // isHanDownSide, which overrides any flip just computed from humanUpside.
        if (game.viewingGibo && (giboSetting != game.giboSetting || hanDownSide != game.isHanDownSide)) {
            if (!game.giboCustomPosition) {
                // With mirrorBase false, mirrored starts again from false. With it true, mirrored
                // keeps its current value and can only be set to true below.
                if (!game.mirrorBase)
                    game.mirrored = false;

                // The cho pojin value decides when it is 0 or 1; otherwise the han one does. A
                // pojin of 0 mirrors under giboSetting 2, and 1 mirrors under giboSetting 1. For
                // example, giboChoPojin 3, giboHanPojin 1 and giboSetting 1 set mirrored to true.
                if (game.giboChoPojin == 0) {
                    if (game.giboSetting == 2)
                        game.mirrored = true;
                } else if (game.giboChoPojin == 1) {
                    if (game.giboSetting == 1)
                        game.mirrored = true;
                } else {
                    if (game.giboHanPojin == 0) {
                        if (game.giboSetting == 2)
                            game.mirrored = true;
                    } else if (game.giboHanPojin == 1) {
                        if (game.giboSetting == 1)
                            game.mirrored = true;
                    }
                }
            }
            game.flipBase = game.flipped = game.isHanDownSide;
            boardView.layoutPieces();
        }

        if (pojinBook != game.pojinBook) {
            if (game.pojinBook)
                game.sendBookOption();
            else
                game.sendCommand("book off\n");
        }

        // recordTimeBoth follows timeLimitToHumanBoth only when that flag changed on this screen;
        // otherwise recordTimeBoth keeps its value.
        if (timeLimitToHumanBoth != game.timeLimitToHumanBoth) {
            game.recordTimeBoth = game.timeLimitToHumanBoth;
        }

        // A setup change restarts the game unless the game started from a custom position. With no
        // active session and humanPlays other than 2, the chosen setups are first replaced by 1
        // and 2. The restart still happens even if that brings them back to their entry values.
        if (blueSetting != game.blueSetting || redSetting != game.redSetting) {
            if (!game.isSessionActive && game.humanPlays != 2) {
                game.blueSetting = 1;
                game.redSetting = 2;
            }

            if (!game.customPosition) {
                if (game.autoGiboSave) {
                    // The auto-save must record the setups the game was actually played with. The
                    // old values are swapped in around autoSaveGib and the new ones restored
                    // before newGame.
                    int currentBlueSetting = game.blueSetting;
                    int currentRedSetting = game.redSetting;
                    game.blueSetting = blueSetting;
                    game.redSetting = redSetting;
                    game.autoSaveGib();
                    game.blueSetting = currentBlueSetting;
                    game.redSetting = currentRedSetting;
                }
                // Cleared before newGame so the reload does not resume a temporary game.
                game.savedGameExists = false;
                game.newGame();
            }
        }

        if (style != game.engineStyle) {
            game.setStyle(style);
        }

        // A side change drops any pending side change and re-sends ponder, since the ponder rule
        // depends on humanPlays.
        if (humanPlays != game.humanPlays) {
            if (game.humanPlaysBeforeSwitch != -1)
                game.humanPlaysBeforeSwitch = -1;

            if (game.ponder && (game.humanPlays != 3 || game.viewingGibo))
                game.sendCommand("pndr on\n");
            else
                game.sendCommand("pndr off\n");
            game.updatePlayerNames();
            game.updateHumanBothIcon();

            // Same replacement by setups 1 and 2 as in the setup block. When only the side
            // changed, no new game starts here, so these values are just kept and saved below.
            if (!game.isSessionActive && game.humanPlays != 2) {
                game.blueSetting = 1;
                game.redSetting = 2;
            }
        }

        // Decodes the full-size board for the new index; for example, index 3 loads board4. An
        // index outside 0 to 5 keeps the old bitmap but still redraws.
        if (board != game.boardImageIndex) {
            switch (game.boardImageIndex) {
                case 0:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board1);
                    break;

                case 1:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board2);
                    break;

                case 2:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board3);
                    break;

                case 3:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board4);
                    break;

                case 4:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board5);
                    break;

                case 5:
                    game.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board6);
                    break;
            }
            boardView.invalidate();
        }

        if (showScore != game.showScore) {
            boardView.invalidate();
        }

        // Only the user name is compared; a changed site name is saved below with no further
        // action.
        if (!userName.equals(game.playerInfo.userName)) {
            game.updatePlayerNames();
        }

        // Count sounds load when either time-limit-to-human flag is on, and are skipped whenever
        // countSoundsLoaded is already true.
        if (!game.countSoundsLoaded && (game.timeLimitToHuman || game.timeLimitToHumanBoth))
            game.loadCountSounds(this);

        // Every value is read from game after the changes above, so setups replaced by 1 and 2 are
        // what gets stored. The key strings are the stored names, and renaming one leaves the old
        // value under the old key. apply writes asynchronously, so finish does not wait for the
        // disk write.
        SharedPreferences settings = getSharedPreferences("Dosa", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Human Plays", game.humanPlays);
        editor.putInt("Blue Setting", game.blueSetting);
        editor.putInt("Red Setting", game.redSetting);
        editor.putBoolean("Random Pojin", game.randomPojin);
        editor.putInt("Level", game.level);
        editor.putInt("Style", game.engineStyle);
        editor.putInt("Time Limit", game.timeLimitMode);
        editor.putInt("Total Time", game.totalTimeMinutes);
        editor.putInt("Max CountDown", game.countdownSeconds);
        editor.putInt("Max CountDown Number", game.countdownTimes);
        editor.putInt("Move Time", game.moveTimeSeconds);
        editor.putBoolean("Ponder", game.ponder);
        editor.putBoolean("Time Limit To Human", game.timeLimitToHuman);
        editor.putBoolean("Mistake", game.isMistakeOn);
        editor.putBoolean("Pojin Book", game.pojinBook);
        editor.putInt("GiboSetting", game.giboSetting);
        editor.putBoolean("HanDownSide", game.isHanDownSide);
        editor.putInt("GiboInputFormat", game.inputFormat);
        editor.putInt("AutoMoveTimeSpan", game.autoMoveTimeSpan);
        editor.putBoolean("AutoGiboSave", game.autoGiboSave);
        editor.putBoolean("AutoOpenedGiboSave", game.autoOpenedGiboSave);
        editor.putBoolean("Annot Sound", game.annotSound);
        editor.putString("UserName", game.playerInfo.userName);
        editor.putString("Site", game.playerInfo.siteName);

        editor.putInt("Skin", game.skin);
        editor.putInt("Board", game.boardImageIndex);
        editor.putInt("Piece Form", game.pieceForm);
        editor.putInt("Janggun Voice", game.janggunVoice);
        editor.putInt("Move Sound", game.moveSoundChoice);
        editor.putInt("Capture Sound", game.captureSoundChoice);

        editor.putBoolean("Resign Allowed", game.resignAllowed);
        editor.putBoolean("BigJang Allowed", game.bigjangAllowed);
        editor.putBoolean("Repetition Allowed", game.repetitionAllowed);
        editor.putBoolean("Always Undo Once", game.alwaysUndoOnce);
        editor.putBoolean("Show Thinking", game.showThinking);
        editor.putBoolean("Show Thinking In View Mode", game.showThinkingInView);
        editor.putBoolean("Try Var HumanBoth", game.tryVarHumanBoth);
        editor.putBoolean("Sound", game.soundOn);
        editor.putBoolean("Show Last Form", game.showLastForm);
        editor.putBoolean("Human Upside", game.humanUpside);
        editor.putBoolean("Show Mate Count", game.showMateCount);
        editor.putBoolean("Show Score", game.showScore);
        editor.putBoolean("Time Limit To HumanBoth", game.timeLimitToHumanBoth);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes every entry-time copy back into game, which discards values changed on this screen,
     * then shows a cancel toast. No engine command is sent and no bitmap is reloaded; only fields
     * are reset. The restore runs after super.onBackPressed within the same call.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        game.humanPlays = humanPlays;
        game.blueSetting = blueSetting;
        game.redSetting = redSetting;
        game.level = level;
        game.searchDepth = levelDetail;
        game.engineStyle = style;
        game.isMistakeOn = mistake;
        game.timeLimitToHuman = timeLimitToHuman;
        game.mistakeLevel = mistakeCount;
        game.timeLimitMode = timeLimitMode;
        game.totalTimeMinutes = totalTime;
        game.countdownSeconds = maxCountdown;
        game.countdownTimes = maxCountdownNumber;
        game.moveTimeSeconds = moveTime;
        game.candidateCount = candidateCount;
        game.giboSetting = giboSetting;
        game.autoGiboSave = autoGiboSave;
        game.autoOpenedGiboSave = autoOpenedGiboSave;
        game.annotSound = annotSound;
        game.showScore = showScore;
        game.autoMoveTimeSpan = autoMoveTimeSpan;
        game.isHanDownSide = hanDownSide;
        game.inputFormat = giboInputFormat;
        game.longGibo = longGibo;
        game.recordTimeBoth = recordTimeBoth;
        game.randomPojin = randomPojin;
        game.timeLimitToHumanBoth = timeLimitToHumanBoth;
        game.skin = skin;
        game.boardImageIndex = board;
        game.pieceForm = pieceForm;
        game.janggunVoice = janggunVoice;
        game.moveSoundChoice = moveSound;
        game.selectedMoveSoundId = selectedMoveSoundId;
        game.captureSoundChoice = captureSound;
        game.selectedCaptureSoundId = selectedCaptureSoundId;
        game.showMateCount = notifyMate;
        game.resignAllowed = resignAllowed;
        game.showThinking = showThinking;
        game.showThinkingInView = showThinkingInViewMode;
        game.bigjangAllowed = bigjangAllowed;
        game.repetitionAllowed = repetitionAllowed;
        game.pojinBook = pojinBook;
        game.ponder = ponder;
        game.learn = learn;
        game.humanUpside = humanUpside;
        game.soundOn = sound;
        game.isCountdownStarted = isCountdownStarted;
        game.voiceCallsOn = voiceCallsOn;
        game.showLastForm = showLastForm;
        game.isMoveLocked = moveLocked;
        game.isWaitingAnalysis = waitingAnalysis;
        game.isCheckShown = checkShown;
        game.alwaysUndoOnce = alwaysUndoOnce;
        game.tryVarHumanBoth = tryVarHumanBoth;
        game.thinkingSuppressed = thinkingSuppressed;
        game.playerInfo.userName = userName;
        game.playerInfo.siteName = site;
        Toast.makeText(this, getString(R.string.option_cancel), Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
    }
}
