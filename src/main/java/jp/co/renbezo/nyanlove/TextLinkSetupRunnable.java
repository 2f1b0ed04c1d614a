/*
 * Attaches click handlers to the owner's choice views: the first two always, and the third only
 * when TextLinkIndex.selectedMode is 1, so in other modes choiceViews[2] gets no handler here.
 */
package jp.co.renbezo.nyanlove;

final class TextLinkSetupRunnable implements Runnable {
    final TextLinkIndex owner;

    TextLinkSetupRunnable(TextLinkIndex index) {
        super();
        owner = index;
    }

    @Override
    public final void run() {
        owner.choiceViews[0].setOnClickListener(new TextLinkFirstClickListener(this));
        owner.choiceViews[1].setOnClickListener(new TextLinkSecondClickListener(this));

        if (TextLinkIndex.selectedMode == 1) {
            owner.choiceViews[2].setOnClickListener(new TextLinkThirdClickListener(this));
        }
    }
}
