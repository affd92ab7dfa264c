/*
 * Builds an options screen from TextInput, Controller and CheckableItem widgets, each filled from
 * TwibbleMIDlet's settings object, and writes every widget back to those settings when the save
 * soft key is used. Which key saves depends on isActionOnLeft; the other key returns to TweetPager
 * without storing anything. Pointer handlers turn drags of more than 20 pixels into key events,
 * and turn a repeated tap on one item into another. Log level and profile picture size are stored
 * in a changed form, so loading and saving must stay matched.
 */
package ralsanor;

import unnamed.Controller;
import unnamed.Log;
import unnamed.LogLevel;
import unnamed.TextInput;
import unnamed.TweetListScreen;
import unnamed.TweetPager;
import unnamed.WrappedText;

public final class TimelineLoader extends TweetListScreen {
    private TextInput usernameField;
    private TextInput passwordField;
    private TextInput serverField;
    private TextInput checkIntervalField;
    private TextInput maxTweetsField;
    private TextInput template1Field;
    private TextInput template2Field;
    private TextInput template3Field;
    private Controller logLevelChoice;
    private Controller themeChoice;
    private Controller vibrateChoice;
    private int vibrateMode;
    private unnamed.CheckableItem profilePicsBox;
    private unnamed.CheckableItem jumpToStartBox;
    /**
     * Set by any drag call and cleared on release, so a release that ends a drag never counts as a
     * repeated tap.
     */
    private boolean pointerMoved = false;
    /**
     * Item index found at the last release; it starts at -1.
     */
    private int previousItem = -1;

