package jp.co.alnovio.common;

/**
 * Shows the next start-up logo every 3 seconds until the last one is up.
 */
final class SlideshowRunnable implements Runnable {
    final init activity;

    SlideshowRunnable(init activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // stage is raised first, so with 3 logos the run shows indexes 1 and 2 and then stops
        // posting.
        activity.stage++;
        if (activity.stage < init.logoResources.length) {
            activity.logoView.setImageResource(init.logoResources[activity.stage]);
            activity.handler.postDelayed(this, 3000L);
        }
    }
}
