package com.syvavex.stubserver;

import static com.syvavex.stubserver.StubServer.b;
import static com.syvavex.stubserver.StubServer.pk;
import static com.syvavex.stubserver.StubServer.s;

import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.GameState.PileType;
import com.syvavex.cribbage.game.model.Pile;
import com.syvavex.cribbage.game.model.PlayCombination;
import com.syvavex.cribbage.game.model.ShowCombination;
import com.syvavex.stubserver.StubServer.Member;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in server's table (part of StubServer, not the real server): seats, options, the robot
 * opponent and the cribbage round flow that GameState expects. Seat 1 deals (SOUTH), seat 0 is the
 * pone (NORTH). Scores are counted with the game's own Card, Pile, PlayCombination and
 * ShowCombination (their getScore needs no Android), the same way GameState adds them, so the
 * server knows when the match (past maxPoints * 60 + 1) is won.
 */
class Table {
	static final int SEATS = 12;
	/** Action wire numbers (packet 7, packet 16's mcode). */
	static final int TRNID = 1, START = 2, START_PRESSED = 3, SKIP = 4, NEXT = 5, SCORE = 6, BOGUS = 7;
	/** TCPClient.PlayCommand values; each offer's OK is the next number. */
	private static final int RESIGN = 1, START_GAME = 9, ABORT = 15, RESTART = 18, CONTINUE = 23;
	/** The board's move lock after a count ends (GameBoard.onCenterCardsDiscard). */
	private static final int LEAD_PAUSE_MS = 2000;

	private enum Phase {
		IDLE, DISCARD, PLAY, SHOW
	}

	final StubServer srv;
	final int tid;
	final boolean robotsOnly;
	final Member[] seats = new Member[SEATS];
	int owner = -1;
	/** The options in the app's own class, read and written in its wire form. */
	TableOptions opt = new TableOptions();

	private Phase phase = Phase.IDLE;
	private final boolean[] started = new boolean[2], continued = new boolean[2], claimed = new boolean[2];
	final int[] score = new int[2];
	private final int[] hidden = new int[2], offer = new int[2], handClaim = new int[2];
	private final List<List<Card>> hand = lists(), kept = lists(), played = lists(), discards = lists();
	final List<Card> count = new ArrayList<Card>();
	private final List<Card> deck = new ArrayList<Card>(), crib = new ArrayList<Card>(), previous = new ArrayList<Card>();
	private Card starter;
	private int turn, last, skipper = -1, cribClaim;
	private long countEndedAt;
	private boolean waiting, robotPending;

	Table(StubServer srv, int tid, boolean robotsOnly) {
		this.srv = srv;
		this.tid = tid;
		this.robotsOnly = robotsOnly;
	}

	private static List<List<Card>> lists() {
		List<List<Card>> l = new ArrayList<List<Card>>();
		l.add(new ArrayList<Card>());
		l.add(new ArrayList<Card>());
		return l;
	}

	void readOptions(DataInputStream in) throws IOException {
		opt = new TableOptions(in);
	}

	byte[] optionsPacket() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			opt.writeToStream(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return pk(4, s(tid), bytes.toByteArray());
	}

	int seatOf(Member m) {
		for (int i = 0; i < SEATS; i++)
			if (seats[i] == m)
				return i;
		return SEATS;
	}

	boolean inGame() {
		return phase != Phase.IDLE;
	}

	void toTable(byte[] packet, Member except) {
		for (Member x : seats)
			if (x != null && x != except)
				srv.send(x, packet);
	}

	/** Packet 36 to everyone at the table: the longest wait for the next one, 0 once no game runs. */
	void timeout() {
		toTable(pk(36, s(tid), inGame() ? StubServer.TIMEOUT_MS : 0), null);
	}

	private void act(Member who, int action, String text) {
		toTable(actionPacket(who, action, text), null);
	}

	private byte[] actionPacket(Member who, int action, String text) {
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		return pk(7, s(who.pid), s(tid), s(action), b(t.length), t);
	}

	private void relay(Member from, String move) {
		for (Member x : seats)
			if (x != null && x != from)
				srv.sendMove(x, from.pid, tid, move);
	}

	// ---- player input

