package com.syvavex.cribbage.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Pair;

import com.syvavex.base.BaseApplication;
import com.syvavex.cribbage.game.model.Side;
import com.gcgames.cribbage.R;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreBoard implements AnimationListener {
    
    public static final int SCORE_NOT_SET = 0;
    
    // Fields set in constructor
    private Sprite background; 
    private Sprite redPinActive;
    private Sprite redPinInactive;
    private Sprite blackPinActive;
    private Sprite blackPinInactive;
    private GLTextView bottomScore; 
    private GLTextView topScore; 

    // Fields set in createBackgroundTexture
    private int bitmapWidth;
    private int bitmapHeight;
    private int pointFieldHeight;
    private int pointWidth; 
    private int pointHeight; 
    private int vertSpacing;
    private int leftMargin; 
    private int rightMargin; 
    private int centerGap; 
    
    // Width and height of pin image
    private int pinW;
    private int pinH;
    private int pinOffsetX;
    private int pinOffsetY;

    // Size of background.
    private final float UNSCALED_WIDTH = DIPConvertor.dptopx(50);
    private final float UNSCALED_HEIGHT = DIPConvertor.dptopx(320);
    private float scale;

    private LinkedList<Pair<Side, Integer>> increase;
    private int previousRedScore = 0;
    private int redScore = 0;
    private int previousBlackScore = 0;
    private int blackScore = 0;

    private AnimationListener animationListener;

    private RectF frame;
    private RectF unscaledFrame;
    
    // Do we need to render current frame again
    private boolean needsRerender;
    
    /**
     * Constructor
     * @param gl GL10 instance used to create textures
     */
    public ScoreBoard(GL10 gl) {
        this.increase = new LinkedList<Pair<Side, Integer>>();

        // Load textures
        background = new Sprite(gl, createBackgroundTexture(), false, false);
        redPinActive = new Sprite(gl, getBitmap(R.drawable.pin_red_active), false, false);
        redPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_red_passive), false, false);
        blackPinActive = new Sprite(gl, getBitmap(R.drawable.pin_black_active), false, false);
        blackPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_black_passive), false, false);
        bottomScore = new GLTextView();
        bottomScore.getTextPaint().setColor(getResources().getColor(com.syvavex.base.R.color.text_white));
        bottomScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
        topScore = new GLTextView();
        topScore.getTextPaint().setColor(getResources().getColor(com.syvavex.base.R.color.text_white));
        topScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
        
        redPinActive.setAnimationListener(this);
        blackPinActive.setAnimationListener(this);

        // Assuming all pin textures have the same size
        this.pinW = redPinActive.getWidth();
        this.pinH = redPinActive.getHeight();
        this.pinOffsetX = DIPConvertor.dptopx(0);
        this.pinOffsetY = -DIPConvertor.dptopx(2);

        this.scale = 1.0f;
    }

    private Resources getResources() {
        return BaseApplication.getInstance().getResources();
    }
    
    /**
     * Loads bitmap 
     * @param id bitmap resource id
     * @return bitmap
     */
    private Bitmap getBitmap(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * Converts given score as integer whose value lies in range [1..120]
     * to corresponding score index depending on side, whose possible values lie in 
     * range [0..119] - see score board image for example.
     * Notice that actual score could be greater than 60. In this case,
     * we subtract 60 until this number is at most 60.
     * @param side side that made a score 
     * @param score score as positive number
     * @return score index in [0..119]
     */
    private int scoreToIndex(Side side, int score) {
        // Scores above 60 wrap onto the same track, so 61 maps like 1 and 120 like 60; a score of
        // 0 or less skips the loop.
        while (score > 60) {
            score -= 60;
        }
        // Red runs down the first column for 1..30 (index 0..29) and back up the second for 31..60
        // (index 59..30); e.g. 45 gives 90 - 45 = 45.
        if (side == Side.RED) {
            if (score <= 30) {
                return score - 1;
            } else {
                return 90 - score;
            }
        }
        else {
            // Black uses the third and fourth columns: 1..30 gives index 90..119 and 31..60 gives
            // 89..60, e.g. 31 gives 89.
            if (score <= 30) {
                return 90 + score - 1;
            } else {
                return 120 - score;
            }            
        }
    }

    /**
     * Returns coordinates of score's point for given side and score in pixels
     * @param side player's side, red or black
     * @param score number in range [1..120]
     * @return point coordinates in pixels
     */
    private Point getPointCoordinates(Side side, int score) {
        int pos = scoreToIndex(side, score);
        int x = leftMargin;
        int y = (bitmapHeight - pointFieldHeight) / 2;
        
        // Index ranges 0-29, 30-59, 60-89 and 90-119 are the four columns left to right; the third
        // column also skips the center gap.
        if (pos >= 30) {
            x += pointWidth;
        }
        if (pos >= 60) {
            x += pointWidth + centerGap;
        }
        // Black's 0 (index 89 otherwise) sits before its first hole, as red's 0 (index -1) does.
        if (pos >= 90 || side == Side.BLACK && score == 0) {
            x += pointWidth;
        }
        
        int row = side == Side.BLACK && score == 0 ? -1 : pos % 30;
        // One extra vertSpacing after every five holes; e.g. row 12 adds 12 point heights plus 2
        // gaps.
        y += row * pointHeight + (row / 5) * vertSpacing;
        return new Point(x, y);
    }
    
    /**
     * Returns rectangle where the pin with given side and score should be drawn.
     * @param side pin side, red or black
     * @param score score the pin marks
     * @return rectangle representing frame where the pin is drawn
     */
    private RectF getPointFrame(Side side, int score) {
        Point pt = getPointCoordinates(side, score);
        // The rect is built with top below bottom (top = bottom + pinH), matching the
        // unscaledFrame convention where y grows from the bottom edge.
        return new RectF(unscaledFrame.left + pinOffsetX + pt.x, unscaledFrame.bottom + pinOffsetY + pt.y + pinH, unscaledFrame.left + pinOffsetX + pt.x + pinW, unscaledFrame.bottom + pinOffsetY + pt.y);
    }

    /**
     * Draws score board and all holes on it.
     * This procedure is called when score board is created
     * @return score board 
     */
    private Bitmap createBackgroundTexture() {
        // Create score board bitmap and corresponding canvas
        Bitmap sboard = getBitmap(R.drawable.score_board);
        Bitmap point = getBitmap(R.drawable.score_board_point);
        Bitmap bgTexture = Bitmap.createBitmap(sboard.getWidth(), sboard.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgTexture);
        canvas.drawBitmap(sboard, 0, 0, null);
        sboard.recycle();
        
        bitmapWidth = bgTexture.getWidth();
        bitmapHeight = bgTexture.getHeight();  
        pointWidth = point.getWidth();
        pointHeight = point.getHeight(); 
        if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
            vertSpacing = DIPConvertor.dptopx(1);
        } else {
            vertSpacing = DIPConvertor.dptopx(2);
        }
        // Thirty holes per column plus five group gaps; only five fit because the drawing loop
        // adds a gap after holes 4, 9, 14, 19 and 24 of each column.
        pointFieldHeight = pointHeight * 30 + vertSpacing * 5;
        
        // Horizontal space left after four columns of holes, shared by the left margin, center gap
        // and right margin.
        int width = bitmapWidth - pointWidth * 4;
        
        leftMargin = width / 3;
        centerGap = leftMargin;
        rightMargin = leftMargin;
        
        // Spreads the remainder of width / 3 so the three spaces still sum to width; e.g. width 17
        // gives 6, 5, 6 and width 16 gives 5, 6, 5.
        if (width % 3 == 2) {
            leftMargin++;
            rightMargin++;
        }
        else if (width % 3 == 1) {
            centerGap++;
        }
        int x = leftMargin;
        int y = (bitmapHeight - pointFieldHeight) / 2;
        
        // Draw all points on board by iterating all possible score numbers.
        for (int i = 0; i < 120; ++i) {
            canvas.drawBitmap(point, x, y, null);
            y += pointHeight;
            // A gap follows every fifth hole, but not after the last hole of a column (i = 29, 59,
            // ... satisfy i % 5 == 4), since y is reset right after.
            if (i % 5 == 4 && i % 30 != 0) {
                y += vertSpacing;
            }
            // End of a column: move right and restart at the top; only the jump from the second to
            // the third column adds centerGap, matching getPointCoordinates.
            if (i == 29 || i == 59 || i == 89) {
                if (i == 29 || i == 89) {
                    x += pointWidth; 
                }
                else {
                    x += pointWidth + centerGap;
                }
                y = (bitmapHeight - pointFieldHeight) / 2;
            }
        }
        point.recycle();
        return bgTexture;
    }

    
    /**
     * Sets score for players
     * @param previousRedScore previous score for red player
     * @param redScore current score for red player
     * @param previousBlackScore previous score for black player
     * @param blackScore current score for black player
     */
    public synchronized void setScore(int previousRedScore, int redScore, int previousBlackScore, int blackScore) {
        Log.d("Set score for score board: red:" + previousRedScore + "->" + redScore + "; black: " +
                previousBlackScore + "->" + blackScore);
        // Collapses any running pin animation; a pending increase is dropped by the queue clear
        // below, so its onAnimationEnd must not arrive afterward or remove(0) would fail on an
        // empty queue.
        redPinActive.setFrame(new RectF(), false);
        blackPinActive.setFrame(new RectF(), false);
        this.increase.clear();
        this.previousRedScore = previousRedScore;
        this.redScore = redScore;
        this.previousBlackScore = previousBlackScore;
        this.blackScore = blackScore;
        topScore.setText(Integer.toString(redScore));
        bottomScore.setText(Integer.toString(blackScore));
    }

    /**
     * Determines whether score board is being animated at this moment.
     * Score can be animated when score is increasing or board has to be redrawn for some other reason.
     * @return true if score board is animating at this moment and false otherwise
     */
    public synchronized boolean isAnimating() {
        return this.increase.size() > 0 ||
                needsRerender;
    }

    /**
     * Increases score for given side on specified value.
     * This action adds new task to animation queue, the task will be executed when all 
     * other tasks in queue are complete.
     * @param side black or red side 
     * @param value a value that is added to side's current score
     */
    public synchronized void increaseScore(Side side, int value) {
        if (side == null) {
            throw new NullPointerException();
        }
        this.increase.add(new Pair<Side, Integer>(side, value));
        
        // If there are no increase requests in queue except just added one,
        // let's start its execution right now 
        if (this.increase.size() == 1) {
            animateNextIncrease();
        }
    }

    /**
     * Starts animation of the first increase request in queue.
     * Called when the queue receives its first request and after each finished animation.
     */
    private synchronized void animateNextIncrease() {
        if (this.increase.size() == 0) {
            return;
        }
        Pair<Side, Integer> inc = this.increase.get(0);
        if (inc.first == Side.RED) {
            // Jump without animation to the previous hole first, so the animated move starts from
            // there rather than from wherever the pin last was.
            redPinActive.setFrame(getPointFrame(Side.RED, previousRedScore));
            redPinActive.setFrame(getPointFrame(Side.RED, redScore + inc.second), true);
            // The label shows the target score right away, while redScore itself only changes when
            // the animation ends.
            topScore.setText(Integer.toString(redScore + inc.second));
        }
        else {
            blackPinActive.setFrame(getPointFrame(Side.BLACK, previousBlackScore));
            blackPinActive.setFrame(getPointFrame(Side.BLACK, blackScore + inc.second), true);
            bottomScore.setText(Integer.toString(blackScore + inc.second));
        }
    }

    @Override
    public synchronized void onAnimationEnd() {
        // Assumes the head of the queue is the request just animated; the score is committed only
        // now, so previous/current stay consistent with what was drawn.
        Pair<Side, Integer> inc = this.increase.remove(0);
        if (inc.first == Side.BLACK) {
            this.previousBlackScore = this.blackScore;
            this.blackScore += inc.second;
        }
        else {
            this.previousRedScore = this.redScore;
            this.redScore += inc.second;
        }

        if (this.increase.size() > 0) {
            this.animateNextIncrease();
        }
        else {
            // Forces one more frame so the now-inactive pins at their new holes are drawn after
            // the active pin stops.
            this.needsRerender = true;
            if (this.animationListener != null) {
                this.animationListener.onAnimationEnd();
            }
        }
    }

    /**
     * 
     * Sets expected frame to scoreBoard view 
     * @param frame View's frame 
     */
    public void setFrame(RectF frame) {
        this.frame = frame;
    
        // Centers a box of UNSCALED_WIDTH x UNSCALED_HEIGHT in the frame; the board is laid out in
        // this box and render scales it up around the frame center.
        unscaledFrame = new RectF(this.frame.left + (this.frame.width() - UNSCALED_WIDTH) / 2,
                this.frame.top - (-this.frame.height() - UNSCALED_HEIGHT) / 2,
                this.frame.right - (this.frame.width() - UNSCALED_WIDTH) / 2, 
                this.frame.bottom + (-this.frame.height() - UNSCALED_HEIGHT) /2);
        
        // Scale follows width only, so the board's aspect is taken from the fixed unscaled size.
        this.scale = frame.width() / UNSCALED_WIDTH;
        this.background.setFrame(frame);
        
        this.topScore.setFrame(new RectF(unscaledFrame.left + DIPConvertor.dptopx(4), unscaledFrame.bottom + DIPConvertor.dptopx(317),
                unscaledFrame.left + DIPConvertor.dptopx(43), unscaledFrame.bottom + DIPConvertor.dptopx(301)));
        this.bottomScore.setFrame(new RectF(unscaledFrame.left + DIPConvertor.dptopx(24), unscaledFrame.bottom + DIPConvertor.dptopx(18),
                unscaledFrame.left + DIPConvertor.dptopx(63), unscaledFrame.bottom + DIPConvertor.dptopx(2)));
    }

    /**
     * Return scoreBoard's size as (width, height) pair
     * @return scoreBoard's size
     */
    public Point getSize() {
        return new Point(this.background.getWidth(), this.background.getHeight());
    }

    /**
     * Draws scoreBoard on screen
     */
    public void render(GL10 gl) {
        // Cleared first and set again below while a pin animates, so isAnimating stays true until
        // the last animated frame is drawn.
        this.needsRerender = false;
        this.background.render(gl);

        gl.glPushMatrix();

        // Scales about the frame center so the unscaled box, which shares that center, grows to
        // fill the frame.
        gl.glTranslatef(this.frame.centerX(), this.frame.centerY(), 0);
        gl.glScalef(this.scale, this.scale, 1);
        gl.glTranslatef(-this.frame.centerX(), -this.frame.centerY(), 0);

        // SCORE_NOT_SET (0) has no hole; drawing it would give an index outside 0..119.
        if (this.redScore != SCORE_NOT_SET) {
            this.redPinInactive.setFrame(this.getPointFrame(Side.RED, this.redScore));
            this.redPinInactive.render(gl);
        }
        if (this.blackScore != SCORE_NOT_SET) {
            this.blackPinInactive.setFrame(this.getPointFrame(Side.BLACK, this.blackScore));
            this.blackPinInactive.render(gl);
        }
        this.topScore.render(gl);
        this.bottomScore.render(gl);
        
        // While the active pin moves, the inactive pin at the previous score is not drawn, so it
        // appears to leave that hole.
        if (this.redPinActive.isAnimating()) {
            this.redPinActive.render(gl);
            this.needsRerender = true;
        } else {
            if (this.previousRedScore != SCORE_NOT_SET) {
                this.redPinInactive.setFrame(this.getPointFrame(Side.RED, this.previousRedScore));
                this.redPinInactive.render(gl);
            }
        }
        if (this.blackPinActive.isAnimating()) {
            this.blackPinActive.render(gl);
            this.needsRerender = true;
        } else {
            if (this.previousBlackScore != SCORE_NOT_SET) {
                this.blackPinInactive.setFrame(this.getPointFrame(Side.BLACK, this.previousBlackScore));
                this.blackPinInactive.render(gl);
            }
        }

        gl.glPopMatrix();
    }

    /**
     * @return animation listener
     */
    public AnimationListener getAnimationListener() {
        return this.animationListener;
    }

    /**
     * Sets animation listener
     * @param l animation listener
     */
    public void setAnimationListener(AnimationListener l) {
        this.animationListener = l;
    }
}
