/*
 * Builds an OpenGL texture from two border bitmaps. The full-size one becomes mip level 0, and the
 * half-size one becomes level 1 and is rescaled for every smaller level. The sprite's size comes
 * from the first border. The constructor builds the texture at once and recycles both borders, so
 * createTexture can run only once per instance.
 */
package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class PlaceholderSprite extends Sprite {
    private Bitmap border;
	private Bitmap border_2;

	public PlaceholderSprite(GL10 gl, Bitmap border, Bitmap border_2) {
		super(gl, new Point(border.getWidth(), border.getHeight()));
		this.border = border;
		this.border_2 = border_2;		
		createTexture(gl, null, false, false);
	}

	/**
	 * Uploads one level per pass, halving the size until a side reaches 1, e.g. 64x64 uploads
	 * bitmap[0] at 64, bitmap[1] at 32, then rescaled copies of it at 16, 8, 4, 2 and 1.
	 */
	private void buildMipmap(GL10 gl, Bitmap[] bitmap, int textureIndex) {
	    	int level = 0;
	    	int height = bitmap[0].getHeight();
	    	int width = bitmap[0].getWidth();
	    	while (height >= 1 || width >= 1) {
	    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap[Math.min(level,bitmap.length-1)], 0);
	    		if (height == 1 || width == 1) {
	    			break;
	    		}
	    		level++;
	    		height /= 2;
	    		width /= 2;
	    		if (level >= bitmap.length) {
	    			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap[1], width, height, true);
	    			bitmap[1].recycle();
	    			bitmap[1] = scaledBitmap;
	    		}
	    	}
	    }
	
	/**
	 * The tmp bitmap is not read; the content comes from the two border fields.
	 */
	protected void createTexture(GL10 gl, Bitmap tmp, boolean flipHorizontal, boolean flipVertical) {
		int[] textures = new int[1];
	    gl.glGenTextures(1, textures, 0);
	    textureId = textures[0];
	    
		float u0;
		float u1;
		float v0;
		float v1;
		// Most OpenGL ES hardware can only display power-of-2 size textures.
		int texWidth = 16;
		int texHeight = 16;
		
		int width = actualSize.x;
		int height = actualSize.y;
		while (texWidth < width)
			texWidth = texWidth * 2;
		
		while (texHeight < height)
			texHeight = texHeight * 2;
		
		// Make the texture square.
		if (texHeight != texWidth) {
			texWidth = texHeight = Math.max(texHeight, texWidth);
		}
		
		u0 = (float) width / texWidth;
		v0 = (float) height / texHeight;
		
		if (flipHorizontal) {
			u1 = u0;
			u0 = 0.0f;
		} else {
			u1 = 0.0f;
		}
		
		if (flipVertical) {
			v1 = 0.0f;
		} else {
			v1 = v0;
			v0 = 0.0f;
		}
		
		// Four vertex pairs select only the part of the square texture covered by the border, with
		// the flips swapping which edge maps to 0.
		textureCoordinates.clear();
		textureCoordinates.put(new float[] { u1, v1, u0, v1,
				u1, v0, u0, v0, });
		
		Bitmap[] bitmap = new Bitmap[2];
		bitmap[0] = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
		bitmap[1] = Bitmap.createBitmap(texWidth/2, texHeight/2, Bitmap.Config.ARGB_8888);
		
		// Borders are drawn at the top-left; the rest of each bitmap stays transparent, matching
		// the texture coordinates above.
		new Canvas(bitmap[0]).drawBitmap(border, 0, 0, null);
		new Canvas(bitmap[1]).drawBitmap(border_2, 0, 0, null);
		
		border.recycle();
		border_2.recycle();
		
		//Bind the created texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		
		// A mipmapped minification filter needs the full level chain, which buildMipmap supplies.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		buildMipmap(gl, bitmap, textureId);
		
		bitmap[0].recycle();
		bitmap[0] = null;
		bitmap[1].recycle();
		bitmap[1] = null;
	}
}
