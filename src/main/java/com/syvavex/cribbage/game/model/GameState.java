/*
 * Keeps the client-side state of one cribbage table in step with the server. Six card piles sit in
 * a map keyed by PileType. The phase is never stored; it is worked out from how many cards the two
 * hands and the center hold. Server input comes through loadGame for a full snapshot,
 * onDealRecieved for deals and openings, onMoveRecieved for card moves, and onActionRecieved for
 * start, skip, next and score actions. Each of these updates piles, scores and per-pile messages,
 * notifies the position and score listeners, and then rebuilds the status text. Black is the local
 * player's color (getMyColor), red the opponent's, and the dealer's seat is SOUTH.
 */
package com.syvavex.cribbage.game.model;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.cribbage.Cribbage;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.model.Table;
import com.gcgames.cribbage.R;
import com.sebbia.utils.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class GameState extends BaseGameState {

	/**
	 * Deal types handled by onDealRecieved: MOVE_DEAL fills my own hand, MOVE_OPEN reveals every
	 * pile for the show.
	 */
	private static final int MOVE_DEAL = 2;
	private static final int MOVE_OPEN = 4;

	/**
	 * The dealer always sits SOUTH and the pone NORTH; black may sit on either side, as
	 * getBlackPlayerSide decides.
	 */
	public static final TableSide DEALER = TableSide.SOUTH; 
	public static final TableSide PONE= TableSide.NORTH; 
	
	/**
	 * The constructor creates one pile per PileType, and later code only clears or refills them,
	 * so a lookup never returns null.
	 */
	private HashMap<PileType, Pile> piles = new HashMap<PileType, Pile>();
	/**
	 * Hand-entered scores for the two hands and the crib (CENTER_CARDS in the show). A snapshot
	 * may store -1 here; getManualScore reads that as 0.
	 */
	private HashMap<PileType, Integer> manualScore = new HashMap<PileType, Integer>();
	/**
	 * Scoring text shown next to each of the three scored piles. appendMessage joins lines with
	 * newlines and clearMessages empties them.
	 */
	private HashMap<PileType, String> messages = new HashMap<PileType, String>();
		
	private int blackPlayerScore;
	private int redPlayerScore;
	/**
	 * Every increase first copies the current score here, so these hold each side's value before
	 * its latest addition.
	 */
	private int blackPlayerPreviousScore;
	private int redPlayerPreviousScore;
	
	private List<OnPositionListener> positionListeners = new LinkedList<OnPositionListener>();
	private List<OnScoreChangeListener> scoreListeners = new LinkedList<OnScoreChangeListener>();

	/**
	 * Set while a manual-scoring play count waits for a SCORE action. While it is set, canMove is
	 * false and onMoveRecieved does not pass the turn.
	 */
	private boolean waitingForScore;
	/**
	 * True once my two crib cards were sent; it stops further drops and undos until START clears
	 * it.
	 */
	private boolean cribConfirmed;
	/**
	 * True once Continue was sent in the show; confirmShow sends at most one.
	 */
	private boolean showConfirmed;
	/**
	 * The starter card turned up from the stock, or null before the cut.
	 */
	private Card firstCard;
	/**
	 * Side of the last SKIP action, read by awardPointsForLast.
	 */
	private TableSide skipper;
	/**
	 * Undos since the last deal or crib confirmation; canUndo allows at most five.
	 */
	private int undoes;
	/**
	 * Per-side flags for a sent manual show score. Both must be true before the show counts as
	 * settled.
	 */
	private boolean blackConfirmedFinalScore;
	private boolean redConfirmedFinalScore;
	
	private Player blackPlayer;
	private Player redPlayer;
	
	public GameState(BaseTable table) {
		super(table);

		for (PileType p : PileType.values()) {
			piles.put(p, new Pile());
		}
		for (PileType p : EnumSet.of(PileType.SOUTH_CARDS,PileType.NORTH_CARDS, PileType.CENTER_CARDS)) {
			manualScore.put(p, 0);
			messages.put(p, "");
		}
		
		// Reads the connection's current player so the seat matching its pid becomes black. A
		// watcher matches neither seat and gets seat 0 as black.
		Player p = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getCurrentPlayer();
		
		//Logic for determining my side 
		if (p != null && table.getPlayer(0) != null && p.getPid() == table.getPlayer(0).getPid()) {
			blackPlayer = table.getPlayer(0);
			redPlayer = table.getPlayer(1);
		} else if (p != null && table.getPlayer(1) != null && p.getPid() == table.getPlayer(1).getPid()) {
			blackPlayer = table.getPlayer(1);
			redPlayer = table.getPlayer(0);
		} else {
			blackPlayer = table.getPlayer(0);
			redPlayer = table.getPlayer(1);			
		}
		
		
	}

	public Table getTable() {
		return (Table) table;
	}

	public String getString(int rid) {
		return BaseApplication.getInstance().getString(rid);
	}
	
	public boolean isMyTurn() {
		if (!imPlaying())
			return false;
		if (getPhase() == Phase.DROP_TO_CRIB) {
			return !cribConfirmed;
		} else if (getPhase() == Phase.PLAY) {			
			return currentTurn == getBlackPlayerSide();
		} else {
			return false;
		}
	}
	
	/**
	 * Same rule as isMyTurn, except that in play a pending manual score also blocks me.
	 */
	public boolean canMove() {
		if (!imPlaying())
			return false;
		if (getPhase() == Phase.DROP_TO_CRIB) {
			return !cribConfirmed;
		} else if (getPhase() == Phase.PLAY) {
			return currentTurn == getBlackPlayerSide() && !isWaitingForScore();
		} else {
			return false;
		}
	}
	
	/**
	 * The running count may not pass 31. With a center sum of 25 a six (value 6) is allowed but a
	 * seven is not. Unknown cards are always refused.
	 */
	public boolean canDragCardToCenter(Card card) {
		if (card == null || card.isUnknown())  {
			return false;
		} else {
			int centerSum = piles.get(PileType.CENTER_CARDS).getCardsSum();
			return centerSum + card.getRank().getValue() <= 31;
		}
	}
	
	/**
	 * Needs the drop phase, no confirmation yet, at least one card already gone from my hand, and
	 * fewer than five undos. Example: deal size 6 with 5 cards in hand allows an undo.
	 */
	public boolean canUndo() {
		if (!imPlaying())
			return false;
		return getPhase() == Phase.DROP_TO_CRIB && !cribConfirmed && getMyPile().size() < getTable().getDealSize() && undoes < 5;
	}
	
	/**
	 * True while more than dealSize-2 cards remain. With deal size 6 this holds at 6 and 5 cards
	 * and ends at 4.
	 */
	public boolean canDropToCrib() {
		if (!imPlaying())
			return false;
		return getPhase() == Phase.DROP_TO_CRIB && !cribConfirmed && getMyPile().size() > getTable().getDealSize() - 2;
	}
	
	public Player getBlackPlayer() {
		return blackPlayer;
	}
	
	public Player getRedPlayer() {
		return redPlayer;
	}
	
	/**
	 * Compares references with the dealer (table seat 1). Black sits SOUTH only when it is that
	 * same object.
	 */
	private TableSide getBlackPlayerSide() {
		//Player whose color is black might not be dealer		
		return blackPlayer == getDealer() ? TableSide.SOUTH : TableSide.NORTH;
	}
	
	private TableSide getRedPlayerSide() {
		return getBlackPlayerSide().reverse();
	}
	
	/**
	 * Clock color per side: black's side gets BLACK and the other side WHITE, which stands for red
	 * here and in getScore.
	 */
	protected Color colorForSide(TableSide side) {
		if (side == getBlackPlayerSide())
			return Color.BLACK;
		else
			return Color.WHITE;
	}
	
	public Player getPlayer(Color color) {
		if (color == Color.BLACK) {
			return blackPlayer;
		} else {
			return redPlayer;
		}
	}
	
	public int getScore(Color color) {
		if (color == Color.BLACK) {
			return getMyScore();
		} else { 
			return getHisScore();
		}		
	}
	
	/**
	 * The dealer is table seat 1 and the pone seat 0, matching DEALER=SOUTH and PONE=NORTH.
	 */
	public Player getDealer() {
		return getTable().getPlayer(1);
	}
	
	public Player getPone() {
		return getTable().getPlayer(0);
	}
	
	public Color getMyColor() {
		return Color.BLACK;
	}	
		
	protected void refreshStatusMessage() {
		String msg = "";
		if (isGameInProgress()) {
			if (getPhase() == Phase.DROP_TO_CRIB) {
				if (imWatching()) {
					msg = getString(R.string.WATCHER_WAIT_FOR_CRIB);
				} else {
					// Wording of whose crib it is: mine when black's side is the dealer's.
					String oppName = getString(getBlackPlayerSide() == DEALER ? R.string.PLAY_INIT_YOUR : R.string.PLAY_INIT_OPPONENT);
					if (cribConfirmed) {
						msg = getString(R.string.WAIT);	
					} else {
						// Cards still to discard. Example: deal size 6 with 5 in hand gives 1,
						// with 4 in hand gives 0.
						int cribMustDiscardCount = getMyPile().size() - (getTable().getDealSize() - 2);
						// The undo hint appears only when canUndo allows it and the allowUndo
						// preference (default true) is on.
						boolean undoAllowed = canUndo() && PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("allowUndo", true);
						
						if (cribMustDiscardCount == 0) {
							if (!undoAllowed)
								msg = getString(R.string.WAIT);
							else
								msg = String.format(getString(R.string.PLAY_INIT2_s), oppName);
						} else if (cribMustDiscardCount == 1) {
							if (!undoAllowed)
								msg = String.format(getString(R.string.PLAY_INIT1_s_NO_UNDO), oppName);
							else							
								msg = String.format(getString(R.string.PLAY_INIT1_s), oppName);
						} else {
							msg = String.format(getString(R.string.PLAY_INIT_s), oppName);
						}
					}
				}
			} else if (getPhase() == Phase.SHOW) {
				if (imWatching()) {
					// Watchers wait for both final scores in a manual show, and otherwise for
					// Continue.
					if (getTable().isManualScoring() && (!blackConfirmedFinalScore || !redConfirmedFinalScore)) {
						msg = getString(R.string.WATCHER_WAIT_FOR_SCORE);
					} else {
						msg = getString(R.string.WATCHER_WAIT_FOR_CONTINUE);
					}
				} else {
					// A player sees Score until black has confirmed, then waits for red, then
					// Continue.
					if (getTable().isManualScoring() && !blackConfirmedFinalScore) {
						msg = getDealer() == getBlackPlayer() ? getString(R.string.CONF_SCO) : getString(R.string.CONF_SC);
					} else if (getTable().isManualScoring() && blackConfirmedFinalScore && !redConfirmedFinalScore) {
						msg = getString(R.string.WCONF_SC);
					} else if (showConfirmed) {
						msg = getString(R.string.WAIT_FOR_CONTINUE);
					} else {
						msg = getString(R.string.CONTINUE);
					}
				}
			} else if (getPhase() == Phase.PLAY) {
				if (imWatching()) {
					// Watchers see the name of whoever holds the turn.
					Player currentPlayer = getBlackPlayerSide() == currentTurn ? blackPlayer : redPlayer;
					msg = String.format(getString(R.string.WAIT_WATCHER), currentPlayer.getName());
				} else {
					if (currentTurn == getBlackPlayerSide()) {
						// With manual scoring, the side that just played must confirm its count
						// before the turn passes.
						if (getTable().isManualScoring() && waitingForScore) {
							msg = getString(R.string.CONF_SC_GAME);
						} else {
							msg = getString(R.string.PLAY);
						}
					} else {
						if (getTable().isManualScoring() && waitingForScore) {
							msg = getString(R.string.WCONF_SC);
						} else {
							msg = getString(R.string.WAIT);							
						}
					}					
				}
			}		
		}
		
		setStatusMessage(msg);
	}	
	
	/**
	 * Rebuilds the whole state from a server snapshot. The stage string holds colon-separated
	 * fields read in order by index i: 0 my seat, 1 server stage, 2 and 4 south and north scores,
	 * 3, 5 and 6 south, north and center cards, 7 starter, 8 skipper, 9 to 11 manual scores for
	 * south, north and crib, 12 my played cards, 13 the discard. Any field that fails to parse
	 * ends in a RuntimeException carrying the stage. Afterwards crib, stock, show messages, turn
	 * and flags are restored and onGameStarted fires.
	 */
	public void loadGame(byte status, byte whoseTurn, int[] scores, String stage) {
		Log.i("Load game: status: " + status + ", turn: " + whoseTurn + ", moves: " + stage);
		// Seat, players and previous scores are reset so that the snapshot alone decides them.
		mySide = null;
		myOp = null;
		blackPlayerPreviousScore = 0;
		redPlayerPreviousScore = 0;
		blackPlayer = null;
		redPlayer = null;
		
		for (Pile p : piles.values())
			p.clear();
		clearMessages();
		firstCard = null;		

		int i = 0;
		// StringTokenizer returns no empty tokens, so each field must be non-empty for the indexes
		// to line up.
		StringTokenizer token = new StringTokenizer(stage, ":");

		Exception e = null;

		List<Card> myPlayedCards = null;
		parsing:
		while (token.hasMoreTokens()) {
			try {
				String temp;
				switch (i) {
				case 0:
					// 0 puts me SOUTH and 1 NORTH. Any other value (a watcher) leaves mySide null
					// and keeps the seat order.
					switch (Integer.parseInt(token.nextToken())) {
					case 0:
						mySide = TableSide.SOUTH;
						break;
					case 1:
						mySide = TableSide.NORTH;
						break;
					default:
						mySide = null;
						break;
					}
					if (mySide != null) {
						myOp = mySide.reverse();
						blackPlayer = getTable().getPlayer(mySide == TableSide.SOUTH ? 0 : 1);
						redPlayer = getTable().getPlayer(myOp == TableSide.SOUTH ? 0 : 1);
					} else {
						blackPlayer = getTable().getPlayer(0);
						redPlayer = getTable().getPlayer(1);
					}
					break;
				case 1:
					int serverStage = Integer.parseInt(token.nextToken());
					Log.d("Game is in phase: " + serverStage);
					// Server stages 5 and 6 restore a pending manual score.
					if (serverStage == 5 || serverStage == 6)
						waitingForScore = true;
					break;
				case 2:
					// Scores arrive south first, then north. Each goes to black or red by black's
					// side, which field 0 has already fixed.
					if (getBlackPlayerSide() == TableSide.SOUTH) {
						blackPlayerScore = Integer.parseInt(token.nextToken());
					} else {
						redPlayerScore = Integer.parseInt(token.nextToken());
					}
					break;
				case 3:
					temp = token.nextToken();
					piles.get(PileType.SOUTH_CARDS).replaceAll(Card.parseCards(temp));
					break;
				case 4:
					if (getBlackPlayerSide() == TableSide.NORTH) {
						blackPlayerScore = Integer.parseInt(token.nextToken());
					} else {
						redPlayerScore = Integer.parseInt(token.nextToken());
					}
					break;
				case 5:
					temp = token.nextToken();
					piles.get(PileType.NORTH_CARDS).replaceAll(Card.parseCards(temp));
					break;
				case 6:
					temp = token.nextToken();
					piles.get(PileType.CENTER_CARDS).replaceAll(Card.parseCards(temp));
					break;
				case 7:
					temp = token.nextToken().trim();
					// A blank starter field leaves firstCard null, so the crib and stock are not
					// refilled below.
					firstCard = !TextUtils.isEmpty(temp) ? Card.fromString(temp) : null;
					break;
				case 8:
					temp = token.nextToken();
					skipper = TableSide.fromString(temp);
					break;
				case 9:
					try {
						// Values below -1 become -1, and a non-number also gives -1. A value of 0
						// or more means the owner of the south hand, the dealer, already confirmed
						// the show score.
						int score = Math.max(-1, Integer.parseInt(token.nextToken()));
						manualScore.put(PileType.SOUTH_CARDS, score); 
						if (score >= 0) {
							if (Player.equal(getBlackPlayer(), getDealer())) {
								blackConfirmedFinalScore = true;
							} else {
								redConfirmedFinalScore = true;
							}
						}
					} catch (NumberFormatException ex) {
						manualScore.put(PileType.SOUTH_CARDS, -1);
					}
					break;
				case 10:
					try {
						// Same rule for the north hand, which belongs to the pone.
						int score = Math.max(-1, Integer.parseInt(token.nextToken()));
						manualScore.put(PileType.NORTH_CARDS, score); 
						if (score >= 0) {
							if (Player.equal(getBlackPlayer(), getPone())) {
								blackConfirmedFinalScore = true;
							} else {
								redConfirmedFinalScore = true;
							}
						}
					} catch (NumberFormatException ex) {
						manualScore.put(PileType.NORTH_CARDS, -1);
					}
					break;
				case 11:
					try {
						// The crib score sets no confirmation flag, since the dealer's hand score
						// already carries it.
						int score = Math.max(-1, Integer.parseInt(token.nextToken()));
						manualScore.put(PileType.CENTER_CARDS, score); 
					} catch (NumberFormatException ex) {
						manualScore.put(PileType.CENTER_CARDS, -1);
					}
					break;
				case 12:
					myPlayedCards = Card.parseCards(token.nextToken());
					break;
				case 13:
					List<Card> cards = Card.parseCards(token.nextToken());
					Pile discard = piles.get(PileType.DISCARD);
					for (Card c : cards) {
						if (c.isOpen()) {
							// The discard field tags each open card by whether it appears in the
							// field 12 list. Field 12 must come first, or myPlayedCards is still null
							// here.
							c.setTag(myPlayedCards.contains(c) ? Side.BLACK : Side.RED);
							discard.add(c);
						}
					}
					break;
				// Fields past 13 end the loop without error.
				default:
					break parsing;
				}
			} catch (Exception ex) {
				e = ex;
				break;
			}
			// i advances only after a field has been read, so the switch sees fields in order.
			i++;
		}
		if (e != null) {
			throw new RuntimeException("Cannot parse" + stage, e);
		}
		boolean gameInProgress = true;
		// whoseTurn 0 means NORTH; any other value means SOUTH.
		setCurrentTurn(whoseTurn == 0 ? TableSide.NORTH : TableSide.SOUTH);

		// With a starter known, and unless both hands hold exactly cardsInHand-1 open cards, four
		// unknown cards fill the crib and the starter goes to the stock. The snapshot carries
		// neither pile.
		if ((piles.get(PileType.SOUTH_CARDS).size() != getTable().getGameType().getCardsInHand() - 1 ||
			 !piles.get(PileType.SOUTH_CARDS).isOpen() ||
			 piles.get(PileType.NORTH_CARDS).size() != getTable().getGameType().getCardsInHand() - 1 ||
			 !piles.get(PileType.NORTH_CARDS).isOpen())
				&& firstCard != null) {
			for (i = 0; i < 4; i++) {
				piles.get(PileType.CRIB).add(new Card());
			}
			piles.get(PileType.STOCK).add(firstCard);
		}

		// In the show, messages are rebuilt without changing the restored scores
		// (calculateShowScores(true) skips scoring). This happens without manual scoring, or once
		// both sides have confirmed.
		if (getPhase() == Phase.SHOW && (!getTable().isManualScoring() || redConfirmedFinalScore && blackConfirmedFinalScore)) {
			calculateShowScores(true);			
		}

		if (getPhase() == Phase.SHOW) {
			setCurrentTurn(getBlackPlayerSide(), true);
		}
		
		// The crib counts as confirmed exactly when my hand is down to dealSize-2.
		if (getPhase() == Phase.DROP_TO_CRIB) {
			cribConfirmed = getMyPile().size() == getTable().getDealSize() - 2;
			
		}

		// With five or more cards still in my hand during the drop, the turn goes to black.
		if (getPhase() == Phase.DROP_TO_CRIB && getMyPile().getCards().size() >= 5)
			setCurrentTurn(getBlackPlayerSide());

		setGameInProgress(gameInProgress);
		// A game restored in the show has its round over (Continue is due).
		setRoundInProgress(gameInProgress && getPhase() != Phase.SHOW);
		for (OnGameStateChangedListener l : listeners) {
			l.onGameStarted();
		}
		refreshStatusMessage();
		Log.v(toString());
	}
	
	/**
	 * Sends a move as from-pile letter, to-pile letter and card, with my clock time, then applies
	 * it locally without animation. An undo swaps the letters (C, then my pile). During the drop
	 * the card is sent as unknown, so the server move hides my discard. The local copy replaces
	 * that "##" placeholder with the real card.
	 */
	public void sendMoveToServer(Card c, boolean undo) {
		final StringBuilder sb = new StringBuilder();
		
		if (undo) {
			// Counts toward canUndo's limit of five; onDealRecieved and confirmCrib reset it.
			undoes++;
			sb.append('C');
			sb.append((getBlackPlayerSide() == TableSide.SOUTH ? 'S' : 'N'));
		} else {
			sb.append((getBlackPlayerSide() == TableSide.SOUTH ? 'S' : 'N'));
			sb.append('C');
		}
		
		if (getPhase() == Phase.DROP_TO_CRIB) {
			sb.append(new Card().toString());
		} else {
			sb.append(c.toString());
		}
		
		final String move = sb.toString();
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(move, table.getTid(), clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
		
		onMoveRecieved(me, move.replace("##", c.toString()), false);		
	}
	
	/**
	 * Sends my manual play count as a SCORE command, ends the wait and zeroes the manual scores
	 * for the next count. The play handler reads the third field, which here repeats the score.
	 */
	public void confirmScore(int score) {	
		Log.d("Confirming score: " + score);
		String msg = score + ":" + "-1:" + score;		
		TCPClientHolder.getTCPClient(currentTcpConnection).sendCommand(getTable().getTid(), getBlackPlayer().getPid(), Action.SCORE.value, msg);
		waitingForScore = false;
		manualScore.put(PileType.SOUTH_CARDS, 0);
		manualScore.put(PileType.NORTH_CARDS, 0);
		manualScore.put(PileType.CENTER_CARDS, 0);
	}	
	
	/**
	 * True until black has sent its show score.
	 */
	public boolean shouldConfirmFinalScore() {
		if (!blackConfirmedFinalScore) {
			return true;
		} 
		return false;		
	}
	
	public void confirmFinalScore() {		
		int pileScore = manualScore.get(getMyPileType());		
		int cribScore = getBlackPlayer() == getDealer() ? manualScore.get(PileType.CENTER_CARDS) : 0;
		String msg = pileScore + ":" + "-1:" + cribScore;		
		TCPClientHolder.getTCPClient(currentTcpConnection).sendCommand(getTable().getTid(), getBlackPlayer().getPid(), Action.SCORE.value, msg);	
		blackConfirmedFinalScore = true;
	}
		
	/**
	 * Marks the crib done and hands the turn to red if it was mine. It then sends both discards as
	 * moves from my pile to the center, this time with the real cards rather than the unknown ones
	 * sendMoveToServer sends during the drop.
	 */
	public void confirmCrib(Card c1, Card c2) {	
		undoes = 0;
		cribConfirmed = true;
		if (currentTurn == getBlackPlayerSide()) {
			setCurrentTurn(getRedPlayerSide(), true);
		}
		
		final String myPileLetter = getBlackPlayerSide() == TableSide.SOUTH ? "S" : "N";
		
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(myPileLetter + "C" + c1.toString(), table.getTid(),
				clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(myPileLetter + "C" + c2.toString(), table.getTid(),
				clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
		refreshStatusMessage();
	}
	
	/**
	 * Sends Continue for the show once and passes the turn away from black. A repeated call only
	 * logs a warning.
	 */
	public void confirmShow() {
		if (!showConfirmed) {
			Log.d("Sending confirm show");
			showConfirmed = true;
			if (currentTurn == getBlackPlayerSide()) {
				setCurrentTurn(getRedPlayerSide(), true);
			}
			TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.CONTINUE, me.getPid(), table.getTid());
			refreshStatusMessage();
		} else {
			Log.w("Aborting confirm show - already sent");
		}
	}
		
	public void onMoveRecieved(Player p, String rawMove) {
		super.onMoveRecieved(p, rawMove);
		Log.i("Move recieved: " + p.getName() + " rawMove: " + rawMove);
		//Our own moves are already applied locally, except moves from the stock
		if (p.getPid() != me.getPid() || rawMove.startsWith("P")) {
			onMoveRecieved(p, rawMove, true);
		}
	}	
	
	/**
	 * Decodes a move as from letter, to letter and a two-character card, then tags the card with
	 * its mover's color. A starter from the stock, or a move into a hand or the center, changes
	 * the piles; any other target only refreshes the status.
	 */
	public void onMoveRecieved(Player p, String rawMove, boolean applyGraphicalEvents) {
		SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, p.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);		
		final PileType fromPile = PileType.fromVal(rawMove.charAt(0));
		final PileType toPile = PileType.fromVal(rawMove.charAt(1));
		final Card card = Card.fromString(rawMove.substring(2, 4));
		
		if (p == blackPlayer) {
			card.setTag(Side.BLACK);
		} else {
			card.setTag(Side.RED);
		}		
		
		if (fromPile == PileType.STOCK && toPile == PileType.CENTER_CARDS) {
			//First card turned up from the stock
			firstCard = card;
			piles.get(PileType.STOCK).add(firstCard);
			// Play after the cut starts with the pone, or with the dealer if the pone's hand is
			// empty.
			setCurrentTurn(PONE);

			Pile center = piles.get(PileType.CENTER_CARDS);			
			Pile crib = piles.get(PileType.CRIB);			
			// Cards dropped into the center during the discard move to the crib.
			while (center.size() > 0) {
				crib.add(center.popLast());				
			}
			
			// The opponent's hand is cut to dealSize-2 cards; the extras go to the crib.
			while (getHisPile().getCards().size() > getTable().getDealSize() - 2) {
				Log.w("Substracting extra cards from our opponent");
				crib.add(getHisPile().popLast());
			}
			
			if (applyGraphicalEvents) {
				for (OnPositionListener l : positionListeners) {
					l.onFirstCardRecieved(firstCard);
				}
			}
			
			clearMessages();
			
			// A jack as starter scores two for the dealer.
			if (firstCard.getRank().equals(Card.Rank.JACK)) {
				increaseScore(DEALER, PlayCombination.TWO_FOR_THE_JACK, 2);
			}
		} else if (toPile == PileType.CENTER_CARDS || toPile == PileType.SOUTH_CARDS || toPile == PileType.NORTH_CARDS) {
			clearMessages();
			
			//Ignore drag from opponent to central pile if the opponent already discarded
			if (getPhase() == Phase.DROP_TO_CRIB && fromPile == getHisPileType() && 
					toPile == PileType.CENTER_CARDS && getHisPile().getCards().size() == getTable().getDealSize() - 2) {
				Log.w("Aborting opponent drag to crib: opponent has too few cards already");
				return;
			}

			// Opponent cards are held as unknown placeholders, so when the exact card is missing
			// one unknown card is removed instead. If neither exists, the state is out of step and
			// the method throws.
			boolean success = piles.get(fromPile).remove(card);
			if (!success) {
				success = piles.get(fromPile).remove(new Card());
				if (!success) {
					throw new IllegalStateException("Card " + rawMove + " not found in pile " + piles.get(fromPile).toString());
				}
			}			
			piles.get(toPile).add(card);			
			
			if (getPhase() == Phase.PLAY) {
				if (toPile != PileType.CENTER_CARDS) {
					throw new InvalidParameterException("Impossible move: " + getPhase() + " " + rawMove + " " + fromPile + " " + toPile + " " + card);
				} else {
					// With manual scoring, from the second center card on the count waits for a
					// SCORE action; the first card is still scored here.
					if (getTable().isManualScoring() && getPile(PileType.CENTER_CARDS).size() > 1) {
						waitingForScore = true;
					} else {
						boolean noneScored = true;
						// Each play combination is checked on the center pile and credited to
						// currentTurn, the mover, since the turn has not passed yet.
						for (PlayCombination c : PlayCombination.values()) {		
							int points = c.getScore(piles.get(PileType.CENTER_CARDS)); 
							if (points > 0) {
								increaseScore(currentTurn, c, points);
								noneScored = false;
							}
						}
						// A count of exactly 31 never shows the NOTHING message, even when no
						// combination scored.
						if (noneScored && piles.get(PileType.CENTER_CARDS).getCardsSum() != 31) {
							messages.put(currentTurn == TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, getString(R.string.NOTHING));
						} else {
							SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, p.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
						}
						
						int cardsLeft = piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size();
						
						// In the six-card game the last card of both hands ends play, so the last
						// point is awarded here. The five-card game awards it at MOVE_OPEN.
						if (getTable().getGameType() == Cribbage.GameType.SIX_CARD && cardsLeft == 0) {
							awardPointsForLast();
						}					
					}
				}
			}

			if (applyGraphicalEvents) {
				for (OnPositionListener l : positionListeners) {
					l.onCardMoved(fromPile, toPile, card);
				}
			}

			// The turn passes after each move except during the drop or while a manual score is
			// pending. setCurrentTurn may hand it back if the other side is out of cards.
			if (!waitingForScore && getPhase() != Phase.DROP_TO_CRIB) {
				setCurrentTurn(currentTurn.reverse());
			}
		}
		refreshStatusMessage();
		Log.v(toString());
	}
	
	
	/**
	 * Gives 2 for a count of exactly 31, otherwise 1. With both hands empty the mover
	 * (currentTurn) scores; otherwise the side opposite the last skipper scores, or currentTurn if
	 * no one skipped. Example: NORTH skipped and SOUTH took the count to 28 before NEXT, so SOUTH
	 * gets 1.
	 */
	private void awardPointsForLast() {
		Log.i(new StringBuilder().append("Awarding last point: skipper: ").append(skipper)
				.append(" current turn: ").append(currentTurn).append(" awarding: ")
				.append(skipper == null ? currentTurn : skipper.reverse()).toString());

		TableSide s;
		
		if (piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size() == 0) {
			s = currentTurn; //If piles are empty then whoever moved last is the one	
		} else {		
			if (skipper == null) {
				s = currentTurn;
			} else {
				s = skipper.reverse();
			}
		}
		if (piles.get(PileType.CENTER_CARDS).getCardsSum() == 31) {
			increaseScore(s, PlayCombination.THIRTY_ONE_FOR_TWO, 2);
		} else {
			increaseScore(s, PlayCombination.ONE_FOR_THE_LAST, 1);
		}
	}
	
	public void onActionRecieved(Player p, BaseGameState.Action action, byte[] payload) {
		super.onActionRecieved(p, action, payload);

		Log.d("Action recieved: " + action);
		switch (action) {
		case TRNID:
			// A new match resets both scores and previous scores, then shows the match
			// description.
			redPlayerPreviousScore = 0;
			redPlayerScore = 0;
			blackPlayerPreviousScore = 0;
			blackPlayerScore = 0;
			TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().showMessage(getTable().getMatchStringLong(), DataProvider.MY_TABLE, 0);
			break;
		case START:
			// A new round clears every flag and pile and fills both hands with unknown cards. Ten
			// characters give five cards and twelve give six, at two characters per card as parsed
			// in onMoveRecieved. Black takes the turn.
			waitingForOpponentToStart = false;
			waitingForScore = false;
			cribConfirmed = false;
			showConfirmed = false;
			clearMessages();
			for (Pile pile : piles.values()) {
				pile.clear();
			}
			final String cardsStr;
			if (getTable().getGameType() == Cribbage.GameType.FIVE_CARD) {
				cardsStr = "##########";
			} else {
				cardsStr = "############";
			}
			piles.get(PileType.SOUTH_CARDS).replaceAll(Card.parseCards(cardsStr));
			piles.get(PileType.NORTH_CARDS).replaceAll(Card.parseCards(cardsStr));			
			setCurrentTurn(getBlackPlayerSide(), true);
			for (OnPositionListener l : positionListeners) {
				l.onNewRound();
			}
			break;
		case START_PRESSED:
			//Opponent pressed start while we were still waiting for them, so resend our start command			
			if (p.getPid() != me.getPid() && waitingForOpponentToStart) {
				Log.e("RESENDING THE START!");
				waitingForOpponentToStart = false;
				TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.START, me.getPid(), table.getTid());
			}
			break;
		case SKIP:
			// Seat 1, the dealer, is SOUTH, as in getDealer; the value feeds awardPointsForLast.
			skipper = p.getSeat(table) == 1 ? TableSide.SOUTH : TableSide.NORTH;
			setCurrentTurn(currentTurn.reverse());			
			refreshStatusMessage();
			break;
		// The count restarts. While cards remain in the hands and scoring is automatic, the last
		// point is awarded. The center cards then move to the stock and the turn passes.
		case NEXT:
			if ((piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size()) > 0) {
				if (!getTable().isManualScoring()) {
					awardPointsForLast();		
				}
			}
			Pile center = piles.get(PileType.CENTER_CARDS);
			Pile stock = piles.get(PileType.STOCK);
			while (center.size() > 0) {
				stock.add(center.popLast());
			}
			setCurrentTurn(currentTurn.reverse());			
			refreshStatusMessage();
			for (OnPositionListener l : positionListeners) {
				l.onCenterCardsDiscard();
			}
			break;
		case SCORE:
			// The mover's manual count comes in the third payload field and is checked against the
			// center's combinations. An exact count goes to the mover, and an undercount gives the
			// mover only what was shown. An overcount gives the mover the correct total and the
			// excess to the other side. Example: correct 4, shown 6 gives the mover 4 and the
			// other side 2.
			if (getPhase() == Phase.PLAY) {
				int totalShown = 0;
				try {
					totalShown = Integer.parseInt(new String(payload).split(":")[2]);
					Log.d("Got selected score: " + totalShown);
				} catch (Exception e) {
					throw new RuntimeException("Cannot parse data " + new String(payload));
				}
				
				int totalCorrect = 0;
				boolean noneScored = true;
				for (PlayCombination c : PlayCombination.values()) {		
					int points = c.getScore(piles.get(PileType.CENTER_CARDS)); 
					if (points > 0) {
						totalCorrect += points;
						// skipScoring is true here, so this call only adds messages; scores
						// are applied below from diffForBlack and diffForRed.
						increaseScore(currentTurn == TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, c, null, points, true);
						noneScored = false;
					}
				}
				// A count of 31 adds two to the correct total.
				if (piles.get(PileType.CENTER_CARDS).getCardsSum() == 31) {
					totalCorrect += 2;
					noneScored = false;
				}
				int diffForBlack = 0;
				int diffForRed = 0;
				if (totalShown == totalCorrect) {
					if (currentTurn != getBlackPlayerSide()) {					
						diffForRed = totalCorrect;
					} else {
						diffForBlack = totalCorrect;
					}
				} else if (totalShown < totalCorrect) {
					PileType opponentPile;
					if (currentTurn == getBlackPlayerSide()) {
						opponentPile = getMyPileType();
						diffForBlack = totalShown;
					} else {
						opponentPile = getHisPileType();	
						diffForRed = totalShown;
					}
					appendMessage(opponentPile, String.format("%s %d", getString(R.string.UNDERSCORE), totalCorrect - totalShown));
				} else if (totalShown > totalCorrect) {
					PileType currentPile;
					if (currentTurn == getBlackPlayerSide()) {
						currentPile = getMyPileType();						
						diffForRed = totalShown - totalCorrect;
						diffForBlack = totalCorrect;
					} else {
						currentPile = getHisPileType();
						diffForBlack = totalShown - totalCorrect;
						diffForRed = totalCorrect;
					}
					appendMessage(currentPile, String.format("%s %d", getString(R.string.OVERSCORE), totalShown - totalCorrect));
				}
				
				if (diffForBlack > 0) {
					blackPlayerPreviousScore = blackPlayerScore;
					blackPlayerScore += diffForBlack;									
					for (OnScoreChangeListener l : scoreListeners) {
						l.onScoreDuringPlay(Side.BLACK, null, diffForBlack);
					}
				}
				
				if (diffForRed > 0) {
					redPlayerPreviousScore = redPlayerScore;
					redPlayerScore += diffForRed;									
					for (OnScoreChangeListener l : scoreListeners) {
						l.onScoreDuringPlay(Side.RED, null, diffForRed);
					}
				}
				
				if (noneScored && totalShown == totalCorrect) {
					messages.put(currentTurn == TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, getString(R.string.NOTHING));
				} else {
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, p.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
				}				
				
				int cardsLeft = piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size();
				// In manual play the last card earns one point unless the count ended on 31, where
				// the two points were already counted above; the five-card game awards it when the
				// hands are opened.
				if (getTable().getGameType() == Cribbage.GameType.SIX_CARD && cardsLeft == 0 && getPile(PileType.CENTER_CARDS).getCardsSum() != 31) {
					increaseScore(currentTurn, PlayCombination.ONE_FOR_THE_LAST, 1);
				}
				waitingForScore = false;
				// Listeners learn whose count finished before the turn passes.
				for (OnScoreChangeListener l : scoreListeners) {
					l.onScoreCountingComplete(currentTurn == getBlackPlayerSide() ? Side.BLACK : Side.RED);
				}				
				setCurrentTurn(currentTurn.reverse());				
			} else if (getPhase() == Phase.SHOW) {
				// The payload holds the dealer's hand, the pone's hand and the crib, in that
				// order. Each pile is checked against its computed show score, and the crib
				// belongs to the dealer's color.
				final String correctScores[] = new String(payload).split(":");
				final int correctScoreDealerHand = Integer.parseInt(correctScores[0]);
				final int correctScorePoneHand = Integer.parseInt(correctScores[1]);
				final int correctScoreCrib = Integer.parseInt(correctScores[2]);

				Log.d("Got end of game sore: south: " + correctScoreDealerHand + " north: " + correctScorePoneHand + " crib: " + correctScoreCrib);
				calculatePileScore(getBlackPlayer() == getPone() ? Side.BLACK : Side.RED, PileType.NORTH_CARDS, piles.get(PileType.NORTH_CARDS), correctScorePoneHand);
				calculatePileScore(getBlackPlayer() == getDealer() ? Side.BLACK : Side.RED, PileType.SOUTH_CARDS, piles.get(PileType.SOUTH_CARDS), correctScoreDealerHand);
				calculatePileScore(getBlackPlayer() == getDealer() ? Side.BLACK : Side.RED, PileType.CENTER_CARDS, piles.get(PileType.CENTER_CARDS), correctScoreCrib);				
					
				// The server's scores settle the show, so both sides count as confirmed.
				blackConfirmedFinalScore = true;
				redConfirmedFinalScore = true;				
				
				for (OnScoreChangeListener l : scoreListeners) {
					l.onScoreCountingComplete(Side.BLACK);
				}
				
				setCurrentTurn(getBlackPlayerSide());
			}
			refreshStatusMessage();
			break;
		case BOGUS:
			// Marks red's show score as confirmed without any score change.
			redConfirmedFinalScore = true;
			break;
		}
		Log.v(toString());
	}

	/**
	 * Scores a shown pile against the total entered manually. Overscored points go to the other side.
	 * @param side owner of the pile
	 * @param pile pile type
	 * @param cards cards in the pile
	 * @param manualTotal total entered manually
	 */
	private void calculatePileScore(Side side, PileType pile, Pile cards, int manualTotal) {
		// Example: computed 8 for black's hand. An entry of 10 gives black 8 and red 2; an entry
		// of 6 gives black 6 and a 2-point underscore message.
		Log.d("Calculating pile score for " + side + " " + pile + " " + cards.getCards() + " manual score: " + manualTotal);
		boolean noneScored = true;		
		int black = 0;
		int red = 0;
		int total = 0;

		for (ShowCombination c : ShowCombination.values()) {
			int points = c.getScore(cards, pile);
			if (points > 0) {
				// skipScoring is true, so this only builds messages; the score itself comes
				// from black and red below.
				increaseScore(pile, null, c, points, true);

				total += points;
				noneScored = false;
			}
		}	

		if (total == manualTotal) {
			if (side == Side.BLACK) {
				black = total; 
			} else {
				red = total;
			}
		} else if (total > manualTotal) {
			appendMessage(pile, String.format("%s %d", getString(R.string.UNDERSCORE), total - manualTotal));
			if (side == Side.BLACK) {
				black = manualTotal; 
			} else {
				red = manualTotal;
			}
		} else if (total < manualTotal) {
			appendMessage(pile, String.format("%s %d", getString(R.string.OVERSCORE), manualTotal - total));
			if (side == Side.BLACK) {
				black = total;
				red = manualTotal - total; 
			} else {
				red = total;
				black = manualTotal - total;
			}
		}

		Log.d("Adding " + black + " to black as a result of calculation for pile " + pile);
		Log.d("Adding " + red + " to red as a result of calculation for pile " + pile);
		
		if (black > 0) {
			blackPlayerPreviousScore = blackPlayerScore;
			blackPlayerScore += black;								
			for (OnScoreChangeListener l : scoreListeners) {
				l.onScoreDuringPlay(Side.BLACK, null, black);
			}
		}
		
		if (red > 0) {
			redPlayerPreviousScore = redPlayerScore;
			redPlayerScore += red;								
			for (OnScoreChangeListener l : scoreListeners) {
				l.onScoreDuringPlay(Side.RED, null, red);
			}
		}
		
		// NOTHING is shown only when nothing scored and the entry matched, so it never hides an
		// over- or underscore message.
		if (noneScored && total == manualTotal) {
			messages.put(pile, getString(R.string.NOTHING));
		}
		
	}
	
	protected void onRestartAccepted() {
		setStatusMessage(CribbageApplication.getInstance().getString(R.string.PLAY_NO_START));
	}
	
	protected boolean onCommandRecieved(Command command, TableSide side, Object payload) {
		Log.d("Command recieve " + command + " from " + side);
		return false;
	}
	
		
	/**
	 * Every deal resets the undo count. MOVE_DEAL fills my hand, and MOVE_OPEN reveals all piles
	 * for the show.
	 */
	public void onDealRecieved(int type, String rawCards) {
		Log.d("Deal recieved: " + rawCards + " deal type: " + type);

		undoes = 0;	
		
		switch (type) {
		case MOVE_DEAL:
			getMyPile().replaceAll(Card.parseCards(rawCards));			
			for (OnPositionListener l : positionListeners) {
				l.onMyCardsRecieved();	
			}
			//Pone gets three points at the start of a five-card game
			if (getTable().getGameType() == Cribbage.GameType.FIVE_CARD && blackPlayerScore == 0 && redPlayerScore == 0) {				
				increaseScore(PONE, PlayCombination.THREE_FOR_LAST, 3);
			}
			break;
		case MOVE_OPEN:
			if (getTable().getGameType() == Cribbage.GameType.FIVE_CARD)
				awardPointsForLast();
			
			List<Card> cards = Card.parseCards(rawCards);
			// The opened cards split into thirds by integer division (south hand, north hand,
			// crib). Example: 15 cards give 0-4, 5-9 and 10-14.
			piles.get(PileType.SOUTH_CARDS).replaceAll(cards.subList(0, cards.size()/3));
			piles.get(PileType.NORTH_CARDS).replaceAll(cards.subList(cards.size()/3, cards.size()*2/3));
			piles.get(PileType.CENTER_CARDS).replaceAll(cards.subList(cards.size()*2/3, cards.size()));
			
			clearMessages();			
			
			for (OnPositionListener l : positionListeners) { 
				l.onDealRecieved();
			}
			
			// With manual scoring both sides must send a show score first; otherwise show scores
			// are applied at once.
			if (getTable().isManualScoring()) {
				redConfirmedFinalScore = blackConfirmedFinalScore = false;
			} else {
				calculateShowScores(false);				
			}
			
			setCurrentTurn(getBlackPlayerSide(), true);
			// Once the hands are open the round is over and Continue is due.
			setRoundInProgress(false);
			
			break;
		}
		refreshStatusMessage();
		Log.v(toString());
	}

	public void onScoresRecieved(int round, int[] scores) {
		Log.d("Scores recieved " + scores.length + ": " + Arrays.toString(scores));
	}

	/**
	 * The phase is worked out from card counts alone. A total of 2×deal size across hands and
	 * center means the drop, (dealSize-1)*2+5 means the show, and anything else means play.
	 * Example for deal size 6: 12 is the drop and 15 the show.
	 */
	public Phase getPhase() {
		int sum = piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size() + piles.get(PileType.CENTER_CARDS).size(); 
		
		if (sum == getTable().getDealSize() * 2) {
			return Phase.DROP_TO_CRIB;
		} else if (sum == (getTable().getDealSize() - 1) * 2 + 5) {
			return Phase.SHOW;
		} else {
			return Phase.PLAY;
		}
	}
	
	/**
	 * Also zeroes the manual scores, so each new count starts empty.
	 */
	private void clearMessages() {
		for (PileType p : EnumSet.of(PileType.SOUTH_CARDS,PileType.NORTH_CARDS, PileType.CENTER_CARDS)) {
			manualScore.put(p, 0);
			messages.put(p, "");
		}
	}
	
	public void setManualScore(PileType pile, int score) {
		manualScore.put(pile, score);
	}
	
	public int getManualScore(PileType pile) {
		// A stored -1, meaning no score yet, reads as 0.
		return Math.max(0, manualScore.get(pile));
	}
	
	/**
	 * With restoringState true the scores stay unchanged and only messages are rebuilt. With
	 * manual scoring the gap to the entered score is also noted. With false each combination adds
	 * points and notifies the listeners.
	 */
	private void calculateShowScores(boolean restoringState) {
		
		PileType ponePile;
		
		//Pone's hand is scored first, then the dealer's hand, then the crib
		if (Player.equal(getBlackPlayer(), getPone())) {
			ponePile = getMyPileType();
		} else {
			ponePile = getHisPileType();
		}
		
		PileType dealerPile = ponePile == PileType.SOUTH_CARDS ? PileType.NORTH_CARDS : PileType.SOUTH_CARDS;
		
		List<PileType> scoringOrder = new ArrayList<PileType>();
		scoringOrder.add(ponePile);
		scoringOrder.add(dealerPile);
		scoringOrder.add(PileType.CENTER_CARDS);
		
		for (PileType pile : scoringOrder) {
			boolean noneScored = true;
			Pile cards = piles.get(pile);
			int total = 0;
			for (ShowCombination c : ShowCombination.values()) {
				int points = c.getScore(cards, pile);
				if (points > 0) {
					increaseScore(pile, null, c, points, restoringState);
					total += points;
					noneScored = false;
				}
			}
			if (restoringState && getTable().isManualScoring()) {
				int correctForPile = getManualScore(pile); 
				if (total > correctForPile) {
					appendMessage(pile, String.format("%s %d", getString(R.string.UNDERSCORE), total - correctForPile));
				} else if (total < correctForPile) {
					appendMessage(pile, String.format("%s %d", getString(R.string.OVERSCORE), correctForPile - total));
				}
			}
			if (noneScored) {				
				messages.put(pile, getString(R.string.NOTHING));
			}

			// Once the pone reaches the winning total, the later piles are skipped, since the game
			// ends before the dealer counts. The total is maxPoints * 60 + 1.
			if ((Player.equal(getBlackPlayer(), getPone()) && getScore(Color.BLACK) >= (getTable().getOpt().maxPoints * 60) + 1)
					|| Player.equal(getRedPlayer(), getPone()) && getScore(Color.WHITE) >= (getTable().getOpt().maxPoints * 60) + 1)
				break;
		}
	}
	
	/**
	 * Maps a side to its hand pile and scores a play combination for real.
	 */
	private void increaseScore(TableSide side, PlayCombination c, int points) {
		increaseScore(side == TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, c, null, points, false);
	}	

	/**
	 * When skipScoring is true, only the pile message is added: no score change and no
	 * listener calls. The crib (CENTER_CARDS) is credited to the dealer's side; other piles throw.
	 */
	private void increaseScore(PileType pile, PlayCombination pc, ShowCombination sc, int points, boolean skipScoring) {		
		String message = null;
		TableSide side;

		if (pc != null)
			message = pc.getMessage(points);
		else
			message = sc.getMessage(points);
		
		if (pile == PileType.SOUTH_CARDS) { 
			side = TableSide.SOUTH;
		} else if (pile == PileType.NORTH_CARDS) {
			side = TableSide.NORTH;
		} else if (pile == PileType.CENTER_CARDS){
			side = DEALER;
		} else {
			throw new IllegalArgumentException("Illegal argument: " + pile + " " + message + " " + points);
		}		
		
		// The log names black or red by comparing the scoring side with black's side.
		Log.d(new StringBuilder().append("Adding ").append(points).append(" points for ").append(message).append(" to ")
				.append((getBlackPlayerSide() == side ? blackPlayer : redPlayer).getName()).toString());
		
		if (!skipScoring) {
			if (side == getBlackPlayerSide()) {
				blackPlayerPreviousScore = blackPlayerScore;
				blackPlayerScore += points;
			} else {
				redPlayerPreviousScore = redPlayerScore;
				redPlayerScore += points;
			}
		}
		
		appendMessage(pile, message);
		
		
		// Play scores go to onScoreDuringPlay with the color, and show scores go to
		// onScoreDuringShow with the pile.
		if (!skipScoring) {
			if (pc != null) {
				for (OnScoreChangeListener l : scoreListeners) {
					l.onScoreDuringPlay(side == getBlackPlayerSide() ? Side.BLACK : Side.RED, pc, points);
				}
			} else {
				for (OnScoreChangeListener l : scoreListeners) {
					l.onScoreDuringShow(pile, sc, points);
				}
			}
		}
		
	}
	
	/**
	 * The first message fills the pile, and each further one goes on its own line below.
	 */
	private void appendMessage(PileType pile, String newMessage) {
		String currentMessage = messages.get(pile);
		if (TextUtils.isEmpty(currentMessage)) {
			messages.put(pile, newMessage);
		} else {
			messages.put(pile, String.format("%s\n%s", currentMessage, newMessage));
		}		
	}
	
	public String getMessage(PileType pile) {
		return messages.get(pile);
	}

	public void onPlayerJoined(Player player) {
		super.onPlayerJoined(player);
		
		//We have already assigned sides so skip assignment
		if (player != null && (redPlayer != null && player.getPid() == redPlayer.getPid() || blackPlayer != null && player.getPid() == blackPlayer.getPid())) {
			return;
		}
		
		// A newcomer fills red first, then black; once both are set, further players change
		// nothing.
		if (redPlayer == null) {
			redPlayer = player;
		} else if (blackPlayer == null) {
			blackPlayer = player;
		} 
	}

	public void onPlayerLeft(Player player) {
		super.onPlayerLeft(player);
		
		// A leaving player clears only the color that matched its pid.
		if (player != null && redPlayer != null && player.getPid() == (redPlayer.getPid())) {
			redPlayer = null;
		} else if (player != null && blackPlayer != null && player.getPid() == (blackPlayer.getPid())) {
			blackPlayer = null;
		} 	
	}
	
	
	/**
	 * My pile is the hand on black's side.
	 */
	public boolean isMyPile(PileType p) {
		if (getBlackPlayerSide() == TableSide.SOUTH) {
			return p == PileType.SOUTH_CARDS;
		} else {
			return p == PileType.NORTH_CARDS;
		}	
	}
	
	public Pile getPile(PileType p) {
		return piles.get(p);
	}

	public PileType getMyPileType() {
		if (getBlackPlayerSide() == TableSide.SOUTH) {
			return PileType.SOUTH_CARDS;
		} else {
			return PileType.NORTH_CARDS;
		}
	}
	
	public Pile getMyPile() {
		return piles.get(getMyPileType());
	}

	public PileType getHisPileType() {
		if (getRedPlayerSide() == TableSide.SOUTH) {
			return PileType.SOUTH_CARDS;
		} else {
			return PileType.NORTH_CARDS;
		}
	}
	
	public Pile getHisPile() {
		return piles.get(getHisPileType());
	}
	
	public int getMyScore() {
		return blackPlayerScore;
	}

	public int getHisScore() {
		return redPlayerScore;
	}

	public int getMyPreviousScore() {
		return blackPlayerPreviousScore;
	}

	public int getHisPreviousScore() {
		return redPlayerPreviousScore;
	}

	protected void setCurrentTurn(TableSide newTurn) {
		//Pass the turn to the other side if this side has no cards left
		int pone = piles.get(PileType.NORTH_CARDS).size();
		int dealer = piles.get(PileType.SOUTH_CARDS).size();
		if (newTurn == TableSide.NORTH && pone == 0 && dealer > 0) {
			super.setCurrentTurn(TableSide.SOUTH);
		} else if (newTurn == TableSide.SOUTH && dealer == 0 && pone > 0) {
			super.setCurrentTurn(TableSide.NORTH);
		} else {
			super.setCurrentTurn(newTurn);
		}
	}
	
	public boolean isWaitingForScore() {
		return waitingForScore;
	}
	
	
	protected boolean shouldUrgeOtherPlayer() {
		// The other player is urged, except in the show before my Continue.
		return getPhase() != Phase.SHOW || showConfirmed;
	}
	
	protected void onMyTimeExpired() {
		super.onMyTimeExpired();
		// When my time runs out in the show, Continue is sent for me.
		if (getPhase() == Phase.SHOW && !showConfirmed) {
			confirmShow();
		}
	}
	
	public enum Phase {
		DROP_TO_CRIB, PLAY, SHOW
	}
	

	public enum PileType {
		/**
		 * Letters used in move strings. CRIB and DISCARD share a blank, so fromVal(' ') finds
		 * CRIB, the first declared. An unknown letter gives null.
		 */
		SOUTH_CARDS('S'), NORTH_CARDS('N'), CENTER_CARDS('C'), CRIB(' '), STOCK('P'), DISCARD(' ');

		public final char val; 

		PileType(char c) {
			val = c;
		}

		public static PileType fromVal(char c) {
			for (PileType p : PileType.values()) {
				if (p.val == c) {
					return p;
				}
			}
			return null;
		}
	}	
	
	/**
	 * Multi-line dump of seats, sides, piles, turn, phase and scores, logged after each update.
	 */
	public String toString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("Game state: " + super.toString() + "\n");
		sb.append("Players: " + getTable().getPlayer(0) + " " + getTable().getPlayer(1) + "\n");
		sb.append("Dealer (SOUTH): ");
		sb.append(getDealer() == null ? "none" : getDealer().getName());				
		sb.append("\n");		
		sb.append("Pone (NORTH): ");
		sb.append(getPone() == null ? "none" : getPone().getName());
		sb.append("\n");
		if (blackPlayer != null) {
			sb.append("Black player: " + getBlackPlayer().toString() + " side: " + getBlackPlayerSide() + "\n");			
		}
		if (redPlayer != null) {
			sb.append("Red player: " + getRedPlayer().toString() + " side: " + getRedPlayerSide() + "\n");
		}
		sb.append("South cards: ").append(piles.get(PileType.SOUTH_CARDS)).append("\n");
		sb.append("North cards: ").append(piles.get(PileType.NORTH_CARDS)).append("\n");
		sb.append("Center cards: ").append(piles.get(PileType.CENTER_CARDS)).append("\n");
		sb.append("Crib cards: ").append(piles.get(PileType.CRIB)).append("\n");
		sb.append("Stock cards: ").append(piles.get(PileType.STOCK)).append("\n");
		sb.append("Discard: ").append(piles.get(PileType.DISCARD)).append("\n");
		sb.append("My side: " + mySide + "\n");
		sb.append("Current turn: " + currentTurn + " skipper: " + skipper + "\n");		
		sb.append("Phase: " + getPhase() + "\n");
		sb.append("Score: black: " + blackPlayerScore + " red: " + redPlayerScore);
		return sb.toString();
	}
	
	public void onShutdown() {
		super.onShutdown();
	}
	

	public void addOnPositionListener(OnPositionListener listener) {
		positionListeners.add(listener);
	}
	
	public void removeOnPositionListener(OnPositionListener listener) {
		positionListeners.remove(listener);		
	}
	
	public void addOnScoreChangeListener(OnScoreChangeListener listener) {
		scoreListeners.add(listener);
	}
	
	public void removeOnScoreChangeListener(OnScoreChangeListener listener) {
		scoreListeners.remove(listener);		
	}

	@Override
	protected boolean isContinuePressed() {
		// Continue counts as pressed once the show was confirmed.
		return showConfirmed;
	}
	
	@Override
	protected boolean resetAbortFlagEveryRound() {
		return false;
	}
	
	@Override
	protected void onTableOptionsChanged() {
	}

	/**
	 * Confirm once my two crib cards are down, and in a manual show Score until my score is
	 * sent, then nothing until the opponent's.
	 */
	@Override
	public StatusButton getStatusButton() {
		// Any other case falls back to the base class button.
		if (isGameInProgress() && imPlaying()) {
			if (getPhase() == Phase.DROP_TO_CRIB && !cribConfirmed && getMyPile().size() == getTable().getDealSize() - 2)
				return StatusButton.CONFIRM;
			if (getPhase() == Phase.SHOW && getTable().isManualScoring() && !(blackConfirmedFinalScore && redConfirmedFinalScore))
				return blackConfirmedFinalScore ? StatusButton.NONE : StatusButton.SCORE;
		}
		return super.getStatusButton();
	}

}
