package unnamed;

final class RetweetCommand implements Action {

    RetweetCommand(UserMenu menu) {
    }

    public final String getLabel() {
        return "RT [4|f]";
    }

    /**
     * Runs the action by sending key code 50 to the current screen.
     */
    public final void execute() {
        Navigator currentScreen = Screens.getInstance().getNavigator();
        currentScreen.sendKey(50);
    }

}
