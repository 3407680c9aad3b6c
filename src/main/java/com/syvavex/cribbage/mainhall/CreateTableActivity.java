/*
 * Edits a TableOptions taken from the "DEFAULT_OPTIONS" extra through a game-type spinner, a
 * match-length radio group and three check boxes. onCreate copies the options into the widgets,
 * and onOkClick copies the widget state back into the same object before finishing. Fields the
 * form does not show, such as cost and ladder, keep their incoming values.
 */
package com.syvavex.cribbage.mainhall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.gcgames.cribbage.R;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.Cribbage;

/**
 * Table options editor: starts from "DEFAULT_OPTIONS" (or the defaults) and returns the edited
 * options as "TABLE_OPTIONS" with RESULT_OK.
 */
public class CreateTableActivity extends BaseActivity {
    private TableOptions options;
    private Spinner gameTypeSpinner;
    private RadioGroup matchLengthGroup;
    private CheckBox manualScoringBox;
    private CheckBox discardDisplayBox;
    private CheckBox watchersBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_table);
        options = (TableOptions) getIntent().getSerializableExtra("DEFAULT_OPTIONS");
        // When the caller passes no options, a fresh TableOptions supplies the defaults, for
        // example maxPoints 2, a match to 121.
        if (options == null) {
            options = new TableOptions();
        }
        gameTypeSpinner = (Spinner) findViewById(R.id.gameTypeSpinner);
        matchLengthGroup = (RadioGroup) findViewById(R.id.matchLengthGroup);
        manualScoringBox = (CheckBox) findViewById(R.id.manualScoringBox);
        discardDisplayBox = (CheckBox) findViewById(R.id.discardDisplayBox);
        watchersBox = (CheckBox) findViewById(R.id.watchersBox);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner positions follow GameType declaration order, so a position equals an ordinal.
        // onOkClick depends on this when it maps back through values()[position].
        for (Cribbage.GameType type : Cribbage.GameType.values()) {
            adapter.add(getString(type.titleRes));
        }
        gameTypeSpinner.setAdapter(adapter);
        Cribbage.GameType type = Cribbage.GameType.fromVal(options.gameType);
        // When fromVal gives null for the stored value, the first entry is selected.
        gameTypeSpinner.setSelection(type == null ? 0 : type.ordinal());
        // Only maxPoints 1 selects 61. Any other stored value, including 2, shows 121.
        matchLengthGroup.check(options.maxPoints == 1 ? R.id.match61 : R.id.match121);
        manualScoringBox.setChecked(options.manualScoring);
        discardDisplayBox.setChecked(options.discardDisplayed);
        // The box means watchers are allowed, which is the inverse of noWatchers. onOkClick
        // inverts it back.
        watchersBox.setChecked(!options.noWatchers);
    }

    public void onOkClick(View v) {
        // The spinner position gives the GameType by ordinal, and its wire value val is what gets
        // stored.
        options.gameType = Cribbage.GameType.values()[gameTypeSpinner.getSelectedItemPosition()].val;
        // This writes 1 for 61 and 2 otherwise, so a stored 3 would be saved as 2.
        options.maxPoints = matchLengthGroup.getCheckedRadioButtonId() == R.id.match61 ? 1 : 2;
        options.manualScoring = manualScoringBox.isChecked();
        options.discardDisplayed = discardDisplayBox.isChecked();
        options.noWatchers = !watchersBox.isChecked();
        setResult(RESULT_OK, new Intent().putExtra("TABLE_OPTIONS", options));
        finish();
    }
}
