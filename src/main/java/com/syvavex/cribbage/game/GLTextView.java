/*
 * Renders a string as an OpenGL ES 1.0 textured quad. The text is laid out into a power-of-two
 * bitmap, uploaded as a texture, and drawn over the frame, which uses top > bottom. setText and
 * setBackgroundColor mark the texture for redraw, and setFrame marks it for resize only when the
 * integer size changes. render then rebuilds it lazily with the GL context it is given before
 * drawing. Changes made through getTextPaint set no flag, so they appear only at the next rebuild.
 */
package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.sebbia.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTextView {
    private TextPaint paint;
    private String text;
    private int backgroundColor;
    private RectF frame;
    private int textureId;
    private boolean textureNeedsRedraw;
    private boolean textureNeedsResize;
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    private boolean visible = true;

    public GLTextView() {
        this.textureCoordinates = ByteBuffer.allocateDirect(64 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexCoordinates = ByteBuffer.allocateDirect(64 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.paint = new TextPaint();
        paint.setTextSize(DIPConvertor.dptopx(12));
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
    }

    private static int generateTextureId(GL10 gl) {
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        return textures[0];
    }

    private void regenerateTexture(GL10 gl) {
        // An id of 0 means no texture yet; otherwise the previous texture is deleted before each
        // rebuild.
        if (textureId != 0) {
            gl.glDeleteTextures(1, new int[]{textureId}, 0);
        }

        textureId = generateTextureId(gl);

        int frameWidth = (int) (frame.right - frame.left);
        int frameHeight = (int) (frame.top - frame.bottom);

        // Округляем размеры текстуры до степеней двойки
        int bitmapWidth = 32;
        int bitmapHeight = 32;

        while (bitmapWidth < frameWidth) bitmapWidth *= 2;
        while (bitmapHeight < frameHeight) bitmapHeight *= 2;

        // Only the frame-sized part of the bitmap is sampled; e.g. a 100 x 20 frame gets a 128 x
        // 32 bitmap, right = 0.78125 and bottom = 0.625.
        float right = (float) frameWidth / (float) bitmapWidth;
        float bottom = (float) frameHeight / (float) bitmapHeight;

        textureCoordinates.clear();
        // Pairs with the vertex order in setFrame (bottom-left, bottom-right, top-left,
        // top-right), mapping the bitmap's first row to frame.top.
        textureCoordinates.put(new float[] { 0, bottom, right, bottom, 0, 0, right, 0 });
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // A zero colour leaves the new ARGB_8888 bitmap transparent.
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor);
        }

        // Выравнивание делаем сами, сдвигая канву по выравниванию paint

        final Layout staticText = new StaticLayout(text, paint, frameWidth, Layout.Alignment.ALIGN_NORMAL, /* spacing mult*/1f, /*spacing add*/ 0f,	/* includePadding */ false);

        // The layout itself is ALIGN_NORMAL; with CENTER or RIGHT paint alignment each line is
        // drawn around its x, so shifting by half or all of the width positions it within the
        // frame.
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            canvas.translate(frameWidth / 2, 0);
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            canvas.translate(frameWidth, 0);
        }

        staticText.draw(canvas);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        // The pixels have already been uploaded, so the bitmap is freed at once.
        bitmap.recycle();
    }

    public RectF getFrame() {
        return frame;
    }

    /**
     * Only a change in integer width or height forces a texture rebuild; moving the frame just
     * rewrites the vertices.
     */
    public void setFrame(RectF frame) {
        if (this.frame == null) {
            textureNeedsResize = true;
        } else {
            int prevFrameWidth = (int) (this.frame.right - this.frame.left);
            int prevFrameHeight = (int) (this.frame.top - this.frame.bottom);
            int frameWidth = (int) (frame.right - frame.left);
            int frameHeight = (int) (frame.top - frame.bottom);
            if (prevFrameWidth != frameWidth || prevFrameHeight != frameHeight) {
                textureNeedsResize = true;
            }
        }
        this.frame = frame;

        vertexCoordinates.clear();
        vertexCoordinates.put(new float[]{
                frame.left, frame.bottom,
                frame.right, frame.bottom,
                frame.left, frame.top,
                frame.right, frame.top
        });
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textureNeedsRedraw = true;
    }

    public void render(GL10 gl) {
        // Empty or hidden text skips all GL work, deferring any pending rebuild.
        if (TextUtils.isEmpty(text) || !visible) return;

        if (textureNeedsRedraw || textureNeedsResize) {
            regenerateTexture(gl);
            textureNeedsRedraw = false;
            textureNeedsResize = false;
        }

        // The pointer calls read from each buffer's current position, which put in setFrame and
        // regenerateTexture leaves at the end.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        textureCoordinates.rewind();
        vertexCoordinates.rewind();
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.textureNeedsRedraw = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
