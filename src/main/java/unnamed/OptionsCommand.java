package unnamed;

import ralsanor.TimelineLoader;

final class OptionsCommand implements Action {

    OptionsCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "Options [0]";
    }

    /**
     * Opens a new Options screen each time the command runs.
     */
    public final void execute() {
        new TimelineLoader().show();
    }

}
