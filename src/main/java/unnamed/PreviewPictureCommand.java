package unnamed;

final class PreviewPictureCommand implements Action {

    private final String url;
    private final UserMenu parent;

    PreviewPictureCommand(UserMenu parent, String url) {
        this.parent = parent;
        this.url = url;
    }

    public final String getLabel() {
        return "Preview picture";
    }

    public final void execute() {
        // For a URL matching neither image service the preview URL stays empty and is still passed
        // to ImagePreview.
        String previewUrl = "";
        try {
            // switch image services and retrieve preview    
            if (url.indexOf("http://twitpic") >= 0) {
                previewUrl = MenuFilter.replace(url, "http://twitpic.com", "http://twitpic.com/show/thumb");
            }
            if (url.indexOf("http://moby") >= 0) {
                previewUrl = "http://api.mobypicture.com?t=" + url + "&s=small&k=MOBYPICTURE_API_KEY&format=plain";
            }

            ImagePreview imagePreview = new ImagePreview(UserMenu.getOwner(parent), previewUrl, url);

            // The preview loads on its own thread while the screen is shown at once.
            new Thread(imagePreview).start();
            imagePreview.show();

            return;

        } catch (Exception ex2) {
            Log.error("TwibbleForm open link: " + ex2.getMessage());
        }
    }

}