    public TimelineLoader() {
        this.setTitle("Options");
        // set softkeys
        this.setSoftKeys("Back", "Save");
        // hide header
        this.setHeaderVisible(false);
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: init");

        // username / password
        usernameField = new unnamed.TextInput();
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: username setLabel");
        usernameField.setContent("User name:");
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: username setString");
        usernameField.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getUsername());
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: password");
        passwordField = new unnamed.TextInput();
        passwordField.setContent("Password (twibble uses xAuth):");
        passwordField.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getPassword());
        // The password is masked on screen and filled from the stored password like the other
        // fields.
        passwordField.setPassword(true);
        // server
        serverField = new unnamed.TextInput();
        serverField.setContent("Server API root (e.g. https://api.twitter.com):");
        serverField.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getServer());


        // update interval
        checkIntervalField = new unnamed.TextInput();
        checkIntervalField.setContent("Check every (min), 0 for never:");
        checkIntervalField.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getCheckInterval());
        // Phone mode is used for both numeric entries, this interval and max tweets below. Both
        // are saved back as trimmed text, not parsed here.
        checkIntervalField.setPhoneMode();

        // theme
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: themes");
        themeChoice = new Controller();
        themeChoice.setLabel("Select theme:");
        // The six themes are added in array order, so an option's position equals the index later
        // passed to setThemeIndex.
        themeChoice.addOption(OAuthConfig.themes[0]);
        themeChoice.addOption(OAuthConfig.themes[1]);
        themeChoice.addOption(OAuthConfig.themes[2]);
        themeChoice.addOption(OAuthConfig.themes[3]);
        themeChoice.addOption(OAuthConfig.themes[4]);
        themeChoice.addOption(OAuthConfig.themes[5]);
        String theme = TwibbleMIDlet.getInstance().getTwibbleSettings().getThemeName();
        // Each test is separate. If the stored name matches none of the six, select is never
        // called and the Controller keeps its own starting selection.
        if (theme.equals(OAuthConfig.themes[0])) {
            themeChoice.select(0);
        }
        if (theme.equals(OAuthConfig.themes[1])) {
            themeChoice.select(1);
        }
        if (theme.equals(OAuthConfig.themes[2])) {
            themeChoice.select(2);
        }
        if (theme.equals(OAuthConfig.themes[3])) {
            themeChoice.select(3);
        }
        if (theme.equals(OAuthConfig.themes[4])) {
            themeChoice.select(4);
        }
        if (theme.equals(OAuthConfig.themes[5])) {
            themeChoice.select(5);
        }

        // profile pics
        profilePicsBox = new unnamed.CheckableItem();
        profilePicsBox.setText("Show profile pics (restart)?");
        // The box shows checked only when the stored size is above 10; Save writes either 0 or a
        // width-based value, so this test is what decides between the two.
        if (TwibbleMIDlet.getInstance().getTwibbleSettings().getProfilePicsSize() > 10) {
            profilePicsBox.setChecked(true);
        } else {
            profilePicsBox.setChecked(false);
        }

        // jump to start
        jumpToStartBox = new unnamed.CheckableItem();
        jumpToStartBox.setText("Jump to start when new tweets arrive?");
        if (TwibbleMIDlet.getInstance().getTwibbleSettings().isJumpToStart()) {
            jumpToStartBox.setChecked(true);
        } else {
            jumpToStartBox.setChecked(false);
        }

        // vibrate?
        vibrateChoice = new Controller();
        vibrateChoice.setLabel("Vibrate");
        vibrateChoice.addOption("never");
        vibrateChoice.addOption("if new mentions or direct msgs arrive");
        vibrateChoice.addOption("if new tweets arrive");

        vibrateMode = TwibbleMIDlet.getInstance().getTwibbleSettings().getVibrateMode();
        // The stored mode is used directly as an option index, so it must lie from 0 to 2 to match
        // the three options above.
        vibrateChoice.select(vibrateMode);

        // A label only; saveSettings never reads it back.
        WrappedText infoText = new WrappedText();
        infoText.setText("some text fragments you can add to tweets or searches without typing: ");

        // template 1
        template1Field = new TextInput();
        template1Field.setContent("Template text 1:");
        template1Field.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate1());
        // Each template is capped at 140 characters in its input.
        template1Field.setMaxLength(140);

        // template 2
        template2Field = new TextInput();
        template2Field.setContent("Template text 2:");
        template2Field.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate2());
        template2Field.setMaxLength(140);

        // template 3
        template3Field = new TextInput();
        template3Field.setContent("Template text 3:");
        template3Field.setText(TwibbleMIDlet.getInstance().getTwibbleSettings().getTemplate3());
        template3Field.setMaxLength(140);

        // max tweets
        maxTweetsField = new TextInput();
        maxTweetsField.setContent("Max no of tweets per List:");
        // The stored count is turned into text by appending it to an empty string; saveSettings
        // stores the trimmed text back.
        maxTweetsField.setText(""+TwibbleMIDlet.getInstance().getTwibbleSettings().getMaxTweets());
        maxTweetsField.setPhoneMode();
        
        /* 
         * add fields
         */
        this.addItem(usernameField);
        this.addItem(passwordField);
        this.addItem(themeChoice);
        this.addItem(serverField);
        this.addItem(checkIntervalField);
        this.addItem(profilePicsBox);
        this.addItem(jumpToStartBox);
        this.addItem(vibrateChoice);
        this.addItem(infoText);
        this.addItem(template1Field);
        this.addItem(template2Field);
        this.addItem(template3Field);
        this.addItem(maxTweetsField);

        /*
         * log level 
         */
        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: log level");
        logLevelChoice = new Controller();
        logLevelChoice.setLabel("Set log level:");
        logLevelChoice.addOption("Info");
        logLevelChoice.addOption("Warn");
        logLevelChoice.addOption("Error");
        try {
            // Level values are offset by 2 from option indexes: value 2 selects Info, 3 Warn and 4
            // Error. If select throws, Error at index 2 is chosen.
            logLevelChoice.select(Log.getLevel().getValue() - 2);
        } catch (Exception e) {
            logLevelChoice.select(2);
        }
        // Appended last, after the thirteen items added above.
        this.addItem(logLevelChoice);

        if (Log.isInfoEnabled()) Log.info("TwibbleOptions: initialized");
    }

    /**
     * isActionOnLeft decides which soft key is Back and which is Save; the right-key handler below
     * swaps the two branches. Back refreshes without storing anything.
     */
    protected final void onLeftSoftKey() {
        if (isActionOnLeft()) {
            TweetPager.getInstance().refresh(null);
        } else {
            saveSettings();
        }
    }

     protected final void onRightSoftKey() {
        if (isActionOnLeft()) {
            saveSettings();
        } else {
            TweetPager.getInstance().refresh(null);
        }
     }


    private void saveSettings() {
        selectIndex(0); // position to topmost editable field
        // store new settings when applicable
        TwibbleMIDlet.getInstance().getTwibbleSettings().setUsername(usernameField.getText().trim());
        TwibbleMIDlet.getInstance().getTwibbleSettings().setPassword(passwordField.getText().trim());
        TwibbleMIDlet.getInstance().getTwibbleSettings().setServer(serverField.getText().toLowerCase().trim());
        // update interval
        TwibbleMIDlet.getInstance().getTwibbleSettings().setCheckInterval(checkIntervalField.getText().trim());
        // theme
        TwibbleMIDlet.getInstance().getTwibbleSettings().setThemeIndex(themeChoice.getSelection());
        TwibbleMIDlet.getInstance().getTwibbleSettings().setVibrateMode(vibrateChoice.getSelection());
        // templates
        TwibbleMIDlet.getInstance().getTwibbleSettings().setTemplate1(template1Field.getText());
        TwibbleMIDlet.getInstance().getTwibbleSettings().setTemplate2(template2Field.getText());
        TwibbleMIDlet.getInstance().getTwibbleSettings().setTemplate3(template3Field.getText());


        try {
            // Adds 2 back to the option index, the inverse of the load mapping: Warn at index 1
            // stores value 3. If that throws, LogLevel.DEFAULT's value is set instead.
            Log.setLevelByValue(logLevelChoice.getSelection() + 2);
        } catch (Exception e) {
            Log.setLevelByValue(LogLevel.DEFAULT.getValue());
        }
        int size = 0;
        if (profilePicsBox.isChecked() == true) {
            // The size is three pixels per 20 pixels of width, capped at 48. For
            // example, a width of 240 gives 12 * 3 = 36, and 320 or wider gives 48.
            size = Math.min((getContentWidth() / 20) * 3, 48);
        }
        TwibbleMIDlet.getInstance().getTwibbleSettings().setProfilePicsSize(size);
        if (jumpToStartBox.isChecked() == true) {
            TwibbleMIDlet.getInstance().getTwibbleSettings().setJumpToStart(true);
        } else {
            TwibbleMIDlet.getInstance().getTwibbleSettings().setJumpToStart(false);
        }
        TwibbleMIDlet.getInstance().getTwibbleSettings().setProfilePicsSize(size);
        
        // max tweets
        TwibbleMIDlet.getInstance().getTwibbleSettings().setMaxTweets(maxTweetsField.getText().trim());

        // Called on every save just before refresh, which is the last step, so all values are
        // written before the screen changes.
        TwibbleMIDlet.getInstance().getTwibbleSettings().setConfigured(false);
        TweetPager.getInstance().refresh(null);
    }

    /**
     * Each call compares the point against the one stored at the last press, release or accepted
     * step, and sends at most one key. Horizontal movement is tested first. For example, from
     * (100,100) a drag to (125,130) moves 25 right and sends handleKey(-5), then makes (125,130)
     * the new reference. Moves of 20 pixels or less send nothing and keep the old reference, so
     * small moves add up.
     */
    protected final void onPointerDragged(final int x, final int y) {
        // translate drag gestures into key events
        if (Log.isInfoEnabled()) Log.info("TwibbleDeviceScreen pointerDragged: " + x + ", " + y);
        pointerMoved = true;
        final int threshold = 20;
        if (x > pointerX + threshold) {
            pointerX = x;
            pointerY = y;
            handleKey(-5);
            return;
        }
        if (x < pointerX - threshold) {
            pointerX = x;
            pointerY = y;
            handleKey(-2);
            return;
        }
        if (y > pointerY + threshold) {
            pointerX = x;
            pointerY = y;
            handleKey(-6);
            return;
        }
        if (y < pointerY - threshold) {
            pointerX = x;
            pointerY = y;
            handleKey(-1);
            return;
        }
    }

    protected final void onPointerReleased(final int x, final int y) {
        if (Log.isInfoEnabled()) Log.info("TwibbleDeviceScreen pointerReleased: " + x + ", " + y);
        pointerX = x;
        pointerY = y;
        // The released item becomes the selection. If nothing was dragged and it equals the item
        // from the previous release, the tap counts as a repeat and handleKey(-8) is sent.
        selectedIndex = findItemAt(x, y);
        repaint();
        if (!pointerMoved && previousItem == selectedIndex) {
            // open menu
            handleKey(-8);
        }
        // Stored even after a drag, so a drag-release followed by a single tap on the same item
        // also sends the repeat key.
        previousItem = selectedIndex;
        pointerMoved = false;
    }

    protected final void onPointerPressed(final int x, final int y) {
        if (Log.isInfoEnabled()) Log.info("TwibbleDeviceScreen pointerPressed: " + x + ", " + y);
        // Only records the start point for onPointerDragged; the selection changes only on
        // release.
        pointerX = x;
        pointerY = y;

    }
}
