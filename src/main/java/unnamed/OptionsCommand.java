package unnamed;

import ralsanor.TimelineLoader;

final class OptionsCommand implements Action {

    OptionsCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "Options [0]";
    }

    /**
     * Starts a new TimelineLoader player each time the command runs.
     */
    public final void execute() {
        new TimelineLoader().show();
    }

}
