/*
 * Computes a card's on-screen size once from the screen class, and represents a card's geometry as
 * a Position whose four rotated corners are recomputed whenever its setters change it. A CardView
 * pairs a Card with a target Position and an optional Animation. Calling setPosition with animate
 * set builds an Animation from the currently drawn position (or the in-flight one) to the new
 * target. getDrawPosition samples that animation on each call, then drops it and notifies the
 * listener once its end time has passed. getPosition returns the latest target at once, while
 * getDrawPosition returns the interpolated position until the animation ends.
 */
package com.syvavex.cribbage.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.cribbage.game.model.Card;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

public class CardView {

    public static final int DEFAULT_WIDTH;
    public static final int DEFAULT_HEIGHT;

    static {
        float scale = 1.0f;

        // scale stays 1.0 for every screen size other than LARGE and XLARGE.
        switch (UIDimensions.screenSize) {
            case LARGE:
                // On LARGE screens the scale makes three card heights fill the game zone, capped
                // at 1.2; e.g. a 900 px zone with 93 dp converting to 300 px gives 900 / 900 =
                // 1.0.
                float idealScale = (float) UIDimensions.gameZoneHeight / (3 * DIPConvertor.dptopx(93));
                scale = Math.min(idealScale, 1.2f);
                break;
            case XLARGE:
                scale = 1.3f;
                break;
            default:
                break;
        }

        Log.d("Using cards scale: " + scale);
        final float BASE_WIDTH = 69;
        final float BASE_HEIGHT = 93;
        // Scaling is done in dp and rounded before conversion, so at scale 1.2 the width is
        // round(82.8) = 83 dp and the height round(111.6) = 112 dp.
        DEFAULT_WIDTH = DIPConvertor.dptopx(Math.round(BASE_WIDTH * scale));
        DEFAULT_HEIGHT = DIPConvertor.dptopx(Math.round(BASE_HEIGHT * scale));
    }

    /**
     * Holds a centre (x, y), a size, an angle in degrees and the four corners derived from them;
     * each mutator here ends with calculateCorners so the corners match the other fields.
     */
    public static class Position {
        private float x;
        private float y;
        private float w;
        private float h;
        private float angle;
        private PointF bl;
        private PointF br;
        private PointF tl;
        private PointF tr;

        /**
         * Takes the default card size computed in the static block.
         */
        public Position(final float x, final float y, final float angle) {
            this.x = x;
            this.y = y;
            w = DEFAULT_WIDTH;
            h = DEFAULT_HEIGHT;
            this.angle = angle;
            calculateCorners();
        }

        public Position(final float x, final float y, final float w, final float h, final float angle) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.angle = angle;
            calculateCorners();
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getW() {
            return w;
        }

        public float getH() {
            return h;
        }

        public float getAngle() {
            return angle;
        }


        public void move(float dx, float dy) {
            x += dx;
            y += dy;
            calculateCorners();
        }

        public void setPosition(final float x, final float y, final float angle) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            calculateCorners();
        }

