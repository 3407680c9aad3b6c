/*
 * Turns a bitmap into an OpenGL ES texture and draws it as a textured quad, optionally sliding it
 * from one frame to another over a fixed time. The bitmap constructor copies the image into a
 * power-of-two texture and fills texture coordinates that cover only the image's corner of it.
 * setFrame fills the vertex coordinates, and render binds the texture and draws a four-vertex
 * triangle strip. An animated setFrame records the start and end frames; each render then
 * interpolates by elapsed time, and the render that reaches the end clears the flag and notifies
 * the listener once. The draw takes effect only if the caller has enabled the GL vertex and
 * texture-coordinate arrays.
 */
package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL-specific high-level wrapper over usual image.
 */
public class Sprite {

    /**
     * render divides elapsed time by this value, so a move ends on the first render at least 800
     * ms after an animated setFrame.
     */
    private static final long ANIMATION_DURATION_MS = 800;

    protected FloatBuffer textureCoordinates;
    protected FloatBuffer vertexCoordinates;
    
    /**
     * Stays 0, the Java default, when the size-only constructor is used and createTexture is never
     * called, so render then binds texture 0.
     */
    protected int textureId;
    
    /**
     * The image size in pixels, not the padded texture size; it drives the texture-coordinate
     * fractions and is what getWidth and getHeight report.
     */
    protected Point actualSize;

    private long startTime;
    private RectF startPosition;
    private RectF finalPosition;
    
    private AnimationListener animationListener;

    /**
     * Set by an animated setFrame; cleared by a non-animated setFrame or by the render that passes
     * the full duration.
     */
    private boolean isAnimating;
    /**
     * During an animation this already holds the destination, so getFrame reports where the sprite
     * is heading rather than where it is drawn.
     */
    private RectF frame;

    private boolean visible = true;

    /**
     * Constructor. Builds GL-related buffers and textures for given sprite,
     * optionally flipping it horizontally and/or vertically.
     * @param gl GL10 instance 
     * @param bitmap Bitmap instance that contains original sprite image
     * @param flipX true if source image should be flipped horizontally
     * @param flipY true if source image should be flipped vertically
     */
    public Sprite(GL10 gl, Bitmap bitmap, boolean flipX, boolean flipY) {
        // 256 bytes holds 64 floats, of which only 8 are used (four x,y pairs); GL reads direct
        // buffers, so native byte order is required.
        textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Must be set before createTexture, which reads the width and height from it.
        actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        
        createTexture(gl, bitmap, flipX, flipY);
    }
    
    /**
     * Constructor. Builds GL-related buffers only; no texture is created.
     * @param gl GL10 instance
     * @param actualSize size of sprite that should be drawn on screen
     */
    public Sprite(GL10 gl, Point actualSize) {
        textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.actualSize = actualSize;
    }

