/*
 * Draws the cribbage table on an OpenGL surface and keeps it in step with a GameState. The inner
 * Renderer creates the card layouts when the surface is created, sizes them for the current phase
 * and paints them each frame. GameState callbacks move CardViews between those layouts with
 * animations, and touch gestures from a PinchZoomListener drag one card between the local hand and
 * the center, sending each finished move through the state. Layouts are shared between the GL
 * thread and other threads, so changes to them and each frame run under the renderer's fair
 * drawLock and are followed by requestRender. TextViews and manual scoring views are changed only
 * on the main looper, and methods that may run elsewhere repost themselves there.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.Player;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.game.model.OnPositionListener;
import com.syvavex.cribbage.game.model.OnScoreChangeListener;
import com.syvavex.cribbage.game.model.PlayCombination;
import com.syvavex.cribbage.game.model.ShowCombination;
import com.syvavex.cribbage.game.model.Side;
import com.gcgames.cribbage.R;
import com.sebbia.utils.DIPConvertor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener, OnGameStateChangedListener, OnPositionListener, OnScoreChangeListener, ManualScoringView.OnManualScoreListener, ManualPickerView.OnScorePickListener
{
	
	/**
	 * Called from onSurfaceChanged on the GL thread once the first layout exists and the renderer
	 * is marked initialized, so board callbacks that check isInitialized stop returning early.
	 */
	public interface OnInitializedListener
	{
		void onOpenglFinishedInitialization();
	}

	/**
	 * One show-phase score queued by onScoreDuringShow and replayed later by addNextDelayedScore;
	 * pileType picks the side and info view, combination supplies the text and amount the points.
	 */
	private static class DelayedScore
	{
		public final GameState.PileType pileType;
		public final ShowCombination combination;
		public final int amount;

		private DelayedScore(GameState.PileType pileType, ShowCombination combination, int amount)
		{
			this.pileType = pileType;
			this.combination = combination;
			this.amount = amount;
		}
	}

	/**
	 * Model the board mirrors; read by nearly every method without a null check, and refresh
	 * throws if it is still null once the surface is sized.
	 */
	private GameState state;
	/**
	 * Bound to the main looper; used to move TextView updates off the GL thread and to schedule
	 * the delayed steps of a center discard.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The five layouts are created in Renderer.onSurfaceCreated and stay null until then, which is
	 * why callbacks check renderer.initialized before touching them.
	 */
	private RegularCardsLayout myCards;
	private RegularCardsLayout hisCards;
	private RegularCardsLayout centerCards;
	private CardsLayout stockCards;
	private CardsLayout cribCards;
	/**
	 * Played-card strip; discardCenter adds to it when a card lands in the stock, and refresh
	 * replaces its whole content.
	 */
	private DiscardsView discard;

	private Sprite cardsPlaceholder;
	private GLTextView cribLabel;

	/**
	 * Set by onCenterCardsDiscard for two seconds while the center is cleared, so onDragStarted
	 * ignores touches during those animations.
	 */
	private boolean lockMoves = false;

	/**
	 * These views are dereferenced without null checks in onResume, onPause and the message and
	 * scoring refreshes, so they must be set before the board is resumed.
	 */
	TextView hisInfoView;
	TextView centerInfoView;
	TextView myInfoView;
	ManualPickerView manualPickerView;
	ManualScoringView centerManualScoring;
	ManualScoringView bottomManualScoring;

	/**
	 * Queue of show scores: filled by onScoreDuringShow, cleared at each deal and drained from
	 * index 0 by addNextDelayedScore.
	 */
	private List<DelayedScore> delayedScores = new ArrayList<DelayedScore>();
	/**
	 * For each pile, the show scores already replayed this round, so an info view can list all of
	 * them; startShow resets the three entries, and addNextDelayedScore relies on that since it
	 * calls get without a default.
	 */
	private HashMap<GameState.PileType, List<DelayedScore>> activatedScore = new HashMap<GameState.PileType, List<DelayedScore>>();

	// Drag
	private CardView cardBeingDragged;
	/**
	 * Layout the dragged card was taken from; revertCardDrag returns the card here and
	 * completeCardDrag removes it from here.
	 */
	private CardsLayout dragSource;
	/**
	 * Copy of the card's position at touch-down, because the card's own Position is moved in place
	 * while dragging.
	 */
	private CardView.Position dragStartingPosition;
	/**
	 * Slot of the card in dragSource at touch-down; revertCardDrag(false) reinserts it here so the
	 * order of the hand is kept.
	 */
	private int dragStartingIndex;

	private ScoreBoard scoreBoard;

	/**
	 * Holds drawLock, the surface size used to flip touch coordinates and the initialized flag
	 * that guards every callback.
	 */
	private Renderer renderer = new Renderer();
	private OnInitializedListener onInitializedListener;
	/**
	 * Pile chosen in onSelectPoints and read back in onScorePicked, so the picked value is stored
	 * against the pile whose view opened the picker.
	 */
	private GameState.PileType manualScoreForPile; // somewhat hacky

	private PinchZoomListener listener;

	public GameBoard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// GL error checking is turned on only when the application's log flag is set.
		if ( CribbageApplication.getInstance().isLogEnabled() )
			setDebugFlags(DEBUG_CHECK_GL_ERROR);
		setRenderer(renderer);
		// In this mode a frame is drawn only after requestRender, so each change below ends with
		// that call and onDrawFrame asks again while anything animates.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		listener = new PinchZoomListener(getContext());
		setOnTouchListener(listener);
		listener.setListener(this);
	}

	public GameState getState()
	{
		return state;
	}

	public void setState(GameState state)
	{
		this.state = state;
		refresh();
	}

	/**
	 * Reattaches the listeners dropped in onPause and rebuilds the layouts from state so the board
	 * matches it after resuming.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		centerManualScoring.setOnManualScoreListener(this);
		bottomManualScoring.setOnManualScoreListener(this);
		manualPickerView.setOnScorePickListener(this);
		refresh();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		centerManualScoring.setOnManualScoreListener(null);
		bottomManualScoring.setOnManualScoreListener(null);
		manualPickerView.setOnScorePickListener(null);
	}

	/**
	 * Rebuilds the whole board from state: frames for the current phase, every pile's cards, the
	 * score board and the info and scoring views. It does nothing until onSurfaceChanged has sized
	 * the surface, then requires a state. Stock and crib are refilled only while visible, which
	 * refreshCardsLayout sets only in PLAY.
	 */
	private void refresh()
	{
		if ( renderer == null || !renderer.initialized )
			return;
		if ( state == null )
			throw new NullPointerException();
		renderer.drawLock.lock();
		try
		{
			// Frames must be recomputed before replaceAll so new cards take positions from the
			// current phase's frames.
			renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
			myCards.replaceAll(state.getMyPile().getCards());
			hisCards.replaceAll(state.getHisPile().getCards());
			centerCards.replaceAll(state.getPile(GameState.PileType.CENTER_CARDS).getCards());
			if ( stockCards.isVisible() )
			{
				stockCards.replaceAll(state.getPile(GameState.PileType.STOCK).getCards());
				cribCards.replaceAll(state.getPile(GameState.PileType.CRIB).getCards());
				// The crib stays face down
				for (CardView card : cribCards.getCards())
					card.setHidden(true);
			}
			discard.setCards(state.getPile(GameState.PileType.DISCARD).getCards());
			scoreBoard.setScore(state.getHisPreviousScore(), state.getHisScore(), state.getMyPreviousScore(), state.getMyScore());
			// During the crib drop the center holds the cards dropped so far, so they are drawn
			// face down here.
			if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB )
				for (CardView card : centerCards.getCards())
					card.setHidden(true);
			refreshManualScoringViews();
			refreshInfoMessages();
		}
		finally
		{
			renderer.drawLock.unlock();
			// The lock is released first so the GL thread can take it for the requested frame, and
			// a frame is requested even if the rebuild throws.
			requestRender();
		}
	}

	/**
	 * Builds a two-line label: a heading naming whose hand or crib it is, then the message. The
	 * color and bold spans are set before the message is appended, and SPAN_EXCLUSIVE_EXCLUSIVE
	 * keeps appended text out of them, so only the heading is styled. On the wide form a null
	 * player is shown with the UNKNOWN string.
	 */
	private Spannable formatInfoMessage(boolean forCrib, Player player, String message)
	{
		SpannableStringBuilder result = new SpannableStringBuilder();
		// on a narrow score zone use the short form 'D. <message>' or 'P. <message>'
		if ( DIPConvertor.pxtodp(UIDimensions.scoreZoneWidth) < 120 )
		{
			// Compares by identity, so a null player gets the pone prefix; for example at 100 dp
			// the dealer's hand reads 'D. ' followed by the HAND string.
			result.append(player == getState().getDealer() ? "D. " : "P. ");
			result.append(getContext().getString(forCrib ? R.string.CRIB : R.string.HAND));
		}
		else
		{
			result.append(String.format(getContext().getString(forCrib ? R.string.CRIB_FOR_s : R.string.HAVE_GOT_s), player == null ? getContext().getString(R.string.UNKNOWN) : player.getName()));
		}
		result.append('\n');
		result.setSpan(new ForegroundColorSpan(0xFFF2DA28), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.append(message);
		return result;
	}

	/**
	 * Refresh infoViews.
	 */
	private void refreshInfoMessages()
	{
		// Called from GL-thread callbacks and touch handlers, some holding drawLock; off the main
		// thread it reposts itself and returns, and the reposted run works without the lock.
		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					refreshInfoMessages();
				}
			});
			return;
		}
		// While dropping to the crib each hand is labelled dealer or pone; the local player is the
		// black player here, as in the other branches that pair myInfoView with getBlackPlayer.
		if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB )
		{
			centerInfoView.setText("");
			final boolean iamDealer = getState().getDealer() == getState().getBlackPlayer();
			myInfoView.setText(getResources().getString(iamDealer ? R.string.DEALER : R.string.PONE) + "\n" + getState().getMessage(getState().getMyPileType()));
			hisInfoView.setText(getResources().getString(iamDealer ? R.string.PONE : R.string.DEALER) + "\n" + getState().getMessage(getState().getHisPileType()));
		}
		else if ( getState().getPhase() == GameState.Phase.PLAY )
		{
			myInfoView.setText(getState().getMessage(getState().getMyPileType()));
			hisInfoView.setText(getState().getMessage(getState().getHisPileType()));
			// Running total of the center cards; zero, as at the start of play or after a clear,
			// blanks the line, and a total of 15 shows SCORE_TABLE_d formatted with 15.
			final int score = getState().getPile(GameState.PileType.CENTER_CARDS).getCardsSum();
			if ( score == 0 )
				centerInfoView.setText("");
			else
				centerInfoView.setText(String.format(getContext().getString(R.string.SCORE_TABLE_d), score));
		}
		else
		{
			// Outside the drop and play phases the center box is labelled as the crib and
			// attributed to the dealer.
			myInfoView.setText(formatInfoMessage(false, getState().getBlackPlayer(), getState().getMessage(getState().getMyPileType())));
			hisInfoView.setText(formatInfoMessage(false, getState().getRedPlayer(), getState().getMessage(getState().getHisPileType())));
			centerInfoView.setText(formatInfoMessage(true, getState().getDealer(), getState().getMessage(GameState.PileType.CENTER_CARDS)));
		}
	}

	/**
	 * Records a tentative drag only: the card stays in its layout until onDragMoved decides the
	 * gesture is a real drag, so stopDraggingCard can still treat it as a tap.
	 */
	private void startDragging(CardsLayout from, CardView cardView, float x, float y)
	{
		movementX = 0;
		movementY = 0;
		startTime = System.currentTimeMillis();
		isDragging = false;
		cardBeingDragged = cardView;
		CardView.Position cardPosition = cardBeingDragged.getPosition();
		// A new Position is built because the card's own object is moved in place during the drag.
		dragStartingPosition = new CardView.Position(cardPosition.getX(), cardPosition.getY(), cardPosition.getAngle());
		dragStartingIndex = from.getCards().indexOf(cardBeingDragged);
		dragSource = from;
	}

	/**
	 * Returns null when no card contains the point; x and y are in GL coordinates with the origin
	 * at the bottom left.
	 */
	private CardView findPressedCard(CardsLayout cardsLayout, float x, float y)
	{
		CardView cardUnderFinger = null;
		for (int i = cardsLayout.getCards().size() - 1; i >= 0; i--)
		{
			final CardView cardView = cardsLayout.getCards().get(i);
			// iterate in reverse order so the topmost card wins
			if ( cardView.getPosition().containsPoint(x, y) )
			{
				cardUnderFinger = cardView;
				break;
			}
		}
		return cardUnderFinger;
	}

	@Override
	public void onDragStarted(float x, float y)
	{
		// Touch y grows downward while the projection set in onSurfaceChanged puts the origin at
		// the bottom, so y is flipped with the surface height.
		y = renderer.viewHeight - y;
		if ( renderer == null || !renderer.initialized )
			return;
		// Touches are ignored when no game is in progress, when the state forbids moving, and
		// while the center is being cleared.
		if ( !getState().isGameInProgress() )
			return;
		if ( !getState().canMove() || lockMoves )
			return;

		renderer.drawLock.lock();
		try
		{
			// only allow moving cards when local player can drop card to center or there is undrop being made
			if ( (getState().getPhase() == GameState.Phase.DROP_TO_CRIB || getState().getPhase() == GameState.Phase.PLAY) )
			{
				CardView cardUnderFinger = findPressedCard(myCards, x, y);
				if ( cardUnderFinger != null )
				{
					startDragging(myCards, cardUnderFinger, x, y);
				}
				else
				{
					// Taking a card back is only offered during the crib drop, and canUndo also
					// requires the allowUndo preference.
					if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB && canUndo() )
					{
						cardUnderFinger = findPressedCard(centerCards, x, y);
						if ( cardUnderFinger != null )
						{
							if ( getState().canUndo() )
							{
								// an unknown card can't be taken back, pick a known one instead
								if ( cardUnderFinger.getCard().isUnknown() )
									for (final CardView anotherCard : centerCards.getCards())
										if ( !anotherCard.getCard().isUnknown() )
										{
											cardUnderFinger = anotherCard;
											break;
										}
								startDragging(centerCards, cardUnderFinger, x, y);
								// Center cards lie face down during the drop; the picked card is
								// shown face up while carried, and revertCardDrag hides it again.
								cardBeingDragged.setHidden(false);
							}
						}
					}
				}
			}
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Hold time after which any movement at all turns a touch into a drag.
	 */
	private static final int DRAG_ACTIVE_TIME = 1000; // ms
	private long startTime;
	private boolean isDragging;
	private float movementX;
	private float movementY;

	/**
	 * Movement accumulates until the touch qualifies as a drag: mostly vertical (under 16 dp
	 * sideways and over 8 dp up or down) or held longer than DRAG_ACTIVE_TIME. For example 3 dp
	 * sideways and 10 dp up starts the drag at once, while 20 dp sideways waits until a second has
	 * passed.
	 */
	@Override
	public void onDragMoved(float differenceX, float differenceY)
	{
		// differenceY is positive on move from top to bottom of screen, we need it reversed
		differenceY = -differenceY;
		if ( cardBeingDragged == null )
			return;
		renderer.drawLock.lock();
		try
		{
			movementX += differenceX;
			movementY += differenceY;
			if ( !isDragging )
			{
				final long dragTime = System.currentTimeMillis() - startTime;
				if ((Math.abs(movementX) < DIPConvertor.dptopx(16) && Math.abs(movementY) > DIPConvertor.dptopx(8)) || dragTime > DRAG_ACTIVE_TIME)
				{
					isDragging = true;
					// On the qualifying move the card jumps by the whole accumulated offset to
					// catch up with the finger and leaves its layout, which relays out to close
					// the gap.
					cardBeingDragged.getPosition().move(movementX, movementY);
					dragSource.remove(cardBeingDragged);
					dragSource.relayout();
				}
			}
			else
			{
				// Once dragging, each delta moves the card directly.
				cardBeingDragged.getPosition().move(differenceX, differenceY);
			}
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Returns the dragged card to dragSource. If it is still there because no drag started, it
	 * animates back to the saved position; otherwise it is reinserted and the layout repositions
	 * all its cards.
	 */
	private void revertCardDrag(boolean giveNewIndex)
	{
		isDragging = false;
		if ( dragSource.getCards().contains(cardBeingDragged) )
			cardBeingDragged.setPosition(dragStartingPosition, true);
		else
		{
			// giveNewIndex inserts at the slot under the card's bottom-left corner, which reorders
			// the hand; otherwise the original index is used.
			if ( giveNewIndex )
			{
				PointF leftBottom = cardBeingDragged.getPosition().getBottomLeftCorner();
				dragSource.getCards().add(dragSource.getIndex(leftBottom.x, leftBottom.y), cardBeingDragged);
			}
			else
			{
				dragSource.getCards().add(dragStartingIndex, cardBeingDragged);
			}
			dragSource.relayout();
		}
		// Cards returned to the center go face down again, matching the crib drop.
		if ( dragSource == centerCards )
			cardBeingDragged.setHidden(true);
	}

	/**
	 * The card may already be out of dragSource if onDragMoved removed it; both layouts relay out
	 * so their cards animate into their slots.
	 */
	private void completeCardDrag(CardsLayout cardsLayout)
	{
		isDragging = false;
		dragSource.remove(cardBeingDragged);
		cardsLayout.add(cardBeingDragged);
		dragSource.relayout();
		cardsLayout.relayout();
	}

	/**
	 * Settles a gesture: a cancel reverts it; a real drag acts on where the card was released; a
	 * tap, where no drag started, moves the card between hand and center. A hand card may enter
	 * the center in PLAY only if the state accepts it, or during the drop when canDropToCrib
	 * allows it.
	 */
	private void stopDraggingCard(boolean cancel, float x, float y)
	{
		renderer.drawLock.lock();
		try
		{
			// Computed once so the drag and tap branches apply the same PLAY rule to this card.
			final boolean canDragCardToCenter = getState().getPhase() == GameState.Phase.PLAY && getState().canDragCardToCenter(cardBeingDragged.getCard());
			if ( cancel )
			{
				// a cancelled gesture plays nothing, the card goes back
				revertCardDrag(false);
			}
			else if ( isDragging )
			{
				if ( centerCards.contains(x, y) )
				{
					if ( dragSource == myCards && (canDragCardToCenter || getState().canDropToCrib()) )
					{
						// dropping on center, do it
						completeCardDrag(centerCards);
						if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB )
						{
							cardBeingDragged.setHidden(true);
						}
						else
						{
							// A card played in PLAY is tagged with Side.BLACK, the side this board
							// credits to the local player.
							cardBeingDragged.getCard().setTag(Side.BLACK);
						}
						// The second argument is false for a card going to the center and true for
						// one taken back. With a deal size of 6, four cards left in hand means
						// both crib cards are down, so without undo the crib is confirmed at once.
						getState().sendMoveToServer(cardBeingDragged.getCard(), false);
						refreshInfoMessages();
						// all crib cards are dropped and undo is off, confirm crib automatically
						if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB && myCards.cards.size() == getState().getTable().getDealSize() - 2 && !canUndo() )
							confirmCrib();
					}
					else
					{
						// card can't be dropped on center, revert drag
						revertCardDrag(false);
					}
				}
				else if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB && myCards.contains(x, y) )
				{
					// dropping front card on player's cards
					if ( dragSource == centerCards )
					{
						// A center card returned to the hand is turned face up and sent with the
						// undo flag.
						completeCardDrag(myCards);
						cardBeingDragged.setHidden(false);
						getState().sendMoveToServer(cardBeingDragged.getCard(), true);
						refreshInfoMessages();
					}
					else
					{
						// A hand card released over the hand is reinserted at the slot under its
						// corner.
						revertCardDrag(true);
					}
				}
				else
				{
					// dropped outside center and own cards, revert drag
					revertCardDrag(false);
				}
			}
			else
			{
				// No drag started, so the touch was a tap: a tap on a hand card plays or drops it,
				// and a tap on a center card, possible only during the crib drop, takes it back.
				if ( dragSource == myCards )
				{
					if ( canDragCardToCenter || getState().canDropToCrib() )
					{
						completeCardDrag(centerCards);
						if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB )
						{
							cardBeingDragged.setHidden(true);
						}
						else
						{
							cardBeingDragged.getCard().setTag(Side.BLACK);
						}
						// just moved card to table without animation, send it to server
						getState().sendMoveToServer(cardBeingDragged.getCard(), false);
						refreshInfoMessages();
						// all crib cards are dropped and undo is off, confirm crib automatically
						if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB && myCards.cards.size() == getState().getTable().getDealSize() - 2 && !canUndo() )
							confirmCrib();
					}
					else
					{
						// card can't be moved to center now
						revertCardDrag(false);
					}
				}
				else
				{
					if ( getState().getPhase() == GameState.Phase.DROP_TO_CRIB )
					{
						completeCardDrag(myCards);
						cardBeingDragged.setHidden(false);
						getState().sendMoveToServer(cardBeingDragged.getCard(), true);
						refreshInfoMessages();
					}
				}
			}
			// Clearing it also ends onDrawFrame's special drawing of this card on top of the
			// others.
			cardBeingDragged = null;
			refreshManualScoringViews();
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	@Override
	public void onDragCancelled()
	{
		// The cancel path never reads x and y; the card's own position only fills the parameters.
		if ( cardBeingDragged != null )
			stopDraggingCard(true, cardBeingDragged.getPosition().getX(), cardBeingDragged.getPosition().getY());
	}

	@Override
	public void onDragStoped(float x, float y, float xVelocity, float yVelocity)
	{
		// Only y is flipped; stopDraggingCard compares the point with layout frames in GL
		// coordinates.
		if ( cardBeingDragged != null )
			stopDraggingCard(false, x, renderer.viewHeight - y);
	}

	/**
	 * The board does nothing on these events; its layouts change through the card, deal and score
	 * callbacks further down.
	 */
	@Override
	public void onConnectionProblemsStart()
	{

	}

	@Override
	public void onConnectionProblemsEnd()
	{

	}

	@Override
	public void onGameStarted()
	{
		refresh();
	}

	@Override
	public void onGameFinished()
	{

	}

	@Override
	public void onRoundStarted()
	{

	}

	@Override
	public void onPhaseChanged()
	{

	}

	@Override
	public void onTurnChanged(Color newColor)
	{

	}

	@Override
	public void onRoundFinished()
	{

	}

	@Override
	public void onReject()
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
	public void onZoomOut(float x, float y)
	{

	}

	@Override
	public void onZoomIn(float x, float y)
	{

	}

	@Override
	public void onScoreChanged()
	{

	}

	// ======================= CARDS

	public boolean isInitialized()
	{
		// True once onSurfaceChanged has built the first layout.
		return renderer != null && renderer.initialized;
	}

	public OnInitializedListener getOnInitializedListener()
	{
		return onInitializedListener;
	}

	public void setOnInitializedListener(OnInitializedListener onInitializedListener)
	{
		this.onInitializedListener = onInitializedListener;
	}

	/**
	 * Empties the center into toLayout, newest card first, each flight lasting 250 ms and starting
	 * 200 ms after the previous one after a 500 ms pause. Only center cards get a listener: on
	 * landing the target relays out, cards reaching the stock are added to the discard strip, and
	 * the last center card calls listener. An empty center calls listener never. With three center
	 * cards the flights start at 500, 700 and 900 ms.
	 */
	private void discardCenter(final CardsLayout toLayout, AnimationListener listener)
	{
		renderer.drawLock.lock();
		try
		{
			int delay = 0;
			final int DELAY_TIME = 200;
			final int DELAY_ANIMATION_TIME = 250;
			while (centerCards.cards.size() > 0)
			{
				final CardView cardView = centerCards.removeLast();
				boolean lastCard = centerCards.cards.size() == 0;
				toLayout.add(cardView);
				cardView.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd()
					{
						cardView.setAnimationListener(null);
						toLayout.relayout();
						if ( toLayout == stockCards )
							discard.addCard(cardView.getCard());
						if ( lastCard && listener != null )
							listener.onAnimationEnd();
					}
				});
				cardView.setPosition(toLayout.getPosition(cardView), true, DELAY_ANIMATION_TIME, 500 + delay * DELAY_TIME);
				delay++;
			}
			// The hand keeps deal size minus two cards in play, for example 4 of a 6-card deal;
			// opponent cards beyond that follow the center cards into the same layout, with no
			// listener.
			while (hisCards.getCards().size() > getState().getTable().getDealSize() - 2)
			{
				// bury opponent's cards
				final CardView cardView = hisCards.removeLast();
				toLayout.add(cardView);
				cardView.setPosition(toLayout.getPosition(cardView), true, DELAY_ANIMATION_TIME, 500 + delay * DELAY_TIME);
				delay++;
			}
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Schedules the center clear 500 ms later on the main handler and blocks drags until 2 s
	 * later. With four center cards and no extra opponent cards the last flight ends 500 + 1100 +
	 * 250 = 1850 ms after this call, inside the lock.
	 */
	@Override
	public void onCenterCardsDiscard()
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			refreshInfoMessages();
			lockMoves = true;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					discardCenter(stockCards, null);
				}
			}, 500);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					lockMoves = false;
				}
			}, 2000);
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Mirrors a move between a hand and the center; the hand layout is chosen with isMyPile, and
	 * any other pair of piles throws IllegalArgumentException. The view is found in the source
	 * layout, given the incoming Card, then moved and animated into its new slot while both
	 * layouts relay out.
	 */
	@Override
	public void onCardMoved(GameState.PileType from, GameState.PileType to, Card card)
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			CardsLayout sourceList;
			CardsLayout targetList;
			if ( (from == GameState.PileType.NORTH_CARDS || from == GameState.PileType.SOUTH_CARDS) && to == GameState.PileType.CENTER_CARDS )
			{
				sourceList = state.isMyPile(from) ? myCards : hisCards;
				targetList = centerCards;
				refreshInfoMessages();
			}
			else if ( from == GameState.PileType.CENTER_CARDS && (to == GameState.PileType.NORTH_CARDS || to == GameState.PileType.SOUTH_CARDS) )
			{
				sourceList = centerCards;
				targetList = state.isMyPile(to) ? myCards : hisCards;
			}
			else
			{
				throw new IllegalArgumentException(from + " " + to + " " + card);
			}
			CardView cardView = sourceList.find(card);
			// Replacing the Card before the move makes the view carry the card as the state now
			// reports it.
			cardView.setCard(card);
			sourceList.remove(cardView);
			targetList.add(cardView);
			cardView.setPosition(targetList.getPosition(cardView), true);
			sourceList.relayout();
			targetList.relayout();
			refreshManualScoringViews();
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Clears stock and crib, recomputes frames for the current phase, flies the received card from
	 * the middle of the center into the stock, then turns the center cards face down and moves
	 * them into the crib layout.
	 */
	@Override
	public void onFirstCardRecieved(Card card)
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			// make sure previous crib cards are gone
			stockCards.replaceAll(new ArrayList<>());
			cribCards.replaceAll(new ArrayList<>());

			// Frames must be set for the current phase before the new card takes its position from
			// the stock frame.
			renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);

			// move the received card from the center to the stock
			CardView front = new CardView(card, centerCards.getFrame().centerX(), centerCards.getFrame().centerY(), 0f);
			stockCards.add(front);
			front.setPosition(stockCards.getPosition(front), true);
			// turn center cards face down
			for (CardView cardView : centerCards.getCards())
				cardView.setCard(new Card()); // Just flip it face down
			discardCenter(cribCards, null);
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * After any running center animation ends, the center goes to the stock, and when its last
	 * card lands the show begins.
	 */
	@Override
	public void onDealRecieved()
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			// Cleared here so only scores reported after this deal are replayed by startShow.
			delayedScores.clear();
			final Runnable discardRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					renderer.drawLock.lock();
					try
					{
						discardCenter(stockCards, new AnimationListener()
						{
							@Override
							public void onAnimationEnd()
							{
								startShow();
							}
						});
					}
					finally
					{
						renderer.drawLock.unlock();
						requestRender();
					}
				}
			};
			// Only the first animating center card gets the listener, so the discard waits for
			// that card's animation alone; if none animates it runs at once.
			boolean animating = false;
			for (CardView card : centerCards.getCards())
				if ( card.isAnimating() )
				{
					animating = true;
					card.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd()
						{
							discardRunnable.run();
						}
					});
					break;
				}
			// wait for end of animation
			if ( !animating )
				discardRunnable.run();
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Put all cards to deck in already refreshed layout, then animate cards' dealing.
	 */
	@Override
	public void onNewRound()
	{
		// The state is refreshed first, so every card has its final position before the deal
		// animation replays it.
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			refresh();
			// The deck is one card-sized spot at the left end of the center row, half a card above
			// its bottom edge.
			PointF deckPosition = new PointF(myCards.getFrame().left + CardView.DEFAULT_WIDTH / 2, centerCards.getFrame().bottom + CardView.DEFAULT_HEIGHT / 2);
			PointF deckSize = new PointF(CardView.DEFAULT_WIDTH, CardView.DEFAULT_HEIGHT);
			CardView.Position deckCollapse = new CardView.Position(deckPosition.x, deckPosition.y, deckSize.x, deckSize.y, 0);
			// first move all cards to deck
			List<CardView> allCards = new ArrayList<CardView>();
			allCards.addAll(hisCards.getCards());
			allCards.addAll(myCards.getCards());
			int delay = 0;
			// Each card snaps to the deck without animation and then flies back to its slot in 300
			// ms, staggered by 100 ms, opponent's cards first; with 6 and 6 cards the last starts
			// at 1100 ms.
			for (CardView card : allCards)
			{
				CardView.Position cardPosition = card.getPosition();
				card.setPosition(deckCollapse, false);
				card.setPosition(cardPosition, true, 300, delay);
				delay += 100;
			}
			SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1, SoundEngine.Sound.SHUFF2, SoundEngine.Sound.SHUFF3, SoundEngine.Sound.SHUFF4);
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	@Override
	public void onScoreCountingComplete(Side side)
	{
		refreshInfoMessages();
	}

	@Override
	public void onMyCardsRecieved()
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			myCards.updateAll(state.getMyPile().getCards());
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Play points go straight to the score board, unlike show scores, which are queued; any side
	 * other than BLACK is credited to RED.
	 */
	@Override
	public void onScoreDuringPlay(Side side, PlayCombination combination, int value)
	{
		if ( renderer == null || !renderer.initialized )
			return;
		renderer.drawLock.lock();
		try
		{
			if ( side == Side.BLACK )
				scoreBoard.increaseScore(Side.BLACK, value);
			else
				scoreBoard.increaseScore(Side.RED, value);
			refreshInfoMessages();
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Switches to the show layout: frames for the phase, all three piles reloaded from state and
	 * the per-pile score lists reset. The main-thread part then plays a sound, blanks the info
	 * views and starts replaying the queued scores.
	 */
	private void startShow()
	{
		renderer.drawLock.lock();
		try
		{
			renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
			centerCards.replaceAll(state.getPile(GameState.PileType.CENTER_CARDS).getCards());
			myCards.replaceAll(state.getMyPile().getCards());
			hisCards.replaceAll(state.getHisPile().getCards());
			for (GameState.PileType pile : EnumSet.of(GameState.PileType.SOUTH_CARDS, GameState.PileType.NORTH_CARDS, GameState.PileType.CENTER_CARDS))
				activatedScore.put(pile, new ArrayList<DelayedScore>());
			// update the views on the main thread
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					SoundEngine.getInstance().playSound(SoundEngine.Sound.ACT, SoundEngine.Category.GLOBAL);
					myInfoView.setText("");
					centerInfoView.setText("");
					hisInfoView.setText("");
					addNextDelayedScore();
				}
			});
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Called recursively to animate next
	 */
	private void addNextDelayedScore()
	{
		// Replays one queued show score and chains the next: the score board's animation listener
		// posts the following call when the pegging ends, so scores show one after another. With
		// an empty queue the listener is removed and refresh brings the board back in line with
		// the state. If a hand scores 4 and then the crib 2, the crib's points are pegged only
		// after the hand's animation ends.
		if ( delayedScores.size() == 0 )
		{
			// exiting
			scoreBoard.setAnimationListener(null);
			refresh();
			return;
		}
		DelayedScore delayed = delayedScores.remove(0);
		List<DelayedScore> pileScores = activatedScore.get(delayed.pileType);
		pileScores.add(delayed);
		final Side side;
		// The center pile is the crib, so it scores for the dealer's side; a hand scores for BLACK
		// when it is the local pile.
		if ( delayed.pileType == GameState.PileType.CENTER_CARDS )
			side = getState().getDealer() == getState().getBlackPlayer() ? Side.BLACK : Side.RED;
		else
			side = getState().getMyPileType() == delayed.pileType ? Side.BLACK : Side.RED;
		scoreBoard.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd()
			{
				// Posted rather than called, so the next score starts on the main thread after the
				// current animation callback returns.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						addNextDelayedScore();
					}
				});
			}
		});
		renderer.drawLock.lock();
		try
		{
			scoreBoard.increaseScore(side, delayed.amount);
		}
		finally
		{
			renderer.drawLock.unlock();
			requestRender();
		}
		// show all scores activated so far for this pile
		StringBuilder fullMessage = new StringBuilder();
		boolean firstScore = true;
		for (DelayedScore score : pileScores)
		{
			if ( firstScore )
				firstScore = false;
			else
				fullMessage.append('\n');
			// Each pile's text grows by one line per score, so after two scores for the same hand
			// its view shows both combination messages, one per line.
			fullMessage.append(score.combination.getMessage(score.amount));
		}
		String message = fullMessage.toString();
		if ( delayed.pileType == GameState.PileType.CENTER_CARDS )
			centerInfoView.setText(formatInfoMessage(true, getState().getDealer(), message));
		else if ( side == Side.BLACK )
			myInfoView.setText(formatInfoMessage(false, getState().getBlackPlayer(), message));
		else if ( side == Side.RED )
			hisInfoView.setText(formatInfoMessage(false, getState().getRedPlayer(), message));
	}

	@Override
	public void onScoreDuringShow(GameState.PileType pile, ShowCombination combination, int amount)
	{
		// Only queues the score; nothing is shown until startShow replays the queue after the
		// center has been discarded.
		delayedScores.add(new DelayedScore(pile, combination, amount));
	}

	/**
	 * Takes the center cards whose Card reports open as the crib choice; with fewer than two the
	 * missing ones stay null, and with three the last overwrites the second.
	 */
	public void confirmCrib()
	{
		Card firstCard = null, secondCard = null;
		for (CardView card : centerCards.getCards())
			if ( card.getCard().isOpen() )
				if ( firstCard == null )
					firstCard = card.getCard();
				else
					secondCard = card.getCard();
		getState().confirmCrib(firstCard, secondCard);
	}

	public void confirmFinalScore()
	{
		getState().confirmFinalScore();
		refreshManualScoringViews();
	}

	/**
	 * Needs both the state's permission and the allowUndo preference, which counts as on when it
	 * has never been set.
	 */
	public boolean canUndo()
	{
		return getState().canUndo() && PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("allowUndo", true);
	}

	// ========================= RENDERER

	private class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * Set in onSurfaceChanged after the first layout pass, which gets width and height
		 * directly because both are still zero at that point.
		 */
		private int viewWidth, viewHeight;
		/**
		 * Set once the surface has been sized; board callbacks ignore events until then.
		 */
		private boolean initialized;
		/**
		 * Scratch list refilled every frame with the cards in drawing order.
		 */
		private ArrayList<CardView> cards = new ArrayList<CardView>(16);
		private CardPainter cardPainter;
		/**
		 * Fair, so the longest-waiting thread gets the lock next and neither frames nor touch
		 * updates starve each other; reentrant, so refresh can run inside a method that already
		 * holds it.
		 */
		private ReentrantLock drawLock = new ReentrantLock(true);

		/**
		 * Paints one frame under drawLock from back to front: score board, placeholders for empty
		 * piles, the discard strip, all cards in one renderCards batch, then the crib label.
		 */
		@Override
		public void onDrawFrame(GL10 gl)
		{
			drawLock.lock();
			try
			{
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

				scoreBoard.render(gl);

				// draw placeholders first
				if ( centerCards.getCards().size() == 0 )
				{
					final RectF frame = centerCards.getFrame();
					// The placeholder is one card wide, centered in the pile's frame and as tall
					// as the frame.
					cardsPlaceholder.setFrame(new RectF(frame.centerX() - centerCards.getCardWidth() / 2f, frame.top, frame.centerX() + centerCards.getCardWidth() / 2f, frame.bottom));
					cardsPlaceholder.render(gl);
				}
				if ( cribCards.isVisible() )
				{
					if ( cribCards.getCards().size() == 0 )
					{
						final RectF frame = cribCards.getFrame();
						cardsPlaceholder.setFrame(new RectF(frame.centerX() - cribCards.getCardWidth() / 2f, frame.top, frame.centerX() + cribCards.getCardWidth() / 2f, frame.bottom));
						cardsPlaceholder.render(gl);
					}
				}
				if ( stockCards.isVisible() )
				{
					if ( stockCards.getCards().size() == 0 )
					{
						final RectF frame = stockCards.getFrame();
						cardsPlaceholder.setFrame(new RectF(frame.centerX() - stockCards.getCardWidth() / 2f, frame.top, frame.centerX() + stockCards.getCardWidth() / 2f, frame.bottom));
						cardsPlaceholder.render(gl);
					}
				}
				// The strip is drawn only when stock and crib are shown and the table enables it;
				// more than 8 discards is treated as an error.
				if ( cribCards.isVisible() && stockCards.isVisible() && getState().getTable().isDiscardDisplayed() )
				{
					if ( discard.getCards().size() > 8 )
						throw new RuntimeException("Too many discards: " + discard.getCards());
					discard.render(gl, cardPainter);
				}

				cards.clear();
				// Sort by z-position
				for (CardView card : myCards.getCards())
					cards.add(card);
				for (CardView card : hisCards.getCards())
					cards.add(card);
				for (CardView card : centerCards.getCards())
					cards.add(card);
				// Put animating cards to the top
				int num = 0;
				int animating = 0;
				// Crib and stock are appended in reverse, so the first card of each is drawn last.
				if ( cribCards.isVisible() && stockCards.isVisible() )
				{
					for (int i = cribCards.getCards().size() - 1; i >= 0; i--)
						cards.add(cribCards.getCards().get(i));
					for (int i = stockCards.getCards().size() - 1; i >= 0; i--)
						cards.add(stockCards.getCards().get(i));
				}
				// Moves each animating hand or center card to the end so flying cards are drawn
				// over resting ones; num stops the loop before it revisits moved cards, and i--
				// rechecks the slot the next card shifted into. For example [A, b, C] with A and C
				// animating ends as [b, A, C]. Stock and crib cards keep their order but still
				// count as animating.
				for (int i = 0; i < cards.size() - num; i++)
				{
					CardView card = cards.get(i);
					if ( card.isAnimating() )
					{
						if ( !stockCards.getCards().contains(card) && !cribCards.getCards().contains(card) )
						{
							cards.remove(i);
							cards.add(card);
							i--;
							num++;
						}
						animating++;
					}
				}
				// The dragged card goes last of all, above animating cards too.
				if ( cardBeingDragged != null )
				{
					cards.remove(cardBeingDragged);
					cards.add(cardBeingDragged);
				}
				// Paint them
				for (CardView card : cards)
					cardPainter.addCard(card);
				cardPainter.renderCards(gl);
				if ( cribCards.isVisible() )
					cribLabel.render(gl);
				// While anything animates the renderer asks for another frame, since this render
				// mode draws nothing otherwise.
				if ( animating > 0 || scoreBoard.isAnimating() )
					requestRender();
			}
			finally
			{
				drawLock.unlock();
			}
		}

		/**
		 * Create new layout for cards
		 */
		private void refreshCardsLayout(int width, int height)
		{
			// Frames are RectF(left, top, right, bottom) in GL coordinates where top is the larger
			// y, so a row of height h resting at y0 is written (left, y0 + h, right, y0).
			int dptopx4 = DIPConvertor.dptopx(4);
			int leftPanelWidth = UIDimensions.leftPanelWidth;
			int gameZoneWidth = UIDimensions.gameZoneWidth;
			float statusLineHeight = UIDimensions.statusLineHeight;
			float gameZoneHeight = height - statusLineHeight;
			PointF cribSize = cribCards.getMinimalFrameSize();
			final int scoreBoardMargin = (height - UIDimensions.scoreBoardHeight) / 2;
			// The score board is centered vertically at the right edge; height 720 with a board
			// height of 600 gives a 60 px margin and a frame from y 660 down to 60.
			scoreBoard.setFrame(new RectF(width - UIDimensions.scoreBoardWidth, height - scoreBoardMargin, width, scoreBoardMargin));

			switch (getState().getPhase())
			{
				case DROP_TO_CRIB:
				{
					// The game zone fits 2.9 card heights plus four equal gaps; 680 px with 150 px
					// cards leaves (680 - 435) / 4 = 61.25 px per gap.
					final float verticalCardMargin = (gameZoneHeight - CardView.DEFAULT_HEIGHT * 2.9f) / 4;
					// Crib and stock share one frame at the top left but are hidden in this phase.
					final RectF actualCribFrame = new RectF(dptopx4 + leftPanelWidth, height - verticalCardMargin, cribSize.x + leftPanelWidth + dptopx4, height - verticalCardMargin - cribSize.y);
					cribCards.setFrame(actualCribFrame);
					stockCards.setFrame(actualCribFrame);
					cribCards.setVisible(false);
					stockCards.setVisible(false);
					final float opponentsVShift = verticalCardMargin;
					myCards.setFrame(new RectF(leftPanelWidth + dptopx4, statusLineHeight + verticalCardMargin + myCards.getCardHeight(), leftPanelWidth + gameZoneWidth, statusLineHeight + verticalCardMargin));
					// The center row is the hand row shifted up by one center card height plus one
					// gap.
					final RectF centerFrame = myCards.getFrame();
					centerFrame.top += centerCards.getCardHeight() + opponentsVShift; // above myCards
					centerFrame.bottom += centerCards.getCardHeight() + opponentsVShift; // above myCards
					centerCards.setFrame(centerFrame);
					// The opponent's cards are half size, in a row from the top margin down to one
					// gap above the center row.
					hisCards.setScale(0.5f);
					final RectF hisFrame = myCards.getFrame();
					hisFrame.top = height - (verticalCardMargin);  // above myCards
					hisFrame.bottom = centerCards.getFrame().top + opponentsVShift;  // above myCards
					hisCards.setFrame(hisFrame);
					myCards.setFirstCardIsCrib(false);
					hisCards.setFirstCardIsCrib(false);
					centerCards.setFirstCardIsCrib(false);
					myCards.relayout();
					hisCards.relayout();
					centerCards.relayout();
					break;
				}
				case PLAY:
				{
					final float verticalCardMargin = (gameZoneHeight - CardView.DEFAULT_HEIGHT * 2.9f) / 4;
					final float opponentsVShift = verticalCardMargin;
					// In play the hand starts right of the stock and crib columns: two crib widths
					// and three 4 dp gaps past the left panel.
					myCards.setFrame(new RectF(3 * dptopx4 + 2 * cribSize.x + leftPanelWidth, statusLineHeight + verticalCardMargin + myCards.getCardHeight(), leftPanelWidth + gameZoneWidth, statusLineHeight + verticalCardMargin));
					final RectF centerFrame = myCards.getFrame();
					centerFrame.top += centerCards.getCardHeight() + opponentsVShift; // above myCards
					centerFrame.bottom += centerCards.getCardHeight() + opponentsVShift; // above myCards
					centerCards.setFrame(centerFrame);
					hisCards.setScale(0.5f);
					final RectF hisFrame = myCards.getFrame();
					hisFrame.top = height - (verticalCardMargin);  // above myCards
					hisFrame.bottom = centerCards.getFrame().top + opponentsVShift;  // above myCards
					hisCards.setFrame(hisFrame);
					myCards.setFirstCardIsCrib(false);
					hisCards.setFirstCardIsCrib(false);
					centerCards.setFirstCardIsCrib(false);
					final float discardHeight = 37.5f;
					// The stock sits on the dealer's side, at the bottom when the local black
					// player deals and at the top otherwise, with the discard strip between it and
					// the center row.
					if ( Player.equal(getState().getBlackPlayer(), getState().getDealer()) )
					{
						// stock at the bottom, discards above it
						stockCards.setFrame(new RectF(dptopx4 + leftPanelWidth, statusLineHeight + verticalCardMargin + cribSize.y, dptopx4 + leftPanelWidth + cribSize.x, statusLineHeight + verticalCardMargin));
						// The strip's height is capped at 37.5 px; with a 30 px gap and 4 dp equal
						// to 8 px, the separator is min(37.5, 30 - 4 - 4) = 22 px.
						float separatorHeight = Math.min(discardHeight, centerCards.getFrame().bottom - dptopx4 / 2 - (stockCards.getFrame().top + dptopx4 / 2));
						discard.setFrame(new RectF(stockCards.getFrame().left, stockCards.getFrame().top + dptopx4 * 2 + separatorHeight, stockCards.getFrame().left + 2 * cribSize.x + dptopx4, stockCards.getFrame().top + dptopx4 * 2));
					}
					else
					{
						// stock at the top, discards below it
						stockCards.setFrame(new RectF(dptopx4 + leftPanelWidth, height - verticalCardMargin, dptopx4 + leftPanelWidth + cribSize.x, height - cribSize.y - verticalCardMargin));
						float separatorHeight = Math.min(discardHeight, stockCards.getFrame().bottom - dptopx4 / 2 - (centerCards.getFrame().top + dptopx4 / 2));
						discard.setFrame(new RectF(stockCards.getFrame().left, stockCards.getFrame().bottom - dptopx4 * 2, stockCards.getFrame().left + 2 * cribSize.x + dptopx4, stockCards.getFrame().bottom - dptopx4 * 2 - separatorHeight));
					}
					// crib sits right of the stock
					final RectF cribFrame = stockCards.getFrame();
					final float cribShift = cribFrame.width() + dptopx4;
					cribFrame.left += cribShift;
					cribFrame.right += cribShift;
					cribCards.setFrame(cribFrame);
					// The crib label occupies a band from 8 to 20 dp above the crib frame.
					cribLabel.setFrame(new RectF(cribFrame.left - DIPConvertor.dptopx(4), cribFrame.bottom + DIPConvertor.dptopx(20), cribFrame.right - DIPConvertor.dptopx(4), cribFrame.bottom + DIPConvertor.dptopx(8)));
					cribCards.setVisible(true);
					stockCards.setVisible(true);
					myCards.relayout();
					hisCards.relayout();
					centerCards.relayout();
					stockCards.relayout();
					cribCards.relayout();
					break;
				}
				case SHOW:
				{
					// The show fits three full card heights: opponent hand at the top, center in
					// the middle, local hand at the bottom. Here the opponent returns to full
					// scale and each layout turns setFirstCardIsCrib on.
					final float verticalCardMargin = (gameZoneHeight - CardView.DEFAULT_HEIGHT * 3) / 4;
					final RectF actualCribFrame = new RectF(dptopx4 + leftPanelWidth, height - verticalCardMargin, cribSize.x + leftPanelWidth + dptopx4, height - verticalCardMargin - cribSize.y);
					cribCards.setFrame(actualCribFrame);
					stockCards.setFrame(actualCribFrame);
					cribCards.setVisible(false);
					stockCards.setVisible(false);
					myCards.setFrame(new RectF(leftPanelWidth + dptopx4, statusLineHeight + verticalCardMargin + myCards.getCardHeight(), leftPanelWidth + gameZoneWidth, statusLineHeight + verticalCardMargin));
					centerCards.setFrame(new RectF(leftPanelWidth + dptopx4, statusLineHeight + gameZoneHeight / 2 + (centerCards.getCardHeight()) / 2, leftPanelWidth + gameZoneWidth, statusLineHeight + gameZoneHeight / 2 - (centerCards.getCardHeight()) / 2));
					hisCards.setScale(1);
					hisCards.setFrame(new RectF(leftPanelWidth + dptopx4, height - verticalCardMargin, leftPanelWidth + gameZoneWidth, height - hisCards.getCardHeight() - verticalCardMargin));
					hisCards.relayout();
					myCards.setFirstCardIsCrib(true);
					hisCards.setFirstCardIsCrib(true);
					centerCards.setFirstCardIsCrib(true);
					break;
				}
				// Other phases keep the frames from before.
				default:
					break;
			}
		}

		/**
		 * Sets a pixel-space orthographic projection with the origin at the bottom left, which is
		 * why touch y is flipped elsewhere. It then lays out, stores the size, marks the renderer
		 * initialized and runs the first full refresh before notifying the listener, all on the GL
		 * thread. refreshCardsLayout reads the phase, so the state must already be set.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, width, 0, height, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			refreshCardsLayout(width, height);
			viewWidth = width;
			viewHeight = height;
			initialized = true;
			refresh();
			if ( onInitializedListener != null )
				onInitializedListener.onOpenglFinishedInitialization();
		}

		/**
		 * Runs again whenever the GL context is recreated, so the painter, score board, layouts
		 * and placeholder are all built anew and refilled by the refresh in onSurfaceChanged.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1f);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			// Blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA expects textures with premultiplied
			// alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Counterclockwise is front face
			gl.glFrontFace(GL10.GL_CCW);
			// Enable cull back faces for faster rendering
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_BACK);

			// Layout scales: hand and center full size; opponent, crib and stock half size.
			cardPainter = new CardPainter(gl);
			scoreBoard = new ScoreBoard(gl);

			myCards = new RegularCardsLayout(1f);
			centerCards = new RegularCardsLayout(1f);
			hisCards = new RegularCardsLayout(0.5f);
			cribCards = new StackedCardsLayout(0.5f);
			stockCards = new StackedCardsLayout(0.5f);
			discard = new DiscardsView();
			try
			{
				// Both border images come from the card theme's asset folder; any failure is
				// rethrown as a RuntimeException, which ends surface creation.
				final InputStream border = getResources().getAssets().open(cardPainter.getTexture().folder + "/border.png");
				final InputStream border2 = getResources().getAssets().open(cardPainter.getTexture().folder + "/border_2.png");
				final Bitmap borderBitmap = BitmapFactory.decodeStream(border);
				final Bitmap borderBitmap2 = BitmapFactory.decodeStream(border2);
				border.close();
				border2.close();
				cardsPlaceholder = new PlaceholderSprite(gl, borderBitmap, borderBitmap2);
			}
			catch (Exception e)
			{
				// theme assets are missing or corrupted
				throw new RuntimeException("Cannot load " + cardPainter.getTexture().folder + "/border.png", e);
			}
			cribLabel = new GLTextView();
			cribLabel.getTextPaint().setColor(getResources().getColor(com.syvavex.base.R.color.text_white));
			cribLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
			cribLabel.getTextPaint().setTextAlign(Paint.Align.CENTER);
			cribLabel.setText(getContext().getString(R.string.CENTER));
		}
	}

	/**
	 * Opens the point picker for the pile behind the tapped scoring view: the center view means
	 * the center pile and the bottom one the local hand. Off the main thread it reposts itself.
	 * The picker gets the pile's cards, whether this is the show phase, and the score already
	 * entered.
	 */
	@Override
	public void onSelectPoints(ManualScoringView manualScoringView)
	{
		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onSelectPoints(manualScoringView);
				}
			});
			return;
		}
		// Show the picker with the pile's cards
		manualScoreForPile = manualScoringView == centerManualScoring ? GameState.PileType.CENTER_CARDS : getState().getMyPileType();
		ArrayList<Card> cards = new ArrayList<Card>(getState().getPile(manualScoreForPile).getCards());
		manualPickerView.setCards(cards, getState().getPhase() == GameState.Phase.SHOW);
		manualPickerView.setVisibility(VISIBLE);
		manualPickerView.show(getState().getManualScore(manualScoreForPile));
	}

	/**
	 * Stores the pick against manualScoreForPile and echoes it in the matching scoring view;
	 * hiding the picker is posted, so it happens after this callback returns.
	 */
	@Override
	public void onScorePicked(int score)
	{
		// Use score here and hide manual picker
		getState().setManualScore(manualScoreForPile, score);
		if ( manualScoreForPile == GameState.PileType.CENTER_CARDS )
			centerManualScoring.setPoints(score);
		else
			bottomManualScoring.setPoints(score);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				manualPickerView.setVisibility(GONE);
			}
		});
	}

	/**
	 * Submits the center pile's score whichever view was pressed, then refreshes the views, which
	 * hides the center entry once the state no longer waits for a score.
	 */
	@Override
	public void onSubmitPoints(ManualScoringView manualScoringView)
	{
		getState().confirmScore(getState().getManualScore(GameState.PileType.CENTER_CARDS));
		refreshManualScoringViews();
	}

	private void refreshManualScoringViews()
	{
		if ( !getState().getTable().isManualScoring() )
			return;
		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					refreshManualScoringViews();
				}
			});
			return;
		}
		// INVISIBLE rather than GONE keeps each view's space, so swapping an info view for its
		// scoring view does not shift the layout.
		centerManualScoring.setVisibility(INVISIBLE);
		bottomManualScoring.setVisibility(INVISIBLE);
		centerInfoView.setVisibility(VISIBLE);
		myInfoView.setVisibility(VISIBLE);
		if ( getState().getPhase() == GameState.Phase.PLAY && getState().isMyTurn() && getState().isWaitingForScore() )
		{
			centerManualScoring.setVisibility(VISIBLE);
			centerManualScoring.setPoints(getState().getManualScore(GameState.PileType.CENTER_CARDS));
			centerManualScoring.setSubmitButtonVisibility(VISIBLE);
			centerInfoView.setVisibility(INVISIBLE);
		}
		else if ( getState().getPhase() == GameState.Phase.SHOW && getState().shouldConfirmFinalScore() && getState().imPlaying() )
		{
			if ( getState().getDealer() == getState().getBlackPlayer() )
			{
				centerManualScoring.setVisibility(VISIBLE);
				centerManualScoring.setSubmitButtonVisibility(GONE);
				centerManualScoring.setPoints(getState().getManualScore(GameState.PileType.CENTER_CARDS));
				centerInfoView.setVisibility(INVISIBLE);
			}
			bottomManualScoring.setVisibility(VISIBLE);
			bottomManualScoring.setSubmitButtonVisibility(GONE);
			bottomManualScoring.setPoints(getState().getManualScore(getState().getMyPileType()));
			myInfoView.setVisibility(INVISIBLE);
		}
	}
}