	/** Play command (client packet 4). */
	void play(Member m, int command) {
		int s = seatOf(m);
		if (s > 1)
			return;
		if (command == START_GAME) {
			start(s);
		} else if (command == CONTINUE) {
			if (phase == Phase.SHOW && (!opt.manualScoring || claimed[0] && claimed[1]) && !continued[s]) {
				continued[s] = true;
				if (continued[1 - s])
					nextRound();
			}
		} else if (command == RESIGN) {
			if (inGame())
				win(1 - s, 1);
		} else if (command == RESTART || command == ABORT && inGame()) {
			// An offer stands until the opponent makes the same one; a robot agrees at once.
			Member o = seats[1 - s];
			if (o != null && !o.bot && offer[1 - s] != command) {
				offer[s] = command;
				toTable(pk(28, b(command), s(0), s(m.pid), 0), null);
			} else {
				offer[0] = offer[1] = 0;
				started[0] = started[1] = false;
				phase = Phase.IDLE;
				timeout();
				toTable(pk(28, b(command + 1), s(0), s(m.pid), 0), null);
			}
		}
		robots();
	}

	/** Start pressed: a lone player gets a robot that starts with him; both started begins a match. */
	private void start(int s) {
		if (inGame() || started[s])
			return;
		started[s] = true;
		act(seats[s], START_PRESSED, "");
		if (seats[1 - s] == null)
			srv.seat(srv.robot(), this, 1 - s);
		if (seats[1 - s].bot && !started[1 - s])
			start(1 - s);
		else if (started[1 - s])
			newMatch();
	}

	/** Move (client packet 13): hidden discards and their undo, confirmed crib cards, plays. */
	void move(Member m, String move) {
		int s = seatOf(m);
		if (s > 1 || move.length() != 4)
			return;
		String side = s == 1 ? "S" : "N";
		Card c = Card.fromString(move.substring(2));
		if (phase == Phase.DISCARD) {
			if (move.equals(side + "C##") && hidden[s] < 2) {
				hidden[s]++;
				relay(m, move);
			} else if (move.equals("C" + side + "##") && hidden[s] > 0) {
				hidden[s]--;
				relay(m, move);
			} else if (move.startsWith(side + "C") && c.isOpen() && discards.get(s).size() < 2 && hand.get(s).remove(c)) {
				discards.get(s).add(c);
				if (discards.get(0).size() == 2 && discards.get(1).size() == 2)
					cut();
			}
		} else if (phase == Phase.PLAY) {
			if (turn == s && !waiting && move.startsWith(side + "C") && hand.get(s).contains(c)
					&& sum(count) + c.getRank().getValue() <= 31) {
				relay(m, move);
				lay(s, c);
			} else {
				srv.error(m, 3, 3);
			}
		}
		robots();
	}

	/** SCORE (client packet 16): a manual claim "a:b:c" in the play (c counts) or the show (a hand, c crib). */
	void claim(Member m, String text) {
		int s = seatOf(m);
		String[] f = text.split(":");
		if (s > 1 || f.length < 3)
			return;
		int hand = Integer.parseInt(f[0].trim()), third = Integer.parseInt(f[2].trim());
		if (phase == Phase.PLAY && waiting && s == last) {
			waiting = false;
			act(m, SCORE, text);
			int sum = sum(count);
			award(s, playPoints(count) + (sum == 31 ? 2 : 0), third);
			if (opt.gameType == 0 && handsEmpty() && sum != 31)
				score[s]++;
			if (!checkWin())
				afterCard();
		} else if (phase == Phase.SHOW && opt.manualScoring && !claimed[s]) {
			claimed[s] = true;
			handClaim[s] = hand;
			if (s == 1)
				cribClaim = third;
			if (!claimed[1 - s]) {
				srv.send(seats[1 - s], actionPacket(m, BOGUS, ""));
			} else {
				act(seats[1], SCORE, handClaim[1] + ":" + handClaim[0] + ":" + cribClaim);
				award(0, showPoints(kept.get(0), PileType.NORTH_CARDS), handClaim[0]);
				award(1, showPoints(kept.get(1), PileType.SOUTH_CARDS), handClaim[1]);
				award(1, showPoints(crib, PileType.CENTER_CARDS), cribClaim);
				checkWin();
			}
		}
		robots();
	}

