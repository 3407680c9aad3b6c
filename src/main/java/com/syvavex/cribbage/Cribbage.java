/*
 * Game descriptor for cribbage. It reports game id 4, builds an app identifier from the installed
 * package's version name, and defines the two hand sizes a table can use.
 */
package com.syvavex.cribbage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syvavex.base.Game;
import com.gcgames.cribbage.R;

public class Cribbage extends Game {
    public enum GameType {
        SIX_CARD(0, R.string.game_type_6_cards),
        FIVE_CARD(1, R.string.game_type_5_cards);

        public final int val;
        public final int titleRes;

        private GameType(int value, int titleRes) {
            this.val = value;
            this.titleRes = titleRes;
        }

        public int getCardsInHand() {
            return this == SIX_CARD ? 6 : 5;
        }

        /**
         * Scans the constants by their stored val, so fromVal(1) gives FIVE_CARD; any unmatched
         * number yields null, which callers must handle.
         */
        public static final GameType fromVal(int val) {
            for (int i = 0; i < GameType.values().length; i++) {
                if (GameType.values()[i].val == val) {
                    return GameType.values()[i];
                }
            }
            return null;
        }
    }

    @Override
    public int getGameId() {
        return 4;
    }

    @Override
    public String getAppIdentifier() {
        // Stays "?" if the package lookup throws, giving "cribbage-android-?"; otherwise a
        // versionName v gives "cribbage-android-v".
        String version = "?";
        try {
            Context context = CribbageApplication.getInstance();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String gameName = "cribbage-android";
        return gameName + "-" + version;
    }
}
