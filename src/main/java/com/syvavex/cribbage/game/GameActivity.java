/*
 * Runs the cribbage game screen: it binds the views of the shared game layout, takes the current
 * table and its GameState from the data provider of the active TCP client, and turns user actions
 * (status-line buttons, menu, resign, abort, ban, invites) into play or table commands sent to the
 * server. onResume wires the state to the status line, clock, reconnection view, mini chat and
 * GameBoard, and registers this activity and the board as listeners; onPause removes the same
 * listeners, so the two must stay paired. Table and game-state callbacks then refresh which
 * buttons and clocks are visible. Once the board's OpenGL setup finishes, the side columns are
 * sized from UIDimensions and the covering screen view is hidden.
 */
package com.syvavex.cribbage.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.Sharing;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.mainhall.CreateTableActivity;
import com.syvavex.cribbage.model.Table;
import com.gcgames.cribbage.R;
import com.sebbia.utils.Log;

public class GameActivity extends BaseGameActivity implements GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener {

	public static  final int MENU_OPTIONS = 1;	
	public static  final int MENU_PREFERENCES = 2;
	public static  final int MENU_HELP = 3;
	public static  final int MENU_RECONNECT = 4;
	public static  final int MENU_CLOSE = 5;
	public static  final int MENU_SOUND = 6;
	public static  final int MENU_INVITE_FRIENDS = 8;
	
	private View rootElement;
	
	private GameBoard gameBoard;
	
	private	TextView gamePriceView;

	private Button abortButton;

	private Button resignButton;

	private Button chatButton;

	private ViewGroup manualScoringColumn;

	private View screen;	
	
	/**
	 * Narrows the inherited table to the cribbage Table; the cast throws if the data provider
	 * hands back another BaseTable subtype.
	 */
	protected Table getTable()
	{
		return (Table) table;
	}
	
	protected GameState getState()
	{
		return (GameState)state;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		gameBoard = (GameBoard)findViewById(R.id.gameBoard);
				
		statusLine.setTextColor(0xfff2da28);
				
		// NORMAL and SMALL screens get 14sp status text, all larger sizes 16sp.
		if(UIDimensions.screenSize == UIDimensions.ScreenSize.NORMAL || UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL)
		{
			statusLine.setTextSize(14.0f);
		}
		else
		{
			statusLine.setTextSize(16.0f);
		}
		
		// Most handlers show a wait message before acting, so the line gives feedback while the
		// server replies; Start and New game send commands directly, the others go through the
		// GameState or the GameBoard.
		statusLine.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineClickDefaultListener() {
			
			@Override
			public void onStartClicked() {
				Log.i("Start button clicked");
				TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
				DataProvider dataProvider = tcpClient.getDataProvider();
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				// The server command carries both the acting player's pid and the table id; the
				// player comes from the same client's data provider.
				tcpClient.sendPlay(TCPClient.PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());
			}
			
			@Override
			public void onNewGameClicked() {
				Log.i("New game button clicked");
				TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
				DataProvider dataProvider = tcpClient.getDataProvider();
				tcpClient.sendPlay(TCPClient.PlayCommand.RESTART, dataProvider.getCurrentPlayer().getPid(), table.getTid());
				statusLine.displayMessage(R.string.PLAY_NO_START);
			}
			
			@Override
			public void onContinueClicked() {
				Log.i("Continue button clicked");
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				getState().confirmShow();
			}
			
			@Override
			public void onConfirmClicked() {
				Log.i("Confirm button clicked");
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				gameBoard.confirmCrib();
			}
			
			@Override
			public void onScoreClicked() {
				Log.i("Score button clicked");
				statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
				gameBoard.confirmFinalScore();				
			}
			
			@Override
			public void onInviteClicked() {
				onInviteButtonClick(null);
			}
		});
		
		// Raises the clock and ban button in the right column's drawing order so they are drawn
		// above its other children.
		rightColumn.bringChildToFront(clockView);
		rightColumn.bringChildToFront(banButton);
		
