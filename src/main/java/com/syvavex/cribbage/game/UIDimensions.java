/*
 * Computes pixel sizes for the screen regions once, in the static initializer that runs when the
 * enum is first used, and needs the application instance to exist by then. Screens under 480 dp
 * wide are SMALL; wider ones are NORMAL up to 330 dp high, LARGE up to 400 dp, and XLARGE above
 * that. Each bucket sets the score zone, score board, game zone and left panel widths, plus the
 * status line, game zone and score board heights. Display sizes are read at that moment and never
 * recomputed; the non-final fields remain writable shared statics.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.BaseApplication;
import com.sebbia.utils.DIPConvertor;

//  Class for dimensions of UI elements. Note: All of these are in pixels.
public enum UIDimensions {
    INSTANCE;
	
	public static final boolean isKindle;

	public static final int screenWidthPx;
    public static final int screenHeightPx;

    public static final int screenWidthDp;
    public static final int screenHeightDp;
    
    public static ScreenSize screenSize; 
    
    public static int scoreZoneWidth;
    public static int scoreBoardWidth;
    public static int gameZoneWidth;
    public static int leftPanelWidth;
    
    public static int statusLineHeight;
    public static int gameZoneHeight;
    
    public static int scoreBoardHeight;
	
    static {
    	Context context = BaseApplication.getInstance();
    	// On Amazon devices, 20 dp is taken off the usable height below.
    	isKindle = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
		
		int statusBarOffset = 0;
		if (UIDimensions.isKindle) {
			statusBarOffset = DIPConvertor.dptopx(20);
		}		
		
	    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidthPx = display.getWidth();
		screenHeightPx = display.getHeight() - statusBarOffset;
        
        screenWidthDp = DIPConvertor.pxtodp(screenWidthPx);
        screenHeightDp = DIPConvertor.pxtodp(screenHeightPx);
        
        // Half of a 69 dp card width, used as the unit for the game zone width.
        final int CARD_WIDTH = DIPConvertor.dptopx(69) / 2;   
        int scoreZoneWidthHelper = DIPConvertor.dptopx(80);
        
        if (screenWidthDp < 480) {
        	screenSize = ScreenSize.SMALL;
        	
        	// SMALL gets a 60 dp score zone and a six-unit game zone; the left panel takes
        	// whatever width remains.
        	scoreZoneWidth = scoreZoneWidthHelper - DIPConvertor.dptopx(20);
        	scoreBoardWidth = DIPConvertor.dptopx(50);
        	gameZoneWidth = CARD_WIDTH * 6;
        	leftPanelWidth = screenWidthPx - scoreZoneWidth - gameZoneWidth - scoreBoardWidth;
        	statusLineHeight = DIPConvertor.dptopx(40);
        	gameZoneHeight = screenHeightPx - statusLineHeight;
        	scoreBoardHeight = DIPConvertor.dptopx(320);
        	
        } else {
            if (screenHeightDp <= 330) {
            	screenSize = ScreenSize.NORMAL;
                
                final int LEFT_PANEL_WIDTH = DIPConvertor.dptopx(120);
                final int SCORE_BOARD_WIDTH = DIPConvertor.dptopx(50);
                
            	scoreZoneWidth = scoreZoneWidthHelper;
            	scoreBoardWidth = SCORE_BOARD_WIDTH;
            	leftPanelWidth = LEFT_PANEL_WIDTH;
            	gameZoneWidth = CARD_WIDTH * 11 / 2;
            	
            	// Game zone takes all remaining horizontal space
            	gameZoneWidth += screenWidthPx - leftPanelWidth - scoreBoardWidth - scoreZoneWidth - gameZoneWidth;
            	
            	statusLineHeight = DIPConvertor.dptopx(40);
            	gameZoneHeight = screenHeightPx - statusLineHeight;
            	
            	scoreBoardHeight = DIPConvertor.dptopx(320);
            } else {
                if (screenHeightDp <= 400) {
                	screenSize = ScreenSize.LARGE;
                    
                    final int LEFT_PANEL_WIDTH = DIPConvertor.dptopx(140);
                    
                    scoreZoneWidth = DIPConvertor.dptopx(120);
                    // Keeps the board at 50 dp of width per 320 dp of screen height; for example,
                    // 360 dp gives round(56.25) = 56 dp.
                    scoreBoardWidth = DIPConvertor.dptopx(Math.round(screenHeightDp / 320f * 50f));
                    gameZoneWidth = screenWidthPx - LEFT_PANEL_WIDTH - scoreZoneWidth - scoreBoardWidth;
                    leftPanelWidth = LEFT_PANEL_WIDTH;
                    
                    
                    statusLineHeight = DIPConvertor.dptopx(40);
                    gameZoneHeight = screenHeightPx - statusLineHeight;
                    
                    // In LARGE the board is as tall as the usable screen height in pixels.
                    scoreBoardHeight = screenHeightPx;
                    
                } else {
                	screenSize = ScreenSize.XLARGE;
                    
                    // Scaling is capped at 2: 480 dp of height gives 1.5 (a 75x480 dp board),
                    // while 800 dp gives 2.5, capped to 2 (a 100x640 dp board).
                    final float FACTOR = Math.min(2f, screenHeightDp / 320f);
                    final int LEFT_PANEL_WIDTH = DIPConvertor.dptopx(160);
                    final int SCORE_ZONE_WIDTH = DIPConvertor.dptopx(160);
                    
                    
                    scoreZoneWidth = SCORE_ZONE_WIDTH;
                	scoreBoardWidth = DIPConvertor.dptopx(Math.round(50 * FACTOR ));
                	gameZoneWidth = screenWidthPx - scoreZoneWidth - LEFT_PANEL_WIDTH - scoreBoardWidth;
                	leftPanelWidth = LEFT_PANEL_WIDTH;
                	statusLineHeight = DIPConvertor.dptopx(40);
                	gameZoneHeight = screenHeightPx - statusLineHeight;
                	
                	scoreBoardHeight = DIPConvertor.dptopx(Math.round(320 * FACTOR));
                }
            }
        }
    }
    
    /**
     * Set once by the static initializer; ScoreBoard reads it to choose its hole spacing.
     */
    public enum ScreenSize {
		SMALL, NORMAL, LARGE, XLARGE
	}
    
}