        public void setPosition(final float x, final float y, final float angle, final float w, final float h) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.w = w;
            this.h = h;
            calculateCorners();
        }

        /**
         * Brings the angle into [0, 360), e.g. -90 becomes 270; corners are not recomputed because
         * a full-turn shift gives the same rotation.
         */
        public void normalizeAngle() {
            while (angle < 0) angle += 360;
            while (angle >= 360) angle -= 360;
        }

        /**
         * Rotates each corner of the unrotated rectangle about the centre (x, y) with the 2D
         * rotation matrix; "bottom" corners sit at y + h/2. Example: w = 60, h = 90, angle 90
         * moves the bottom-left offset (-30, 45) to (-45, -30).
         */
        private void calculateCorners() {
            final float sin = (float) Math.sin(Math.toRadians(getAngle()));
            final float cos = (float) Math.cos(Math.toRadians(getAngle()));
            final float originX = x;
            final float originY = y;
            final float blxO = x - w / 2;
            final float blyO = y + h / 2;
            final float tlxO = x - w / 2;
            final float tlyO = y - h / 2;
            final float trxO = x + w / 2;
            final float tryO = y - h / 2;
            final float brxO = x + w / 2;
            final float bryO = y + h / 2;
            final float blx = blxO - originX;
            final float bly = blyO - originY;
            bl = new PointF(blx * cos - bly * sin + originX, blx * sin + bly * cos + originY);
            final float tlx = tlxO - originX;
            final float tly = tlyO - originY;
            tl = new PointF(tlx * cos - tly * sin + originX, tlx * sin + tly * cos + originY);
            final float trx = trxO - originX;
            final float trY = tryO - originY;
            tr = new PointF(trx * cos - trY * sin + originX, trx * sin + trY * cos + originY);
            final float brx = brxO - originX;
            final float bry = bryO - originY;
            br = new PointF(brx * cos - bry * sin + originX, brx * sin + bry * cos + originY);
        }

        public PointF getBottomLeftCorner() {
            return bl;
        }

        public PointF getBottomRightCorner() {
            return br;
        }

        public PointF getTopLeftCorner() {
            return tl;
        }

        public PointF getTopRightCorner() {
            return tr;
        }

        /**
         * Seeded with Float.MAX_VALUE, so the smallest finite argument wins; an empty call throws
         * instead of returning the seed.
         */
        private float min(float... args) {
            if (args.length == 0) throw new IllegalArgumentException();
            float min = Float.MAX_VALUE;
            for (int i = 0; i < args.length; i++)
                min = args[i] < min ? args[i] : min;
            return min;
        }

        private float max(float... args) {
            if (args.length == 0) throw new IllegalArgumentException();
            float max = -Float.MAX_VALUE;
            for (int i = 0; i < args.length; i++)
                max = args[i] > max ? args[i] : max;
            return max;
        }

        /**
         * Tests against the axis-aligned box around the rotated corners, not the rotated card
         * itself, so at 45 degrees points just outside the card's edges still match; all edges are
         * exclusive.
         */
        public boolean containsPoint(final float x, final float y) {
            return x > min(bl.x, br.x, tl.x, tr.x) &&
                    x < max(bl.x, br.x, tl.x, tr.x) &&
                    y < max(bl.y, br.y, tl.y, tr.y) &&
                    y > min(bl.y, br.y, tl.y, tr.y);
        }

        /**
         * top takes the largest y and bottom the smallest, giving top > bottom, the same
         * orientation CardsLayout.contains and GLTextView use.
         */
        public RectF getBoundingRect() {
            RectF rect = new RectF();
            rect.left = min(bl.x, br.x, tl.x, tr.x);
            rect.right = max(bl.x, br.x, tl.x, tr.x);
            rect.top = max(bl.y, br.y, tl.y, tr.y);
            rect.bottom = min(bl.y, br.y, tl.y, tr.y);
            return rect;
        }

        /**
         * Because rotation is about (x, y), the box centre equals (x, y) up to float rounding.
         */
        public PointF getCenter() {
            final RectF rect = getBoundingRect();
            return new PointF((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);
        }

        @Override
        public String toString() {
            return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW() +
                    ", h=" + getH() + ", angle=" + getAngle() + ", bl=" + bl.x + ", " + bl.y + ", br=" + br
                    .x + ", " + br.y + ", tl=" + tl.x + ", " + tl.y + ", tr=" + tr.x + ", " + tr.y
                    + "]";
        }
    }

    /**
     * Interpolates linearly between two Positions over a window timed with System.nanoTime.
     */
    private static class Animation {
        public static final long STANDART_DURATION = 300;
        private final Position startPosition;
        private final Position endPosition;
        private final long startTime;
        private final long endTime;
        private final Position currentPosition;
        private float angleChange;

        public Animation(final Position startPosition, final Position endPosition) {
            this(startPosition, endPosition, STANDART_DURATION, 0);
        }

        public Animation(final Position startPosition, final Position endPosition, long duration,
                         long delay) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            // Duration and delay arrive in milliseconds and are stored as nanoseconds; the delay
            // pushes the start into the future.
            startTime = System.nanoTime() + delay * 1000000;
            endTime = startTime + duration * 1000000;
            // A separate instance is used so interpolation never writes into the start or end
            // Position. Its default width and height are overwritten by the first
            // getCurrentPosition.
            currentPosition = new Position(startPosition.x, startPosition.y, startPosition.angle);
            currentPosition.normalizeAngle();
            endPosition.normalizeAngle();
            // Both angles are normalised and the difference is wrapped into [-180, 180] so the
            // card turns the short way; e.g. from 10 to 350 the raw 340 becomes -20. The caller's
            // end Position is normalised in place.
            angleChange = endPosition.angle - currentPosition.angle;
            if (angleChange > 180) angleChange -= 360;
            if (angleChange < -180) angleChange += 360;
        }

        public Position getCurrentPosition() {
            long currentTime = System.nanoTime();
            // k is the elapsed fraction, clamped to [0, 1]. During a delay the start is held, and
            // after the end the target is held.
            float k = (float) (currentTime - startTime) / (endTime - startTime);
            if (k < 0) k = 0;
            if (k > 1) k = 1;
            currentPosition.x = endPosition.x * k + startPosition.x * (1 - k);
            currentPosition.y = endPosition.y * k + startPosition.y * (1 - k);
            currentPosition.w = endPosition.w * k + startPosition.w * (1 - k);
            currentPosition.h = endPosition.h * k + startPosition.h * (1 - k);
            // The angle advances from the start angle rather than blending toward the end angle,
            // so the wrapped change is honoured; the value may leave [0, 360), e.g. 10 - 20 = -10.
            currentPosition.angle = startPosition.angle + angleChange * k;
            currentPosition.calculateCorners();
            return currentPosition;
        }

        public boolean isFinished() {
            long currentTime = System.nanoTime();
            return currentTime > endTime;
        }
    }

    private Card card;
    private boolean hidden;
    /**
     * The target position; the drawn position can differ from it while animation is non-null.
     */
    private Position position;
    private Animation animation;
    private AnimationListener animationListener;

    /**
     * Leaves position null until setPosition is called, as CardsLayout.replaceAll does right after
     * creating the view.
     */
    CardView(final Card card) {
        this.card = card;
    }

    CardView(final Card card, final float x, final float y, final float angle) {
        this.card = card;
        position = new Position(x, y, angle);
    }

    CardView(final Card card, final Position pos) {
        this.card = card;
        position = pos;
    }

    public void setPosition(final Position newPosition) {
        setPosition(newPosition, false, Animation.STANDART_DURATION, 0);
    }

    public void setPosition(final Position newPosition, boolean animate) {
        setPosition(newPosition, animate, Animation.STANDART_DURATION, 0);
    }

    /**
     * position is replaced immediately even when animating, so getPosition reports the destination
     * while getDrawPosition moves toward it.
     */
    public void setPosition(final Position newPosition, boolean animate, long duration, long delay) {
        if (animate) {
            Position animationStart;
            if (animation != null) {
                // Continue from the in-flight position, keeping any delay that has not elapsed yet
                animationStart = animation.getCurrentPosition();
                // If the previous animation was due to start 120 ms from now and a delay of 50 ms
                // is passed, the new one starts after 170 ms. While that start is pending, the
                // sampled start equals the old start position.
                delay += Math.max(0, animation.startTime - System.nanoTime()) / 1000000;
            } else {
                animationStart = position;
            }
            animation = new Animation(animationStart, newPosition, duration, delay);
        }
        position = newPosition;
    }

    public boolean isAnimating() {
        return animation != null;
    }

    /**
     * The finished check follows sampling, so the final call returns the clamped end position. The
     * listener fires once, from whichever caller first sees the animation finished.
     */
    public Position getDrawPosition() {
        if (animation != null) {
            final Position pos = animation.getCurrentPosition();
            if (animation.isFinished()) {
                animation = null;
                if (animationListener != null)
                    animationListener.onAnimationEnd();
            }
            return pos;
        } else {
            return this.position;
        }
    }

    public Position getPosition() {
        return position;
    }

    public void setCard(final Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public AnimationListener getAnimationListener() {
        return animationListener;
    }

    public void setAnimationListener(final AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    @Override
    public String toString() {
        return "view:" + card.toString();
    }
}
