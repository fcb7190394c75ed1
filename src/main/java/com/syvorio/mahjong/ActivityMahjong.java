package com.syvorio.mahjong;

/**
 * SKELETON: the game screen, to be written (issue 7).
 */
public class ActivityMahjong extends BaseActivity {

    public enum GameMode { STANDARD }

    public boolean shareGame() {
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_onboarding;
    }
}