	/** The seat's player leaves: a running game ends (won by the one who stays). */
	void playerLeft(int seat) {
		started[seat] = false;
		offer[seat] = 0;
		if (inGame() && seats[1 - seat] != null)
			win(1 - seat, 2);
		phase = Phase.IDLE;
	}

	// ---- round flow

	private void newMatch() {
		score[0] = score[1] = 0;
		act(seats[1], TRNID, "");
		round();
	}

	private void round() {
		phase = Phase.DISCARD;
		waiting = false;
		for (List<List<Card>> l : List.of(hand, kept, played, discards))
			for (List<Card> x : l)
				x.clear();
		for (int i = 0; i < 2; i++) {
			hidden[i] = 0;
			handClaim[i] = -1;
			continued[i] = claimed[i] = false;
		}
		cribClaim = -1;
		count.clear();
		previous.clear();
		crib.clear();
		deck.clear();
		for (Card.Suit suit : Card.Suit.values())
			for (Card.Rank rank : Card.Rank.values())
				deck.add(new Card(suit, rank));
		Collections.shuffle(deck, srv.random);
		act(seats[1], START, "");
		int dealSize = opt.gameType == 1 ? 5 : 6;
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < dealSize; k++)
				hand.get(i).add(deck.remove(deck.size() - 1));
			srv.send(seats[i], pk(29, s(seats[i].pid), s(tid), "2:" + Card.toString(hand.get(i))));
		}
		// GameState gives the pone three points at the first deal of a five-card game.
		if (opt.gameType == 1 && score[0] == 0 && score[1] == 0)
			score[0] += 3;
	}

	/** Both cribs confirmed: the starter turns up ("PC<card>", dealer's) and the pone leads. */
	private void cut() {
		crib.addAll(discards.get(0));
		crib.addAll(discards.get(1));
		for (int i = 0; i < 2; i++)
			kept.get(i).addAll(hand.get(i));
		starter = deck.remove(deck.size() - 1);
		phase = Phase.PLAY;
		turn = 0;
		for (Member x : seats)
			if (x != null)
				srv.sendMove(x, seats[1].pid, tid, "PC" + starter);
		if (starter.getRank() == Card.Rank.JACK) {
			score[1] += 2;
			checkWin();
		}
	}

	private void lay(int s, Card c) {
		hand.get(s).remove(c);
		count.add(c);
		played.get(s).add(c);
		last = s;
		if (opt.manualScoring && count.size() > 1) {
			waiting = true;
			return;
		}
		score[s] += playPoints(count);
		if (opt.gameType == 0 && handsEmpty())
			score[s] += lastPoints();
		if (!checkWin())
			afterCard();
	}

	/**
	 * After a card (and its claim): the opponent's turn if he can play, else SKIP, then NEXT when
	 * neither can go on or the count is 31. SKIP names the player who says go: GameState maps seat 1
	 * to SOUTH and credits the side opposite, the player who laid the last card.
	 */
	private void afterCard() {
		int s = last;
		if (handsEmpty()) {
			skip(s);
			show();
		} else if (sum(count) == 31 || !canPlay(1 - s)) {
			skip(s);
			if (sum(count) == 31 || !canPlay(s))
				next();
			else
				turn = s;
		} else {
			turn = 1 - s;
		}
	}

	private void skip(int s) {
		act(seats[1 - s], SKIP, "");
		skipper = 1 - s;
	}

	/** The count ends; the last card scores here unless scoring is manual (then its claim held it). */
	private void next() {
		act(seats[last], NEXT, "");
		countEndedAt = System.nanoTime() / 1_000_000;
		if (!opt.manualScoring)
			score[last] += lastPoints();
		previous.addAll(count);
		count.clear();
		turn = hand.get(1 - last).isEmpty() ? last : 1 - last;
		checkWin();
	}

	/** Deal type 4: dealer's hand, pone's hand and crib, each with the starter first. */
	private void show() {
		phase = Phase.SHOW;
		// The five-card game gives the last card its point when the hands open.
		if (opt.gameType == 1)
			score[last] += lastPoints();
		String cards = "4:" + Card.toString(withStarter(kept.get(1))) + Card.toString(withStarter(kept.get(0)))
				+ Card.toString(withStarter(crib));
		for (Member x : seats)
			if (x != null)
				srv.send(x, pk(29, s(x.pid), s(tid), cards));
		if (checkWin() || opt.manualScoring)
			return;
		// Pone's hand first; the dealer counts only if the pone has not gone out.
		score[0] += showPoints(kept.get(0), PileType.NORTH_CARDS);
		if (score[0] < limit())
			score[1] += showPoints(kept.get(1), PileType.SOUTH_CARDS) + showPoints(crib, PileType.CENTER_CARDS);
		checkWin();
	}

	/** Both pressed Continue: the seats swap (the dealer changes) and the next round starts. */
	private void nextRound() {
		Member m = seats[0];
		seats[0] = seats[1];
		seats[1] = m;
		int sc = score[0];
		score[0] = score[1];
		score[1] = sc;
		srv.toAll(pk(26, s(tid), b(2), seats[0].pid, seats[1].pid));
		round();
	}

	private void win(int w, int kind) {
		phase = Phase.IDLE;
		started[0] = started[1] = false;
		offer[0] = offer[1] = 0;
		waiting = false;
		timeout();
		toTable(pk(15, b(kind), s(seats[w].pid), s(tid), s(score[w])), null);
	}

	private boolean checkWin() {
		for (int i = 0; i < 2; i++) {
			if (inGame() && score[i] >= limit()) {
				win(i, 0);
				return true;
			}
		}
		return false;
	}

	private int limit() {
		return opt.maxPoints * 60 + 1;
	}

	// ---- counting (the game's classes, as GameState uses them)

	/** A claim as GameState takes it: the lower of claim and truth, an overclaim's excess to the other. */
	private void award(int owner, int correct, int claimed) {
		score[owner] += Math.max(0, Math.min(correct, claimed));
		if (claimed > correct)
			score[1 - owner] += claimed - correct;
	}

	private static int playPoints(List<Card> cards) {
		Pile pile = new Pile();
		pile.replaceAll(cards);
		int points = 0;
		for (PlayCombination c : PlayCombination.values())
			points += c.getScore(pile);
		return points;
	}

	private int showPoints(List<Card> cards, PileType type) {
		Pile pile = new Pile();
		pile.replaceAll(withStarter(cards));
		int points = 0;
		for (ShowCombination c : ShowCombination.values())
			points += c.getScore(pile, type);
		return points;
	}

	private List<Card> withStarter(List<Card> cards) {
		List<Card> l = new ArrayList<Card>();
		l.add(starter);
		l.addAll(cards);
		return l;
	}

	private int lastPoints() {
		return sum(count) == 31 ? 2 : 1;
	}

	private static int sum(List<Card> cards) {
		return Card.getCardsSum(cards);
	}

	private boolean handsEmpty() {
		return hand.get(0).isEmpty() && hand.get(1).isEmpty();
	}

	private boolean canPlay(int s) {
		for (Card c : hand.get(s))
			if (sum(count) + c.getRank().getValue() <= 31)
				return true;
		return false;
	}

	// ---- robots

	/**
	 * A robot at the table does its next step robotDelayMs after each change, but leads a new count
	 * no sooner than a person could: LEAD_PAUSE_MS after the NEXT, while the board keeps the ended
	 * count on show for 500 ms, sweeps it away and locks moves until 2000 ms.
	 */
	void robots() {
		boolean robot = seats[0] != null && seats[0].bot || seats[1] != null && seats[1].bot;
		if (robotPending || !robot)
			return;
		robotPending = true;
		srv.later(() -> {
			synchronized (srv) {
				robotPending = false;
				if (srv.tables.get(tid) == this)
					robotStep();
			}
		}, Math.max(srv.robotDelayMs, leadWait()));
	}

	/** How long a new count must still wait for its lead (0 inside a count). */
	private long leadWait() {
		return phase == Phase.PLAY && count.isEmpty() && !previous.isEmpty() ? countEndedAt + LEAD_PAUSE_MS - System.nanoTime() / 1_000_000 : 0;
	}

	/** One robot step: start (robots' table), discard two, play or claim, claim the show, continue. */
	void robotStep() {
		for (int s = 0; s < 2; s++) {
			Member r = seats[s];
			if (r == null || !r.bot)
				continue;
			String side = s == 1 ? "S" : "N";
			List<Card> h = hand.get(s);
			if (phase == Phase.IDLE && robotsOnly && !started[s]) {
				play(r, START_GAME);
			} else if (phase == Phase.DISCARD && discards.get(s).size() < 2) {
				Card a = h.get(h.size() - 1), b = h.get(h.size() - 2);
				move(r, side + "C##");
				move(r, side + "C##");
				move(r, side + "C" + a);
				move(r, side + "C" + b);
			} else if (phase == Phase.PLAY && turn == s && !waiting) {
				if (leadWait() > 0)
					robots(); // a step planned before the NEXT
				else
					move(r, side + "C" + best(s));
			} else if (phase == Phase.PLAY && waiting && last == s) {
				int p = playPoints(count) + (sum(count) == 31 ? 2 : 0);
				claim(r, p + ":-1:" + p);
			} else if (phase == Phase.SHOW && opt.manualScoring && !claimed[s]) {
				int c = s == 1 ? showPoints(crib, PileType.CENTER_CARDS) : 0;
				claim(r, showPoints(kept.get(s), s == 1 ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS) + ":-1:" + c);
			} else if (phase == Phase.SHOW && (!opt.manualScoring || claimed[0] && claimed[1]) && !continued[s]) {
				play(r, CONTINUE);
			} else {
				continue;
			}
			return;
		}
	}

	/** The legal card that scores most now. */
	private Card best(int s) {
		Card best = null;
		int bestPoints = -1;
		for (Card c : hand.get(s)) {
			if (sum(count) + c.getRank().getValue() > 31)
				continue;
			count.add(c);
			int p = playPoints(count) + (sum(count) == 31 ? 2 : 0);
			count.remove(count.size() - 1);
			if (p > bestPoints) {
				best = c;
				bestPoints = p;
			}
		}
		return best;
	}

	// ---- snapshot

	/**
	 * Packet 24 for a watcher or a player who comes back, in loadGame's field order: my seat (2 for
	 * a watcher), stage (5 = a play claim pending), south score, south cards, north score, north
	 * cards, centre, starter, skipper, manual scores of south, north and crib, my played cards,
	 * cards of earlier counts. Empty fields are a space (StringTokenizer skips empty ones).
	 */
	void progress(Member r) {
		if (!inGame())
			return;
		int rs = seatOf(r);
		if (rs < 2 && phase == Phase.DISCARD)
			hidden[rs] = discards.get(rs).size();
		String center = phase == Phase.DISCARD ? unknown(hidden[0] + hidden[1])
				: text(phase == Phase.SHOW ? withStarter(crib) : count);
		String stage = String.join(":", "" + Math.min(rs, 2), "" + (waiting ? 5 : phase.ordinal()),
				"" + score[1], pileText(1, rs), "" + score[0], pileText(0, rs), center,
				starter == null || phase == Phase.DISCARD ? " " : starter.toString(),
				skipper < 0 ? " " : skipper == 1 ? "SOUTH" : "NORTH",
				"" + handClaim[1], "" + handClaim[0], "" + cribClaim,
				text(played.get(rs == 1 ? 1 : 0)), text(previous));
		srv.send(r, pk(24, b(1), s(r.pid), b(turn), b(2), score[0], score[1], stage));
	}

	private String pileText(int seat, int rs) {
		if (phase == Phase.SHOW)
			return text(withStarter(kept.get(seat)));
		if (seat == rs)
			return text(hand.get(seat));
		return unknown(phase == Phase.DISCARD ? (opt.gameType == 1 ? 5 : 6) - hidden[seat] : hand.get(seat).size());
	}

	private static String text(List<Card> cards) {
		return cards.isEmpty() ? " " : Card.toString(cards);
	}

	private static String unknown(int n) {
		return n == 0 ? " " : "##".repeat(n);
	}
}
