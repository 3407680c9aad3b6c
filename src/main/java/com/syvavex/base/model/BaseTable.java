/*
 * Holds one game table's client-side state: seats, options, owner, chat log and a lazily created
 * game state. The package-private setters change seats and options; they bump playersListVersion,
 * pass seat changes in the first GAME_PLAYERS slots to the game state, then notify every
 * registered listener. As a chat source it serves its own players only while all game seats are
 * filled, and otherwise defers to the data provider of the TCP client chosen by tcpConnection.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseTable implements ChatDataSource{

	public interface OnTableChangedListener{
		public void onPlayersChanged();
		public void onPlayersSwap();
		public void onOptionsChanged();
	}
	
	public static final int MAX_PLAYERS = 12;
	/**
	 * Static and not final, so one value is shared by every table; it sets how many leading seats
	 * count as game seats.
	 */
	public static int GAME_PLAYERS = 2;
	private BaseGameState gameState;
	private List<ChatLine> chatLines = new LinkedList<ChatLine>();
	/**
	 * Bumped on each received line and on reset, so chat views can tell the log changed.
	 */
	private int messagesVersion;
	
	protected List<OnTableChangedListener> listeners = new LinkedList<OnTableChangedListener>();
	protected int tid; // table id
	protected int ownerId;
	protected Player[] players = new Player[MAX_PLAYERS];
	protected TableOptions opt;
	protected int tcpConnection;
	protected int playersListVersion;
	private String cachedTicketString;
	
	public BaseTable(int tcpConnection, int tid, TableOptions opt){
		this.tcpConnection = tcpConnection;
		this.tid = tid;
		this.opt = opt;
	}
	
	public int getTcpConnection(){
		return tcpConnection;
	}
	
	public int getTid(){
		return tid;
	}
	
	/**
	 * One-based for display: tid 0 gives "1".
	 */
	public String getTableNumber(){
		return Integer.toString(tid+1);
	}
	
	public Player getWhitePlayer(){
		return players[0];
	}
	
	public Player getBlackPlayer(){
		return players[1];
	}
	
	public Player getBluePlayer(){
		if(2 < players.length)
			return players[2];
		return null;
	}
	
	public Player getRedPlayer(){
		if(3 < players.length)
			return players[3];
		return null;
	}
	
	public abstract String getMatchString();
	public abstract String getMatchStringLong();
	
	/**
	 * Always four entries in seat order, with empty seats kept as nulls, unlike getPlayersList.
	 */
	public List<Player> getPlayers(){
		List<Player> list = new ArrayList<Player>();
		list.add(getWhitePlayer());
		list.add(getBlackPlayer());
		list.add(getBluePlayer());
		list.add(getRedPlayer());
		return list;
	}
	
	public Player getPlayer(int index){
		if (index>=MAX_PLAYERS)
			throw new IndexOutOfBoundsException("Only "+MAX_PLAYERS+" available per table. Accessed index: "+index);
		
		return players[index];
	}
	
	/**
	 * Searches getPlayersList, so while a game seat is empty it searches the data provider's list
	 * instead of this table's seats.
	 */
	public Player getPlayerByPid(int pid) {
		for (Player pl: getPlayersList()){
			if (pl.getPid() == pid)
				return pl;
		}
		
		return null;
		
	}
	
	/**
	 * Indexes from MAX_PLAYERS up throw here, and a negative one fails on the array access. The
	 * game state is told before the listeners, so they see it already updated.
	 */
	void setPlayer(int idx, Player player){
		if (idx>=MAX_PLAYERS)
			throw new IndexOutOfBoundsException("Only "+MAX_PLAYERS+" available per table. Accessed index: "+idx);
		Player previous = players[idx];
		players[idx] = player;
		playersListVersion++;
		if (gameState!=null && idx < GAME_PLAYERS) {
						
			if (player == null) 
				gameState.onPlayerLeft(previous);
			else 
				gameState.onPlayerJoined(player);
			 
		}
		for(OnTableChangedListener l: listeners)
			l.onPlayersChanged();
	}

	void swapPlayers(Player white, Player black){
		players[0] = white;
		players[1] = black;
		playersListVersion++;
		for(OnTableChangedListener l: listeners)
			l.onPlayersSwap();
	}
	
	boolean hasPlayers(){
		for(int i=0; i<MAX_PLAYERS; ++i)
			if(players[i] != null)
				return true;
		return false;
	}
	
	public String getWhitePlayerName(){
		if(players[0] != null)
			return players[0].getMoneyUsername();
		else
			return "";
	}
	
	public String getWhitePlayerRating(){
		if(players[0] != null)
			return Integer.toString(players[0].getRating());
		else
			return "";
	}
	
	public String getBlackPlayerName(){
		if(players[1] != null)
			return players[1].getMoneyUsername();
		else
			return "";
	}
	
	public String getBlackPlayerRating(){
		if(players[1] != null)
			return Integer.toString(players[1].getRating());
		else
			return "";
	}
	
	/**
	 * Gives whole units by integer division, else a half: convertInt(5,2,false) gives "2" and
	 * convertInt(1,2,false) gives "1/2".
	 */
	protected static String convertInt(int val, int base, boolean ru){
		if(val >= base)
			return Integer.toString(val/base);
		else
			return ru ? "0.5" : "1/2";
	}
	
	public boolean isTicketGame(){
		return opt.cost > 0;
	}
	
	public String getTicketString(){
		if(opt.cost == 0)
			return "";
		// The cache is cleared in setOpt, so a changed cost is recomputed.
		if(cachedTicketString == null)
			cachedTicketString = convertInt(opt.cost,2,false);
		return cachedTicketString;
	}
	
	public boolean isLadderGame(){
		return opt.ladder;
	}
	
	public String getLadderString(){
		return opt.ladder ? "L" : "";
	}
	
	public TableOptions getOpt() {
		return opt;
	}
	
	void setOpt(TableOptions opt) {
		this.opt = opt;
		cachedTicketString = null;
		for(OnTableChangedListener l: listeners)
			l.onOptionsChanged();
	}

	public int getOwner() {
		return ownerId;
	}

	void setOwner(int ownerId) {
		this.ownerId = ownerId;
	}
	
	public boolean isAllPlaying(){
		for(int i=0; i<GAME_PLAYERS; ++i)
			if(players[i] == null)
				return false;
		return true;
	}
	
	public boolean imAloneOnTable(int sid) {
		
		// Null means no occupied game seat yet; it becomes true once sid is seen and false for
		// good once anyone else is seen. With seat 0 empty and seat 1 holding sid, the result is
		// true; with sid plus another player, it is false.
		Boolean amIalone = null;
		for (int i=0; i<GAME_PLAYERS; i++)
			if (players[i] != null) {
				if (players[i].getPid() == sid) {
					if (amIalone == null)
						amIalone = true; // this is first player we met, it's so me.
				}
				else
				// another player sits at the table
					amIalone = false;
			}
		
		if (amIalone == null) // there was no players at all, I can't play.
			return false;
		return amIalone;
	}
	
	public boolean isPhantomTable() {
		return false;
	}
	
	public void chatLineRecieved(ChatLine line){
		chatLines.add(line);
		++messagesVersion;
	}
	
	@Override
	public int getPlayersListVersion() {
		// Version and list come from the same source as getPlayersList, so callers compare
		// versions of the list they actually received.
		if(isAllPlaying())
			return playersListVersion;
		else
			return TCPClientHolder.getTCPClient(tcpConnection).getDataProvider().getPlayersListVersion();
	}

	@Override
	public List<Player> getPlayersList() {
		if(isAllPlaying()){
			List<Player> list = new LinkedList<Player>();
			for(Player p : players)
				if(p != null)
					list.add(p);
			return list;
		}else{
			return TCPClientHolder.getTCPClient(tcpConnection).getDataProvider().getPlayersList();
		}
	}

	@Override
	public int getMessagesListVersion() {
		return messagesVersion;
	}

	@Override
	public List<ChatLine> getMessages() {
		// Returns a copy, so later lines or a reset leave a list the caller already holds
		// unchanged.
		return new ArrayList<ChatLine>(chatLines);
	}

	@Override
	public String getChatTitle() {
		return String.format(BaseApplication.getInstance().getString(R.string.chat_title_table), tid+1);
	}
	
	@Override
	public int getChatTableId(){
		return tid;
	}

	public boolean canWatch(Player me){
		if(me == null)
			return false;
		if(me.isAdmin())
			return true;
		if(opt.cost > 0)
			return false;
		return !opt.noWatchers;
	}
	
	public boolean canJoin(Player me){
		if(me == null)
			return false;
		if(isAllPlaying())
			return false;
		if(opt.cost == 0)
			return true;
		return me.isMoneyPlayer() && me.getAccount() >= opt.cost;
	}
	
	public BaseGameState getGameState(){
		// Made on first use through the factory and kept until resetGameState.
		if(gameState == null){
			Log.d("Creating new game state for table "+tid);
			gameState = AbstractGameFactory.getInstance().createGameState(this);
		}
		return gameState;
	}
	
	public void resetGameState(){
		if(gameState != null){
			Log.d("Reseting game state for table "+tid);
			gameState.onShutdown();
			gameState = null;
		}
		// Chat is cleared and its version bumped even when no game state existed.
		chatLines.clear();
		++messagesVersion;
	}
	
	public void addOnTableChangedListener(OnTableChangedListener listener){
		// Duplicates are skipped, so each listener hears a change once.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeOnTableChangedListener(OnTableChangedListener listener){
		listeners.remove(listener);
	}
}
