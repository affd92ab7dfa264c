package unnamed;

final class AddFavoriteCommand implements Action {

    AddFavoriteCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "Add favorite [7]";
    }

    /**
     * Runs the action by sending key code 80 to the current screen instead of acting directly.
     */
    public final void execute() {
        Navigator currentScreen = Screens.getInstance().getNavigator();
        currentScreen.sendKey(80);
    }

}
