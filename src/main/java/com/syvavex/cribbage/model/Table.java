package com.syvavex.cribbage.model;

import com.gcgames.cribbage.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.Cribbage;

/**
 * A cribbage table: its game type, scoring and display options, read from its TableOptions.
 */
public class Table extends BaseTable {

	public Table(int tcpConnection, int tid, TableOptions opt) {
		super(tcpConnection, tid, opt);
	}

	/** Unknown values count as the six-card game. */
	public Cribbage.GameType getGameType() {
		Cribbage.GameType type = Cribbage.GameType.fromVal(opt.gameType);
		return type != null ? type : Cribbage.GameType.SIX_CARD;
	}

	/** Cards dealt to each player. */
	public int getDealSize() {
		return getGameType().getCardsInHand();
	}

	public boolean isManualScoring() {
		return opt.manualScoring;
	}

	public boolean isDiscardDisplayed() {
		return opt.discardDisplayed;
	}

	/** The match limit: maxPoints * 60 + 1. */
	private int getMatchPoints() {
		// maxPoints 1 gives 61; 2 gives 121.
		return opt.maxPoints * 60 + 1;
	}

	public String getTicketsStringLong() {
		return getString(R.string.tickets_long_s, getTicketString());
	}

	/** E.g. "Match to 121". */
	@Override
	public String getMatchString() {
		return getString(R.string.match_to_d, getMatchPoints());
	}

	/** E.g. "6-card, match to 121, manual scoring". */
	@Override
	public String getMatchStringLong() {
		String s = getString(R.string.match_long_s_d, getString(getGameType().titleRes), getMatchPoints());
		// With manual scoring, its text is appended after the base string.
		return isManualScoring() ? s + getString(R.string.match_manual_scoring) : s;
	}

	private static String getString(int res, Object... args) {
		// Uses the application context, so these strings need no activity.
		return BaseApplication.getInstance().getString(res, args);
	}
}
