/*
 * Acts on the title menu choice stored in owner.selectedIndex, from 0 to 10; any other value does
 * nothing. Most choices start another activity or open a URI from TitleActivity with ACTION_VIEW.
 * Choices 1 and 10 first check a condition, and when it fails they show a dialog and reset the
 * menu instead. Choice 9 only shows a dialog.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.content.Intent;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.init;

final class TitleMenuRunnable implements Runnable {
    final TitleActivity owner;

    TitleMenuRunnable(TitleActivity activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        switch (owner.selectedIndex) {
            case 0: {
                // A true result means TitleActivity has already dealt with the choice, so the new
                // game screen is not started.
                boolean handled = TitleActivity.interceptNewGame(owner);
                if (!handled) {
                    Context ctx = owner.getApplicationContext();
                    Intent intent = new Intent(ctx, NewGameActivity.class);
                    owner.startActivity(intent);
                }
                break;
            }
            case 1: {
                if (!owner.prologueRead) {
                    // removeDialog drops any cached instance, so showDialog builds dialog 109004
                    // afresh instead of reusing an old one.
                    owner.removeDialog(109004);
                    owner.showDialog(109004);
                    TitleActivity.resetMenuState(owner);
                    break;
                }
                // Set before launch; TextLinkSetupRunnable reads it to wire the third choice, and
                // the click handlers read it to pick the 2000x targets.
                TextLinkIndex.selectedMode = 1;
                Context ctx = owner.getApplicationContext();
                Intent intent = new Intent(ctx, TextLinkIndex.class);
                owner.startActivity(intent);
                break;
            }
            case 2: {
                Context ctx = owner.getApplicationContext();
                Intent intent = new Intent(ctx, PurchaseChar.class);
                owner.startActivity(intent);
                break;
            }
            case 3: {
                AdvRun.mode = 40;
                Context ctx = owner.getApplicationContext();
                Intent intent = new Intent(ctx, Option.class);
                owner.startActivity(intent);
                break;
            }
            case 4: {
                Context ctx = owner.getApplicationContext();
                Intent intent = new Intent(ctx, Special.class);
                owner.startActivity(intent);
                break;
            }
            case 5: {
                // Choices 5 to 8 each hand a fixed URI from TitleActivity to whatever app handles
                // ACTION_VIEW, with no afterExternalLaunch call, unlike the link listeners.
                Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.emptyUri);
                owner.startActivity(intent);
                break;
            }
            case 6: {
                Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.joysoundAppUri);
                owner.startActivity(intent);
                break;
            }
            case 7: {
                Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.tweetUri);
                owner.startActivity(intent);
                break;
            }
            case 8: {
                Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.nyanloveSiteUri);
                owner.startActivity(intent);
                break;
            }
            case 9: {
                // Unlike choices 1 and 10, this path does not reset the menu state.
                owner.showDialog(105004);
                break;
            }
            case 10: {
                // startEntry runs first because the campaignState check depends on its result. A state
                // of 0 or less shows dialog 105005 and resets the menu.
                init.startEntry(TitleActivity.getCurrentActivity());
                if (GameDataManager.campaignState <= 0) {
                    owner.showDialog(105005);
                    TitleActivity.resetMenuState(owner);
                    break;
                }
                Context ctx = owner.getApplicationContext();
                Intent intent = new Intent(ctx, CodeCampaign.class);
                owner.startActivity(intent);
                break;
            }
        }
    }
}