		abortButton = (Button) findViewById(com.syvavex.base.R.id.abortButton);
		resignButton = (Button) findViewById(com.syvavex.base.R.id.resignButton);
		chatButton = (Button) findViewById(com.syvavex.base.R.id.chatButton);
		// Assigned straight into GameBoard fields, so the board shows its info texts, manual
		// scoring and point picker in views that belong to this layout.
		gameBoard.hisInfoView = (TextView) findViewById(R.id.hisInfoView);
		gameBoard.centerInfoView = (TextView) findViewById(R.id.centerInfoView);
		gameBoard.myInfoView = (TextView) findViewById(R.id.myInfoView);
		manualScoringColumn = (ViewGroup) findViewById(R.id.manualScoringColumn);
		gameBoard.centerManualScoring = (ManualScoringView) manualScoringColumn.findViewById(R.id.centerManualScoring);
		gameBoard.bottomManualScoring = (ManualScoringView) manualScoringColumn.findViewById(R.id.bottomManualScoring);
		gameBoard.manualPickerView = (ManualPickerView) findViewById(R.id.manualPointPicker);
		gamePriceView = (TextView) findViewById(R.id.gamePriceView);
		screen = findViewById(com.syvavex.base.R.id.screen);
		rootElement = findViewById(R.id.rootElement);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// The covering screen view is shown again on every resume; it is hidden only after the
		// OpenGL board has initialised and the columns have been sized.
		screen.setVisibility(View.VISIBLE);		
		
		table = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();

		// With no table there is nothing to show, so the screen leaves: to the main hall while
		// still connected, otherwise to the login screen.
		if(table == null)	
		{
			if(TCPClientHolder.getTCPClient(currentTcpClient).isConnected() == true)
			{
				Intent intent = new Intent(this, MainHallActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing main hall instance and finishes
				// the activities above it, this one included, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			else
			{
				BaseActivity.switchToLoginScreen();
			}
		}
		else
		{		
		
			table.addOnTableChangedListener(this);		

			// The cast assumes the table's game state was created by GameFactory as a cribbage
			// GameState.
			state = (GameState)table.getGameState();				
			
			Log.e("Setting state: " + state);
			
			statusLine.setState(state);
			clockView.setState(table, state);
			
			reconnectionView.setState(state);
			
			miniChat.setDataSource(table);
			
			// The board gets its state before it is registered as a listener, so callbacks it
			// receives concern the state it already holds.
			gameBoard.setState(getState());
			
			getState().addOnPositionListener(gameBoard);
			getState().addOnGameStateChangedListener(gameBoard);
			getState().addOnScoreChangeListener(gameBoard);
			
			// Every listener added here is removed in onPause; adding one here without removing it
			// there would leave this activity or the board subscribed after the screen is paused.
			getState().addOnGameStateChangedListener(this);
			
			refreshTableDescription();
			refreshGameRules();	
			refreshTickets();
			refreshBanButtonVisibility();
			refreshTopClockVisibility();
			refreshInfoBarButtonsVisibility();
			
			// If the GL board finished initialising before this resume, the layout step runs now;
			// otherwise it waits for the board's callback, which onPause clears again.
			if(gameBoard.isInitialized())
			{
				onOpenglFinishedInitialization();
			}
			else
			{
				gameBoard.setOnInitializedListener(this);
			}
			
			SoundEngine.getInstance().setGameTableVisible(true);
		}
		
		// Runs even when the table is null, matching the unconditional gameBoard.onPause.
		gameBoard.onResume();
		
	}
	
	@Override
	protected View getLayoutRootElement()
	{
		return rootElement;
	}
	
	@Override
	protected void onCreateMenu()
	{
		super.onCreateMenu();
		
		menu.addButton(MENU_OPTIONS, com.syvavex.base.R.string.menu_options, com.syvavex.base.R.drawable.ic_menu_manage);
		menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
		menu.addButton(MENU_HELP , R.string.menu_help, R.drawable.ic_menu_help);
		menu.addButton(MENU_RECONNECT , R.string.menu_reconnect, com.syvavex.base.R.drawable.ic_menu_refresh);
		menu.addButton(MENU_CLOSE, com.syvavex.base.R.string.menu_close_table, com.syvavex.base.R.drawable.ic_menu_home);
		menu.addButton(MENU_INVITE_FRIENDS, R.string.invite_facebook_friends, R.drawable.fb_invite);		
		
		// The sound button's icon follows the music setting when the menu is built; MENU_SOUND
		// clicks keep it in step afterwards.
		boolean musicOn = SoundEngine.getInstance().isMusicOn();
		
		menu.addButton(MENU_SOUND, com.syvavex.base.R.string.MB_SOUND, musicOn ? com.syvavex.base.R.drawable.img_sound_on : com.syvavex.base.R.drawable.img_sound_off);
		
	}

	@Override
	protected void onUpdateMenu()
	{
		super.onUpdateMenu();
		
		TCPClientHolder.getTCPClient(getCurrentTcpClient()).getDataProvider().getCurrentPlayer();
		// Table options can be edited only while this user is playing and table.isAllPlaying() is
		// false.
		menu.setVisibility(MENU_OPTIONS, state.imPlaying() && !table.isAllPlaying());
	}

	@Override
	public void onMenuItemClick(int menuItemId)
	{
		switch(menuItemId)
		{
		case MENU_OPTIONS:
			// The current options prefill CreateTableActivity; the edited options come back in
			// onActivityResult and are sent to the server there.
			Intent intent = new Intent(this, CreateTableActivity.class);
			intent.putExtra("DEFAULT_OPTIONS", table.getOpt());			
			startActivityForResult(intent, 0);
		break;	

		case MENU_PREFERENCES:
			startActivity(new Intent(this, PreferencesActivity.class));
		break;
		
		case MENU_HELP:
			intent = new Intent(this, WebViewActivity.class);		
			intent.putExtra("file:///android_asset/help/{lang}/help.html", true);
			startActivity(intent);
		break;
		
		case MENU_RECONNECT:
			reconnect();
		break;
		
		case MENU_CLOSE:
			showExitDialog();
		break;
			
		case MENU_SOUND:
			boolean musicOn = SoundEngine.getInstance().isMusicOn();
			SoundEngine.getInstance().setIsMusicOn(!musicOn);
			// musicOn still holds the old value, so switching music off (old value true) selects
			// the off icon, and switching it on selects the on icon.
			menu.getItemById(menuItemId).setImageRes(musicOn ? com.syvavex.base.R.drawable.img_sound_off : com.syvavex.base.R.drawable.img_sound_on);
		break;
		
		case MENU_INVITE_FRIENDS:
			Sharing.inviteFacebookFriends();
		break;
		
		default:
			super.onMenuItemClick(menuItemId);
		}
	}
	

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Listeners were registered in onResume only when a table was found, so removal is skipped
		// in the same case.
		if(table != null)
		{
			// Clears a visible connection-problems indicator and makes the status line visible
			// again, so the next resume does not start with it hidden.
			if(connectionProblemsIndicator.getVisibility() == View.VISIBLE)
			{
				onConnectionProblemsEnd();
			}
			
			table.removeOnTableChangedListener(this);
			
			getState().removeOnGameStateChangedListener(this);
			getState().removeOnGameStateChangedListener(gameBoard);
			getState().removeOnPositionListener(gameBoard);
			getState().removeOnScoreChangeListener(gameBoard);
			// Cancels any drag in progress, then drops the init listener so a late GL
			// initialisation does not run the layout step on a paused screen.
			gameBoard.onDragCancelled();
			gameBoard.setOnInitializedListener(null);
			SoundEngine.getInstance().setGameTableVisible(false);
		}
		
		gameBoard.onPause();
	}

