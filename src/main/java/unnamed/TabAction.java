/*
 * Action that switches the controller to the tab at index, then shows and repaints the
 * controller's navigator so the selected tab appears. The label is only returned for display.
 */
package unnamed;

class TabAction implements Action
{
    private final String label;
    private final int index;
    private final Controller controller;

    public TabAction(Controller controller, String label, int index)
    {
        this.controller = controller;
        this.label = label;
        this.index = index;
    }

    public final String getLabel()
    {
        return this.label;
    }

    public final void execute()
    {
        controller.selectTab(index);
        final Navigator navigator = controller.getNavigator();
        navigator.show();
        navigator.repaint();
    }
}
