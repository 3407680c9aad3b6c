/*
 * Draws playing cards with OpenGL ES 1.x from one texture atlas. The nested Texture enum
 * composites per-card PNG assets into a power-of-two bitmap: row 0 holds the closed, dummy and
 * mini-background images, and each later row holds one suit with the ranks across. The constructor
 * picks a resolution, uploads the atlas with mipmaps and keeps its GL handle. Each frame, addCard
 * and addSmallCard append two-triangle quads (screen positions plus atlas coordinates from getUV)
 * to direct float buffers, and renderCards draws the whole batch in one call and resets the count.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.cribbage.game.model.Card;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class CardPainter {
    /**
     * Six vertices per quad because each quad is drawn as two separate GL_TRIANGLES with no shared
     * indices.
     */
    private static final int VERTEXES_PER_CARD = 6;
    /**
     * Cap on quads per batch, counted in tilesAdded; it equals suits times ranks, and each
     * addSmallCard spends two of it.
     */
    private static final int MAX_CARDS =
        Card.Suit.values().length * Card.Rank.values().length;
    /**
     * Static scratch shared by every instance. tmpArray holds exactly one quad's twelve floats and
     * is overwritten before each put, and uv is the object getUV fills and returns.
     */
    private static float[] tmpArray = new float[2 * VERTEXES_PER_CARD];
    private static UV uv = new UV(0, 0);
    private static Card unknownCard = new Card();

    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    private int openglTexture;
    private int textureWidth;
    private int textureHeight;
    private float uScale;
    private float vScale;
    private int tilesAdded;
    private FloatBuffer colorCoordinates;
    private Texture texture;

    public static Texture selectBestTexture(Resources resources) {
        // Heap limit in whole megabytes. The hi-res atlas is chosen only when it exceeds 40 MB and
        // CardView.DEFAULT_WIDTH is over 100; with such a width, a 64 MB heap gives HI_RES and a
        // 32 MB heap gives LOW_RES.
        long maxMem = Runtime.getRuntime().maxMemory();
        maxMem = maxMem / 1024 / 1024;
        boolean hires = maxMem > 40;
        Texture selectedTexture = CardView.DEFAULT_WIDTH > 100 && hires ? Texture.HI_RES : Texture.LOW_RES;

        // Rebuilds the atlas bitmap on every call, decoding all the card assets again.
        selectedTexture.generateTexture();
        return selectedTexture;
	}

    public Texture getTexture() {
        return texture;
    }

    /**
     * Needs the GL context current, since loadTexture creates and binds a texture through gl. Any
     * failure is rethrown as one RuntimeException naming the texture, which is still null if
     * selectBestTexture itself failed.
     */
    public CardPainter(GL10 gl) {
        generateBuffers();
        try {
            texture = selectBestTexture(BaseApplication.getInstance()
                                    .getResources());
            loadTexture(gl, texture.textureImg);
        }
        catch (Exception err) {
            throw new RuntimeException("Cannot load texture: "
            + texture, err);
        }
    }

    private void generateBuffers() {
        // Direct buffers in native byte order, as the gl*Pointer calls need. Positions and texture
        // coordinates use two floats per vertex, and colours use four.
        textureCoordinates = ByteBuffer.allocateDirect(MAX_CARDS * VERTEXES_PER_CARD * 2 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(MAX_CARDS * VERTEXES_PER_CARD * 2 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        colorCoordinates = ByteBuffer.allocateDirect(MAX_CARDS * VERTEXES_PER_CARD * 4 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static int generateTextureId(GL10 gl) {
        int[] ret = new int[1];
        gl.glGenTextures(1, ret, 0);
        return ret[0];
    }

    private void buildMipmap(GL10 gl, Bitmap bitmap, int handle) {
        int level = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Bitmap bm = bitmap;
        // Halves the image each level until both sides reach 1 (a side at 1 stays 1), recycling
        // each intermediate bitmap, including the caller's.
        while (height >= 1 || width >= 1) {
            // Level 0 is the bitmap as given. For example, 1024 x 512 goes through 512 x 256 down
            // to 2 x 1 and then 1 x 1, eleven levels in all, and the loop ends once 1 x 1 is
            // uploaded.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bm, 0);
            if (height == 1 && width == 1) {
                break;
            }

            level++;
            height = Math.max(1, height / 2);
            width = Math.max(1, width / 2);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, width, height, true);
            bm.recycle();
            bm = scaledBitmap;
        }
    }

    private void loadTexture(GL10 gl, Bitmap bitmap) {
        // Load main textures
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();
        // Fraction of the atlas that one full card covers, used by addCard for the far edges; for
        // example, HI_RES in a 2048-wide atlas gives uScale = 150 / 2048 ≈ 0.073.
        uScale = (float) texture.cardImageWidth / (float) textureWidth;
        vScale = (float) texture.cardImageHeight / (float) textureHeight;

        // Rejects any side that is zero or has more than one bit set (x & (x - 1) is non-zero),
        // since OpenGL ES 1.x textures expect power-of-two sizes.
        if (textureWidth == 0 || textureHeight == 0 || ((textureWidth & (textureWidth - 1)) != 0) || ((textureHeight & (textureHeight - 1)) != 0)) {
            throw new RuntimeException("Texture size must be a power of 2");
        }

        openglTexture = generateTextureId(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);

        // Filtering
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Mipmap generation
        if (gl instanceof GL11) {
            // On GL11 the driver builds the mipmap chain; the flag is set before the level-0
            // upload so that it applies to that upload.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP,
                GL11.GL_TRUE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        else {
            // Without GL11 the levels are built by hand; the GL_LINEAR_MIPMAP_LINEAR min filter
            // set above needs every level present.
            buildMipmap(gl, bitmap, openglTexture);
        }
    }

    /**
     * Copies values into the front of array without a length check; every call here passes twelve
     * floats, exactly tmpArray's size.
     */
    private void fillArray(float[] array, float... values) {
        for (int i = 0; i < values.length; ++i) {
            array[i] = values[i];
        }
    }

    public void addCard(CardView view) {
        tilesAdded++;
        // The count is raised before the check, so the call that would make quad MAX_CARDS + 1
        // throws before writing any vertices.
        if (tilesAdded > MAX_CARDS) {
            throw new RuntimeException("You can't add more than " + MAX_CARDS
            + " cards per render. Change MAX_CARDS field in "
            + CardPainter.class.getSimpleName() + " class.");
        }

        // Corners go in as the triangles BL, TL, TR and BL, TR, BR, which share the BL–TR
        // diagonal; the texture coordinates below follow the same order.
        CardView.Position pos = view.getDrawPosition();
        fillArray(tmpArray,
            pos.getBottomLeftCorner().x, pos.getBottomLeftCorner().y,
            pos.getTopLeftCorner().x, pos.getTopLeftCorner().y,
            pos.getTopRightCorner().x, pos.getTopRightCorner().y,
            pos.getBottomLeftCorner().x, pos.getBottomLeftCorner().y,
            pos.getTopRightCorner().x, pos.getTopRightCorner().y,
            pos.getBottomRightCorner().x, pos.getBottomRightCorner().y);
        vertexCoordinates.put(tmpArray);

        // Hidden cards use the shared unknown card, whose cell is the closed image at (margin,
        // margin) in row 0.
        UV texUV = getUV(uv, view.isHidden() ? unknownCard : view.getCard());
        // Each vertex gets the cell origin (u, v) plus either 0 or the card's uScale and vScale,
        // matching the corner order of the positions above.
        fillArray(tmpArray,
            texUV.u, texUV.v,
            texUV.u, texUV.v + vScale,
            texUV.u + uScale, texUV.v + vScale,
            texUV.u, texUV.v,
            texUV.u + uScale, texUV.v + vScale,
            texUV.u + uScale, texUV.v);

        textureCoordinates.put(tmpArray);
    }

    public void addSmallCard(Card card, RectF frame) {
        tilesAdded += 2;
        if (tilesAdded > MAX_CARDS) {
            throw new RuntimeException("You can't add more than " + MAX_CARDS
            + " cards per render. Change MAX_CARDS field in "
            + CardPainter.class.getSimpleName() + " class.");
        }

        //  Add card background

        fillArray(
            tmpArray,
            frame.left, frame.bottom,
            frame.left, frame.top,
            frame.right, frame.top,
            frame.left, frame.bottom,
            frame.right, frame.top,
            frame.right, frame.bottom
        );
        vertexCoordinates.put(tmpArray);

        int margin = texture.margin;
        // The mini background is the third image in row 0 (column 2); for example, HI_RES in a
        // 2048-wide atlas starts at u = (2 * 152 + 2) / 2048 = 306 / 2048.
        UV topLeft = new UV(
            (float) (2 * (texture.cardImageWidth + margin) + margin) / textureWidth,
            (float) margin / textureHeight
        );

        UV bottomRight = new UV(
            topLeft.u + (float) texture.miniCardImageWidth / textureWidth,
            topLeft.v + (float) texture.miniCardImageHeight / textureHeight
        );

        fillArray(
            tmpArray,
            topLeft.u, topLeft.v,
            topLeft.u, bottomRight.v,
            bottomRight.u, bottomRight.v,
            topLeft.u, topLeft.v,
            bottomRight.u, bottomRight.v,
            bottomRight.u, topLeft.v
        );

        textureCoordinates.put(tmpArray);

        //  Add card letter
        frame.left += DIPConvertor.dptopx(margin);
        // Together with the left shift just above, these lines change the caller's RectF in place:
        // the letter quad sits margin dp in from the frame's top-left corner and is 9 dp wide and
        // 22 dp tall.
        frame.right = frame.left + DIPConvertor.dptopx(9);
        frame.top += DIPConvertor.dptopx(margin);
        frame.bottom = frame.top + DIPConvertor.dptopx(22);

        fillArray(
            tmpArray,
            frame.left, frame.bottom,
            frame.left, frame.top,
            frame.right, frame.top,
            frame.left, frame.bottom,
            frame.right, frame.top,
            frame.right, frame.bottom
        );
        vertexCoordinates.put(tmpArray);

        // Starts from the card's full-size cell and moves by the inner offset; topLeft is now the
        // shared static uv, which getUV overwrites on its next call.
        topLeft = getUV(uv, card);
        topLeft.u += (float) texture.miniCardOffsetX / textureWidth;
        topLeft.v += (float) texture.miniCardOffsetY / textureHeight;

        bottomRight = new UV(
            topLeft.u + (float) texture.miniCardInnerWidth / textureWidth,
            topLeft.v + (float) texture.miniCardInnerHeight / textureHeight
        );

        fillArray(
            tmpArray,
            topLeft.u, topLeft.v,
            topLeft.u, bottomRight.v,
            bottomRight.u, bottomRight.v,
            topLeft.u, topLeft.v,
            bottomRight.u, bottomRight.v,
            bottomRight.u, topLeft.v
        );

        textureCoordinates.put(tmpArray);
    }

    public void renderCards(GL10 gl) {
        // With nothing queued, no GL call is made at all, not even the texture bind.
        if (tilesAdded == 0) {
            return;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);

        // put advanced each buffer's position to the end of the batch, and GL reads from the
        // current position, so the buffers are rewound first.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();
        colorCoordinates.rewind();

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorCoordinates);
        // Draws every queued quad in one call; for example, three addCard calls and one
        // addSmallCard give tilesAdded = 5 and 30 vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, tilesAdded * VERTEXES_PER_CARD);

        // Rewinding and zeroing the count lets the next frame overwrite the buffers from the
        // start.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();
        colorCoordinates.rewind();
        tilesAdded = 0;
    }

    /**
     * Fills and returns out instead of allocating. Cells are cardImageWidth + margin apart with
     * one margin before the first; ranks run across and suits run down from row 1.
     */
    private UV getUV(UV out, Card card) {
        int margin = texture.margin;

        float pixelU;
        float pixelV;
        if (card.isUnknown()) {
            pixelU = margin;
            pixelV = margin;
        }
        else {
            // For example, HI_RES with rank ordinal 2 and suit ordinal 1 gives pixelU = 2 + 152 *
            // 2 = 306 and pixelV = 2 + 204 * 2 = 410, so in a 2048 x 1024 atlas u = 306 / 2048 and
            // v = 410 / 1024.
            pixelU = margin + (texture.cardImageWidth + margin) * card.getRank().ordinal();
            pixelV = margin + (texture.cardImageHeight + margin) * (1 + card.getSuit().ordinal());
        }
        out.u = pixelU / textureWidth;
        out.v = pixelV / textureHeight;
        return out;
    }

    private static class UV {
        float u;
        float v;

        public UV(float u, float v) {
            this.u = u;
            this.v = v;
        }
    }

    /**
     * Atlas layouts for the two asset sets. Each holds the pixel size of a full card, of the mini
     * background and of its letter area, the letter's offset inside a full card cell, and the gap
     * around every cell.
     */
    public enum Texture {
        HI_RES("textures-hq", 150, 202, 40, 50, 14, 42, 5, 8, 2),
        LOW_RES("textures-lq", 75, 101, 20, 25, 8, 23, 2, 3, 1);

        public final int miniCardWidth = 20;
        public final int miniCardHeight = 25;
        public final int cardImageWidth;
        public final int cardImageHeight;
        public final int miniCardImageWidth;
        public final int miniCardImageHeight;
        public final int miniCardInnerWidth;
        public final int miniCardInnerHeight;
        public final int miniCardOffsetX;
        public final int miniCardOffsetY;
        public final String folder;
        public final int margin; //  margin from all sides

        private Texture(String folder,
            int cardWidth, int cardHeight,
            int miniCardImageWidth, int miniCardImageHeight,
            int miniCardInnerWidth, int miniCardInnerHeight,
            int miniCardOffsetX, int miniCardOffsetY,
            int margin) {
            this.folder = folder;
            this.cardImageWidth = cardWidth;
            this.cardImageHeight = cardHeight;
            this.miniCardImageWidth = miniCardImageWidth;
            this.miniCardImageHeight = miniCardImageHeight;
            this.miniCardInnerWidth = miniCardInnerWidth;
            this.miniCardInnerHeight = miniCardInnerHeight;
            this.miniCardOffsetX = miniCardOffsetX;
            this.miniCardOffsetY = miniCardOffsetY;
            this.margin = margin;
        }

        /**
         * Filename characters indexed by suit and rank ordinal; generateTexture and getFilename
         * both rely on the enums' order matching these arrays.
         */
        private static char[] suitPrefixes = new char[] {'S', 'C', 'D', 'H'};
        private static char[] rankPrefixes =
            new char[] {'A', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'J', 'Q', 'K'};
        private int textureWidth;
        private int textureHeight;
        private Bitmap textureImg;

        /**
         * For example, rank ordinal 0 and suit ordinal 0 in HI_RES give "textures-hq/AS.png".
         */
        public String getFilename(Card card) {
            return String.format(Locale.US, "%s/%c%c.png", folder,
                rankPrefixes[card.getRank().ordinal()],
                suitPrefixes[card.getSuit().ordinal()]);
        }

        public void generateTexture() {
            Context context = BaseApplication.getInstance();
            // Compute card margins
            int textureWidth = (cardImageWidth + margin)
                    * Card.Rank.values().length + margin;
            int textureHeight = (cardImageHeight + margin)
                    * (1 + Card.Suit.values().length) + margin;
            // Find appropriate texture sizes (power of 2)
            this.textureWidth = 128;
            this.textureHeight = 128;
            while ((this.textureWidth <<= 1) < textureWidth) ;
            while ((this.textureHeight <<= 1) < textureHeight) ;
            Log.d("Using " + this + " texture with atlas size " + this.textureWidth +
                " x " + this.textureHeight);

            // A new ARGB_8888 bitmap starts fully transparent, so the gaps between cells stay
            // clear.
            Bitmap bitmap = Bitmap.createBitmap(this.textureWidth,
                    this.textureHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            String[] filenames = new String[] {
                    folder + "/closed.png",
                    folder + "/dummy.png",
                    folder + "/mini.png"
        };

        //  Add closed card, dummy card and mini card background
        for (int i = 0; i < filenames.length; ++i) {
            InputStream ims = null;
            try {
                AssetManager am = context.getAssets();
                ims = am.open(filenames[i]);
                Bitmap bm = BitmapFactory.decodeStream(ims);
                // Closed, dummy and mini images go side by side in row 0, columns 0 to 2, at y =
                // margin.
                canvas.drawBitmap(bm, margin + i * (cardImageWidth + margin), margin, null);
                bm.recycle();
            }
            catch (IOException e) {
                Log.e("Cannot open texture:" + filenames[i]);
                throw new RuntimeException("Cannot open texture " + filenames[i]);
            }
            finally {
                try {
                    // ims is null when open failed; the exception this raises is swallowed here,
                    // so the RuntimeException from the catch block still propagates.
                    ims.close();
                }
                catch (Exception e) {
                }
            }
        }

        // suit counts from 1 because row 0 holds the special images, so suitPrefixes is read at
        // suit - 1.
        for (int suit = 1; suit < (1 + Card.Suit.values().length); ++suit) {
            for (int rank = 0; rank < Card.Rank.values().length; ++rank) {
                String filename = String.format(Locale.US, "%s/%c%c.png",
                    folder,
                    rankPrefixes[rank],
                    suitPrefixes[suit - 1]);

                InputStream ims = null;
                try {
                    AssetManager am = context.getAssets();
                    ims = am.open(filename);
                    Bitmap bm = BitmapFactory.decodeStream(ims);
                    canvas.drawBitmap(bm,
                        margin + rank * (cardImageWidth + margin),
                        margin + suit * (cardImageHeight + margin), null);
                    bm.recycle();
                }
                catch (IOException e) {
                    Log.e("Cannot open texture:" + filename);
                    throw new RuntimeException("Cannot open texture "
                        + filename);
                }
                finally {
                    try {
                        ims.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        // Kept for the CardPainter constructor, which uploads it to GL.
        this.textureImg = bitmap;
        }
    }
}
