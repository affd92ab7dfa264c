package unnamed;

import ralsanor.TimelineRefresher;

final class RefreshCommand implements Action {

    RefreshCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "refresh timelines [*|u]";
    }

    /**
     * Shows the current navigator before the timelines are refreshed.
     */
    public final void execute() {
        Screens.getInstance().getNavigator().show();
        Screens.getInstance().getNavigator();
        TimelineRefresher.refreshAll();
    }

}