	@Override
	protected int getLayout() 
	{
		return com.syvavex.base.R.layout.game; 
	}
	
	@Override
	protected int getMenuColumnsCount()
	{
		return 6;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK)
		{
			// The options screen returns RESULT_OK with the chosen TableOptions; the table is
			// fetched again if the field is null, and the options go to the server for this table
			// id.
			TableOptions opt = (TableOptions) data.getSerializableExtra("TABLE_OPTIONS");			
			
			if(opt != null)
			{
				if(table == null)
				{
					table = (Table) TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();
				}
				
				TCPClientHolder.getTCPClient(currentTcpClient).sendTable(table.getTid(), opt);
			}
		}
	}
	
	@Override
	public boolean isAuthorizationRequires()
	{
		return true;
	}
	
	
	@Override
	public void onBackPressed()
	{
		// Back first closes the manual point picker if it is open; only otherwise does it offer to
		// leave the table.
		if(gameBoard.manualPickerView.getVisibility() == View.VISIBLE)
		{
			gameBoard.manualPickerView.setVisibility(View.GONE);
		}
		else
		{
			showExitDialog();
		}
	}	
	
	
	private void refreshInfoBarButtonsVisibility()
	{
		// Resign and abort are shown only to a player in a running game; watchers and tables
		// between games hide both.
		if(state != null && state.isGameInProgress() && state.imPlaying())
		{
			resignButton.setVisibility(View.VISIBLE);
			abortButton.setVisibility(View.VISIBLE);
		}
		else
		{
			resignButton.setVisibility(View.GONE);
			abortButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Static, so the invite rate limit is shared by every GameActivity instance in the process.
	 */
	private static int inviteUseCount = 0;
	private static double inviteLastUse = 0;	

	/**
	 * Rate-limits inviting everyone: clicks within 0.5 s of the last sent invite are ignored, and
	 * at most three are sent until more than 5 s pass since the last sent one, which resets the
	 * count. Example: clicks at 0, 1 and 2 s are sent (count 3, last use 2 s); a click at 3 s
	 * fails the check but still raises the count to 4; a click at 7.5 s is 5.5 s after the last
	 * use, so the count resets and it is sent.
	 */
	public void onInviteEveryoneButtonClick(View v)
	{
		if(System.currentTimeMillis() / 1000.0 - inviteLastUse > 0.5) // min 0.5 sec gap between invites
		{
			if(System.currentTimeMillis() / 1000.0 - inviteLastUse > 5.0) // start new count from time after 5 sec
			{
				inviteUseCount = 0;	
			}
			
			if(inviteUseCount++ < 3) // maximum 3 invites within any 5 sec
			{
				inviteLastUse = System.currentTimeMillis() / 1000.0;
				
				// The -2 target id is passed as is together with InviteType.ALL; the confirmation
				// line is then shown locally in this table's chat through the data provider.
				TCPClientHolder.getTCPClient(currentTcpClient).sendInvite(table.getTid(), -2, InviteType.ALL);
				TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().showMessage("> " + CribbageApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
			}			
		}
	}

	public void onInviteButtonClick(View v) 
	{
		// Opens the chat screen for this table limited to players, with its invite button enabled.
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", true);
		intent.putExtra("intent_extra_players_only", true);
		startActivity(intent);
	}
	
	public void onJoinButtonClick(View v) 
	{
		TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().joinTable(this, table.getTid(), TCPClient.JoinMode.PLAY, false);
	}
		
	public void onResignButtonClick(View v)
	{
		// Resolved when the dialog opens and captured as final, so the confirm handler sends the
		// resign for the player who asked.
		final Player me = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		
		alertbox.setTitle(com.syvavex.base.R.string.MB_CONFIRM);
		alertbox.setMessage(com.syvavex.base.R.string.PLAY_ASK_RESIGN);

		alertbox.setNegativeButton(R.string.no, null);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface dialog, int which) {	    		
	    		TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.RESIGN, me.getPid(), table.getTid());
	    	}
		});
		alertbox.create().show();		
	}

	
	public void onAbortButtonClick(View v)
	{
		final Player me = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		
		alertbox.setTitle(com.syvavex.base.R.string.PLAY_SELF_ABORT);
		alertbox.setNegativeButton(R.string.no, null);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface dialog, int which) {	    		
	    		TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.ABORT, me.getPid(), table.getTid());
				// Once the abort is sent, the status line switches to the confirm-or-keep-playing
				// message.
				statusLine.displayMessage(com.syvavex.base.R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
	    	}
		});
		alertbox.create().show();		
	}
	
	public void onBanButtonClick(View v)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		
		alertbox.setTitle(R.string.MB_WARNING);
		alertbox.setMessage(com.syvavex.base.R.string.PLAY_ASK_BAR);
		alertbox.setNegativeButton(R.string.no, null);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface dialog, int which) {	    		
				DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
				// The opponent is seat 1 when seat 0 holds the current Player object (compared by
				// reference), otherwise seat 0; an empty seat gives null and nothing is sent.
				Player opponent = table.getPlayer(0) == dataProvider.getCurrentPlayer() ? table.getPlayer(1) : table.getPlayer(0);
				
				if(opponent != null)
				{
					TCPClientHolder.getTCPClient(currentTcpClient).sendTableOp(table.getTid(), opponent.getPid(), TCPClient.TableOpMode.BAR);
				}			
	    	}
		});
		alertbox.create().show();
	}	
	

	private void refreshTableDescription()
	{
		// A zero-cost table hides the price label; any other cost shows the table's long ticket
		// string.
		if(getTable().getOpt().cost == 0)
		{
			gamePriceView.setVisibility(View.GONE);
		}
		else
		{
			gamePriceView.setVisibility(View.VISIBLE);
			gamePriceView.setText(getTable().getTicketsStringLong());
		}
	}
	
	private void refreshGameRules()
	{
		
	}
	
	private void refreshTickets()
	{
		
	}
	
	private void refreshBanButtonVisibility()
	{
		Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();		
		
		// Ban appears only for a seated owner, between games, with both seats filled; ownership is
		// checked by comparing the table owner with the current player's pid.
		if(state.imPlaying() && table.getOwner() == currentPlayer.getPid() && !state.isGameInProgress() && table.isAllPlaying())
		{
			banButton.setVisibility(View.VISIBLE);
		}
		else
		{
			banButton.setVisibility(View.GONE);
		}
	}
	
	private void refreshTopClockVisibility()
	{
		// The top clock is shown to watchers, and to players once table.isAllPlaying() holds.
		if(state.imWatching() || table.isAllPlaying())
		{
			clockView.setTopClockVisible(true);
		}
		else
		{
			clockView.setTopClockVisible(false);
		}
	}
	
	private void onOpponentFound()
	{
		refreshBanButtonVisibility();
		refreshTopClockVisibility();
	}
	
	private void onOpponentLeft()
	{
		refreshBanButtonVisibility();
		refreshTopClockVisibility();
	}

	
	/// TABLE CALLBACKS
	@Override
	public void onPlayersChanged() 
	{
		refreshTableDescription();
		refreshInfoBarButtonsVisibility();
		
		// Both colours seated counts as an opponent found; either seat empty counts as the
		// opponent leaving, and both paths refresh the same two views.
		if(table.getBlackPlayer() != null && table.getWhitePlayer() != null)
		{
			onOpponentFound();
		}
		else
		{
			onOpponentLeft();
		}
	}
	
	@Override
	public void onPlayersSwap() 
	{
				
	}

	@Override
	public void onPhaseChanged() 
	{
	
	}

	@Override
	public void onTurnChanged(Color color) 
	{
		
	}	
	
	@Override
	public void onOpponentLostConnection() 
	{
	}

	@Override
	public void onOpponentReconnected() 
	{

	}

	@Override
	public void onOptionsChanged() 
	{
		refreshGameRules();
		refreshTableDescription();
		refreshTickets();
	}

	@Override
	public void onGameStarted() 
	{	
		Log.d("on game started");
		
		refreshBanButtonVisibility();	
		refreshInfoBarButtonsVisibility();
	}

	@Override
	public void onGameFinished() 
	{
		Log.d("on game finished");
		
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
		
		// A finished game, like a finished round, also removes any connection-problems indicator
		// still on screen.
		hideProgressView();
	}
	
	@Override
	public void onScoreChanged()
	{	
	
	}

	@Override
	public void onRoundStarted() 
	{
		Log.d("on round started");
	}

	@Override
	public void onRoundFinished() 
	{
		Log.d("on round finished");
		
		hideProgressView();
	}
	
	private void showProgressView()
	{
		connectionProblemsIndicator.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressView()
	{
		connectionProblemsIndicator.setVisibility(View.GONE);
	}
	
	@Override
	public void onConnectionProblemsStart() 
	{
		showProgressView();
				
		// INVISIBLE rather than GONE keeps the status line's space in the layout while the
		// indicator is shown.
		statusLine.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConnectionProblemsEnd() 
	{	
		hideProgressView();
		statusLine.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReject() 
	{
		hideProgressView();
		// A rejected action removes the wait indicator and brings back the status message shown
		// before the wait text.
		statusLine.restorePreviousMessage();		
	}
	
	@Override
	public void onOpenglFinishedInitialization()
	{
		// runOnUiThread lets this be called both from the GL board's init callback and from
		// onResume, while the view parameters are changed only on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			
				// Sizing depends on UIDimensions holding real values; a zero left panel width
				// stops with an exception instead of laying out zero-width columns.
				if(UIDimensions.leftPanelWidth == 0)
				{
					throw new IllegalStateException();
				}
				
				((RelativeLayout.LayoutParams)findViewById(R.id.rightColumn).getLayoutParams()).width = UIDimensions.leftPanelWidth;
				
				// The status line sits after the right column (leftPanelWidth wide) and before the
				// score board, while the info and manual-scoring columns, each scoreZoneWidth
				// wide, are inset by the score board width on the right and the status line height
				// at the bottom.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusLine.getLayoutParams();
				params.height = UIDimensions.statusLineHeight;
				params.leftMargin = UIDimensions.leftPanelWidth;
				params.rightMargin = UIDimensions.scoreBoardWidth;

				params = (RelativeLayout.LayoutParams) findViewById(R.id.infoColumn).getLayoutParams();
				params.width = UIDimensions.scoreZoneWidth;
				params.rightMargin = UIDimensions.scoreBoardWidth;
				params.bottomMargin = UIDimensions.statusLineHeight;

				params = (RelativeLayout.LayoutParams) manualScoringColumn.getLayoutParams();
				params.width = UIDimensions.scoreZoneWidth;
				params.rightMargin = UIDimensions.scoreBoardWidth;
				params.bottomMargin = UIDimensions.statusLineHeight;

				// LayoutParams were changed in place, so an explicit requestLayout is needed; the
				// covering screen is hidden only after it, keeping the unsized layout covered
				// until now.
				findViewById(R.id.rootElement).requestLayout();
				screen.setVisibility(View.GONE);
			}
		});
	}
}