    /**
     * Rounds each side up to a power of two, starting from 16 and doubling. For example, a 50x320
     * image gets a 64x512 texture with coordinate extents 50/64 = 0.78125 and 320/512 = 0.625,
     * because OpenGL ES 1.x textures are sized in powers of two.
     */
    protected void createTexture(GL10 gl, Bitmap bitmap, boolean flipX, boolean flipY) {
        // Create OpenGL texture from resource
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        
        this.textureId = textures[0];
        
        float textureWidth, textureHeight;
        int width = actualSize.x;
        int height = actualSize.y;
        textureWidth = 16;
        textureHeight = 16;
        while (textureWidth < width) {
            textureWidth *= 2;
        }
        while (textureHeight < height) {
            textureHeight *= 2;
        }
        float actualWidth = (float) width / textureWidth;
        float actualHeight = (float) height / textureHeight;
        
        // A flip swaps the two ends of an axis. Unflipped, the frame's bottom edge gets v =
        // actualHeight, the bitmap's last row, because texImage2D stores row 0 at v = 0.
        float left = flipX ? actualWidth : 0f;
        float right = flipX ? 0f : actualWidth;
        float top = flipY ? 0f : actualHeight;
        float bottom = flipY ? actualHeight : 0f;
        
        ((Buffer) textureCoordinates).clear();
        // The corner order (bottom-left, bottom-right, top-left, top-right) matches the vertex
        // order in setFrame and render; a triangle strip needs this zigzag to cover the quad with
        // two triangles.
        textureCoordinates.put(new float[] {
                left, top,    //0
                right, top,  //1
                left,  bottom,    //2
                right,  bottom    //3
        });

        // The image is drawn at the origin, so it fills exactly the 0..actualWidth by
        // 0..actualHeight range that the texture coordinates address.
        Bitmap bgTexture = Bitmap.createBitmap((int) textureWidth, (int) textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgTexture);        
        canvas.drawBitmap(bitmap, 0, 0, null);

        // The texture is bound first because the filter settings and the upload below apply to
        // whichever texture is currently bound.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);  
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);  

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bgTexture, 0);
        
        // Only the padded copy is released once GL holds its own copy; the caller's source bitmap
        // is left untouched.
        bgTexture.recycle();

    }
    
    public RectF getFrame() {
        return this.frame;
    }
    /**
     * Sets given frame and disables animation.
     * @param frame
     */
    public void setFrame(RectF frame) {
        setFrame(frame, false);
    }

    /**
     * Sets given frame. The frame can be rendered animated as it changes from current position to given one. 
     * @param frame rectangle where the sprite should be drawn on screen.  
     * @param animate flag that frame animated
     */
    public void setFrame(RectF frame, boolean animate) {
        // This branch does not write the vertex buffer; render rebuilds it every frame from
        // startPosition, the frame current before this call.
        if (animate) {
            this.isAnimating = true;
            this.startPosition = this.frame;
            this.finalPosition = frame;
            this.startTime = System.currentTimeMillis();
            this.frame = frame;
        } else {
            // Stops any running move without calling the listener, so the sprite jumps straight to
            // the new frame.
            this.isAnimating = false;
            
            this.frame = frame;
            ((Buffer) this.vertexCoordinates).clear();
            this.vertexCoordinates.put(new float[] {
                    frame.left, frame.bottom,    //0
                    frame.right, frame.bottom,  //1
                    frame.left,  frame.top,    //2
                    frame.right,  frame.top    //3
            });
        }   
    }
    
    public boolean isAnimating() {
        return this.isAnimating;
    }
    
    public boolean isVisible() {
        return this.visible;
    }


    public void setVisible(boolean isVisible) {
        this.visible = isVisible;    
    }
    
    public void render(GL10 gl) {
        // A hidden sprite's animation does not advance or notify, but the clock keeps running, so
        // once it is shown again it may jump to the end.
        if (!this.visible) {
            return;
        }
        if (this.isAnimating) {
            RectF frame = new RectF();
            // Each edge moves linearly; for example, 400 ms after the start the fraction is 0.5
            // and every edge sits halfway between its start and end values.
            float timeProgress = (float)(System.currentTimeMillis() - this.startTime) / ANIMATION_DURATION_MS;
            // Clamping lets the final render draw exactly finalPosition and clear the flag, so the
            // end is reported only once.
            if (timeProgress > 1) {
                this.isAnimating = false;
                timeProgress = 1;
            }
            frame.left = this.startPosition.left + (this.finalPosition.left - this.startPosition.left) * timeProgress;
            frame.right = this.startPosition.right + (this.finalPosition.right - this.startPosition.right) * timeProgress;
            frame.top = this.startPosition.top + (this.finalPosition.top - this.startPosition.top) * timeProgress;
            frame.bottom = this.startPosition.bottom + (this.finalPosition.bottom - this.startPosition.bottom) * timeProgress;
            
            ((Buffer) this.vertexCoordinates).clear();
            this.vertexCoordinates.put(new float[] {
                    frame.left, frame.bottom,    //0
                    frame.right, frame.bottom,  //1
                    frame.left,  frame.top,    //2
                    frame.right,  frame.top    //3
            });
            // Called on the rendering thread after the final vertices are stored but before they
            // are drawn.
            if (!this.isAnimating && this.animationListener != null) {
                this.animationListener.onAnimationEnd();
            }
        }
        
        ((Buffer) this.textureCoordinates).rewind();
        ((Buffer) this.vertexCoordinates).rewind();

        // The coordinate buffers were rewound just above because put leaves their positions at 8,
        // and GL reads from the current position.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        ((Buffer) this.textureCoordinates).rewind();
        ((Buffer) this.vertexCoordinates).rewind();
    }

    /**
     * Reports the source image width, not the padded texture width.
     */
    public int getWidth() {
        return this.actualSize.x;
    }

    public int getHeight() {
        return this.actualSize.y;
    }
    
    public AnimationListener getAnimationListener() {
        return this.animationListener;
    }
    
    /**
     * The listener is called once, from render, at the end of each animated move.
     */
    public void setAnimationListener(AnimationListener l) {
        this.animationListener = l;
    }
}
