package unnamed;

import java.util.TimerTask;

/**
 * Animation step of an activity indicator: moves the active dot on and repaints.
 */
final class RepaintTask extends TimerTask {

    private final ActivityIndicator indicator;

    RepaintTask(ActivityIndicator indicator) {
        this.indicator = indicator;
    }

    public final void run() {
        // Wraps to 0 after the last dot, e.g. with DOT_COUNT 3 the sequence is 0, 1, 2, 0.
        indicator.activeIndex = (indicator.activeIndex + 1) % ActivityIndicator.DOT_COUNT;
        indicator.repaint();
    }
}
