/*
 * Sends one Twitter action, chosen by an action code, over HTTP on its own thread and shows
 * progress in a ProgressAlert it creates. run picks the url and parameters for the code and signs
 * form posts with the OAuth consumer credentials. For picture uploads it buffers the multipart
 * headers so Content-Length is known, then streams the file, and afterwards posts the returned url
 * as a status through postStatusWithUrl. The connection and output stream are kept in fields, so
 * cancel(), called from the progress screen's soft key on another thread, can close them and make
 * the blocked I/O fail.
 */
package ralsanor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;

import unnamed.JsonObject;
import unnamed.Log;
import unnamed.TokenPair;
import unnamed.TweetPager;
import unnamed.Util;

public final class TwibbleUpdateWorker extends Thread {

    /**
     * Screen that each result message offers to return to through the progress screen's Back key.
     */
    private Form form;
    /**
     * Set by cancel() and cleared at the start of run. The catch blocks and the default response
     * case read it, so a failure caused by closing is reported as a cancel rather than an error.
     */
    private boolean canceled;
    /**
     * Selects the request in run: 10 and 20 status update, 30 and 40 direct message, 50 retweet,
     * 70 location, 80 favorite, 90 follow, 100 unfollow, 150 and 160 picture uploads.
     */
    private int action;
    /**
     * Stays null unless the constructor receives a non-empty name, so later null checks also cover
     * the empty string.
     */
    private String recipient = null;
    private String message;
    private String friend;
    private String favId;
    private String filePath;
    private String statusId;
    private String fileType;
    /**
     * Must equal the file's byte count, since it goes into both the request Content-Length and the
     * file part's header.
     */
    private long fileSize;
    private String location;
    /**
     * Shared with cancel(), which closes and nulls both from another thread.
     */
    private HttpConnection connection = null;
    private DataOutputStream outputStream = null;

    public TwibbleUpdateWorker(Form form, int action, String recipient, String msg, String friend, String favId,
            String picPath, String fileType, long picSize, String location, String statusId) {
        if (Log.isDebugEnabled()) {
            Log.debug("creating TwibbleUpdateWorker");
        }
        this.form = form;
        this.action = action;
        this.message = msg;
        this.friend = friend;
        this.favId = favId;
        this.filePath = picPath;
        this.fileType = fileType;
        this.fileSize = picSize;
        this.location = location;
        this.statusId = statusId;

        if ((recipient != null) && (recipient.equals("") == false)) {
            this.recipient = recipient;
        }
    }

    public final void cancel() {
        // The flag is set before closing, so when the closed stream or connection makes run's I/O
        // throw, run already sees canceled and shows Request canceled. Close errors are ignored
        // because the connection is being abandoned.
        this.canceled = true;

        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
            }
        }

        this.outputStream = null;
        this.connection = null;
    }

    public final void run() {
        if (Log.isDebugEnabled()) {
            Log.debug("TwibbleUpdateWorker run");
        }

        // Reset before the progress screen with its Cancel key is shown.
        this.canceled = false;

        // The screen gets this worker so its Cancel key calls cancel(), and this.form so results
        // can return to it.
        ProgressAlert progress = new ProgressAlert(this.form, this, "sending ...");
        progress.show();

        String latitude = null;
        String longitude = null;

        // Coordinates are taken only while the GPS fix is valid. Status updates add them only when
        // both values are non-null.
        if (TwibbleMIDlet.getInstance().isGPSPositionValid()) {
            latitude = TwibbleMIDlet.getInstance().getCurrentLatitude();
            longitude = TwibbleMIDlet.getInstance().getCurrentLongitude();
        }

        TwibbleMIDlet midlet = TwibbleMIDlet.getInstance();
        String url = "";
        String httpMethod = "GET"; // use get as default

        this.outputStream = null;
        String contentTypeText = "application/x-www-form-urlencoded; charset=utf-8";
        String contentBody = "";

        progress.setMessage("Connecting ...");
        try {
            Hashtable params = new Hashtable();

            String baseUrl = TwibbleMIDlet.getInstance().getTwibbleSettings().getServer();
            // A configured server shorter than four characters falls back to the default Twitter
            // API host.
            if (baseUrl.length() < 4) {
                baseUrl = "http://api.twitter.com";
            }

            // Each case sets the method, url and parameters. Missing input throws an IOException
            // before any connection is opened, and the user sees Oops followed by its message.
            switch (this.action) {
                case 10:
                case 20: // public tweet reply tweet, does not matter which type of tweet is in reply
                    httpMethod = "POST";
                    if ((this.message != null) && (this.message.length() > 0)) {
                        url = baseUrl + "/1/statuses/update.json";

                        params.put("status", this.message);

                        // A reply id is attached only when both a status id and a recipient exist,
                        // so a status id alone does not make the tweet a reply.
                        if ((this.statusId != null) && (this.statusId.equals("") == false) && (this.recipient != null) &&
                                (this.recipient.equals("") == false)) {
                            params.put("in_reply_to_status_id", this.statusId);
                        }

                        if ((latitude != null) && (longitude != null)) {
                            params.put("lat", latitude);
                            params.put("long", longitude);
                        }

                        params.put("source", "twibble");
                    } else {
                        throw new IOException("no msg");
                    }

                    break;

                case 30: // new direct message
                case 40: // direct message as reply
                    // filePath is cleared so the POST takes the signed form branch even if a
                    // picture path was passed.
                    if (this.recipient != null) {
                        params = new Hashtable();
                        this.filePath = null;
                        httpMethod = "POST";
                        url = baseUrl + "/1/direct_messages/new.json";

                        if ((this.recipient != null) && (this.recipient.equals("") == false)) {
                            params.put("user", this.recipient);
                            params.put("text", this.message);
                        }
                    } else {
                        throw new IOException("recipient cannot be null");
                    }

                    break;

                case 50: // retweet
                    // Actions 10, 20 and 50 keep filePath as passed in. The signed form body below
                    // is sent only while it is null.
                    httpMethod = "POST";
                    url = baseUrl + "/1/statuses/retweet/" + this.statusId + ".json";
                    break;

                case 70: // update location
                    httpMethod = "POST";
                    this.filePath = null;
                    url = baseUrl + "/1/account/update_location.json";
                    // The location string is sent as given, not the GPS coordinates.
                    params.put("location", this.location);
                    params.put("source", "twibble");

                    break;

                case 80: // mark favorite
                    // A null favorite id throws before any connection is opened, as do the null
                    // friend checks below.
                    if (this.favId != null) {
                        httpMethod = "POST";
                        this.filePath = null;
                        url = baseUrl + "/1/favorites/create/" + this.favId + ".json";
                    } else {
                        throw new IOException("favId cannot be null");
                    }

                    break;

                case 90: // create a friendship
                    if (this.friend != null) {
                        httpMethod = "POST";
                        this.filePath = null;
                        // The friend value is placed in the url path as given.
                        url = baseUrl + "/1/friendships/create/" + this.friend + ".json";
                    } else {
                        throw new IOException("friend cannot be null");
                    }

                    break;

                case 100: // stop following
                    if (this.friend != null) {
                        httpMethod = "POST";
                        this.filePath = null;
                        url = baseUrl + "/1/friendships/destroy/" + this.friend + ".json";
                    } else {
                        throw new IOException("friend cannot be null");
                    }

                    break;

                case 150: // send pic to moby picture
                    // Picture uploads keep filePath, which selects the multipart branch below.
                    httpMethod = "POST";
                    url = "http://api.mobypicture.com/?action=postMediaUrl";
                    break;

                case 160: // send pic to twitpic
                    httpMethod = "POST";
                    url = "http://api.twitpic.com/2/upload.json";
                    break;
            }

            // READ_WRITE is needed so a request body can be written. Storing the connection in the
            // field lets cancel() close it during everything that follows.
            this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

            // set HTTP request method
            this.connection.setRequestMethod(httpMethod);
            // The method and every request property must be set before the output stream is opened
            // or the response is read, while the HttpConnection is still in its setup state.
            this.connection.setRequestProperty("User-Agent", midlet.getUserAgent());
            this.connection.setRequestProperty("Accept-Charset", "utf-8");

            progress.setMessage("sending ...");

            // A GET request writes no body and goes straight to reading the response.
            if (httpMethod.equals("POST")) {
                if (this.filePath == null) {

                    // The token pair comes from the stored settings. buildRequestUri signs the url
                    // with it, the form parameters and the method.
                    TokenPair oauthParams = TwibbleMIDlet.getInstance().getTwibbleSettings().getOAuthToken();

                    //Sign the request; the query part of the signed url is the form body
                    String oauth = OAuthConfig.consumerCredentials.buildRequestUri(url, oauthParams, params, httpMethod);
                    String[] parts = Util.splitString(oauth, "?");

                    // The signed url has the form base?query, and only the query part becomes the
                    // form body. This assumes buildRequestUri always returns exactly one "?". Otherwise
                    // the index is out of range, and the error is reported through the generic
                    // Exception handler.
                    //This is what we should send as payload:
                    contentBody = parts[1];

                    //Parameter 'contentBody' must be converted into this bytearray
                    byte[] body = contentBody.getBytes("UTF-8");

                    progress.setMessage("posting ...");

                    //Set up HTTP request
                    this.connection.setRequestProperty("Content-Type", contentTypeText);
                    // Content-Length is the UTF-8 byte count, not the character count. For
                    // example, 20 ASCII characters plus one two-byte character give 22.
                    this.connection.setRequestProperty("Content-Length", body.length + "");
                    this.connection.setRequestProperty("Pragma", "no-cache");
                    this.connection.setRequestProperty("Cache-Control", "no-cache");

                    // Opening the output stream ends the header setup, so every property must
                    // already be set. The body is written in one call.
                    this.outputStream = this.connection.openDataOutputStream();
                    this.outputStream.write(body);

                } else if ((this.filePath != null) && ((this.action == 160) || (this.action == 150))) { //picture uploads

                    // Each multipart part starts with two dashes followed by this delimiter, and
                    // the body ends with closingBoundary of it.
                    String contentDelimiter = "------------------------091264";

                    String contentType = "multipart/form-data; boundary=" + contentDelimiter;
                    this.connection.setRequestProperty("Content-Type", contentType);

                    // Part headers and text fields are collected in memory first, so their exact
                    // byte count is known before Content-Length is set. The file itself is
                    // streamed later.
                    ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();

                    writeTextPart("source", "twibble", contentDelimiter, partHeaders);

                    if (this.action == 160) {
                        progress.setMessage("twitpic pic ...");

                        // Get the OAuth credentials
                        TokenPair oauthParams = TwibbleMIDlet.getInstance().getTwibbleSettings().getOAuthToken();

                        String verifyUrl = "https://api.twitter.com/1/account/verify_credentials.json";
                        // The Authorization value for a GET to verify_credentials is passed in two
                        // headers, so the picture service can check the user's Twitter credentials
                        // itself. If no value is built, the upload goes out without these headers.
                        String verifyAuthHeader = OAuthConfig.consumerCredentials.buildAuthHeader(verifyUrl, oauthParams, new Hashtable(), "GET");

                        if (verifyAuthHeader != null) {
                            this.connection.setRequestProperty("X-Auth-Service-Provider", verifyUrl);
                            this.connection.setRequestProperty("X-Verify-Credentials-Authorization", verifyAuthHeader);
                        }

                        writeTextPart("key", "YOUR_TWITPIC_API_KEY", contentDelimiter, partHeaders);

                        // The message must be non-null here, because writeTextPart encodes the
                        // value without a null check.
                        writeTextPart("message", this.message, contentDelimiter, partHeaders);

                        // Twitpic's file part carries the given content type. Moby picture's file
                        // part below carries none.
                        writeFilePartHeader("media", this.fileType, this.fileSize, contentDelimiter, partHeaders);
                    } else if (this.action == 150) {
                        progress.setMessage("moby pic ...");

                        // Get the OAuth credentials
                        TokenPair oauthParams = TwibbleMIDlet.getInstance().getTwibbleSettings().getOAuthToken();

                        //Authorize moby picture with twitter
                        String verifyUrl = "https://api.twitter.com/1/account/verify_credentials.json";
                        String verifyAuthHeader = OAuthConfig.consumerCredentials.buildAuthHeader(verifyUrl, oauthParams, new Hashtable(), "GET");

                        if (verifyAuthHeader != null) {
                            this.connection.setRequestProperty("X-Auth-Service-Provider", verifyUrl);
                            this.connection.setRequestProperty("X-Verify-Credentials-Authorization", verifyAuthHeader);
                        }

                        writeTextPart("format", "json", contentDelimiter, partHeaders);
                        writeTextPart("k", "YOUR_MOBYPICTURE_KEY", contentDelimiter, partHeaders);
                        writeTextPart("s", "-twitter", contentDelimiter, partHeaders);
                        
                        // The location is added only when set, and it is sent as the latlong
                        // field.
                        if(this.location != null) {
                            writeTextPart("latlong", this.location, contentDelimiter, partHeaders);
                        }

                        writeTextPart("d", this.message, contentDelimiter, partHeaders);

                        writeFilePartHeader("i", null, this.fileSize, contentDelimiter, partHeaders);
                    }

                    //Add header bytes and number of bytes to be sent from the image file
                    byte[] contentHeaders = partHeaders.toByteArray();
                    // The body size is the buffered headers, the file bytes, the CRLF that
                    // writeFileData appends after the file, and the closing boundary (delimiter
                    // length plus six bytes). For example, 600 header bytes and a 20000 byte file
                    // give 600 + 20000 + 2 + boundary bytes.
                    long contentLength = contentHeaders.length + this.fileSize + 2 + closingBoundary(contentDelimiter).getBytes().length;

                    if (Log.isTraceEnabled()) {
                        Log.trace("Content-Length: " + contentLength);
                    }

                    this.connection.setRequestProperty("Content-Length", contentLength + "");

                    this.outputStream = this.connection.openDataOutputStream();
                    // Headers go out first, then the file, then the closing boundary, in the same
                    // order as the Content-Length sum.
                    this.outputStream.write(contentHeaders);

                    //Stream the file contents
                    writeFileData(this.filePath, this.outputStream, progress);

                    //Send final delimiter
                    this.outputStream.write(closingBoundary(contentDelimiter).getBytes());
                }
            }


            // close the output stream before trying to receive the response
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                    // Nulling the field keeps the finally block and cancel() from closing it
                    // again.
                    this.outputStream = null;
                }
            } catch (IOException e) {
                // A failure while closing the stream is only logged, and the response is still
                // read.
                Log.error("TwibbleUpdateWorker sendHTTPCommand: closing output stream " + e.getMessage());
            }

            progress.setMessage("sending ...");

            // Reading the response code completes the request and blocks until the server answers.
            // A cancel() during this wait makes it throw IOException.
            int responseCode = this.connection.getResponseCode();
            String responseMessage = this.connection.getResponseMessage();

            // 401 and 403 get fixed messages and 200 finishes the action. Any other code shows the
            // server's reason phrase unless the request was canceled.
            switch (responseCode) {
                case HttpConnection.HTTP_UNAUTHORIZED: // unauthorized
                    progress.showResult("Unauthorized", this.form);
                    break;
                case HttpConnection.HTTP_FORBIDDEN: // forbidden
                    progress.showResult("Not allowed", this.form);
                    break;
                case HttpConnection.HTTP_OK: // sent ok
                {
                    // For picture uploads, a 200 answer carries the picture url in JSON, which is
                    // then posted as a status over this worker's connection field.
                    if (this.action == 160) { // did twitpic image upload
                        String tpUrl = readResponseUrl(this.connection, true);
                        Log.info("TwibbleUpdateWorker tpUrl: " + tpUrl);

                        //add the twitpic url to a twitter update
                        postStatusWithUrl(tpUrl);
                    } else if (this.action == 150) { // did moby picture image upload
                        String mobyUrl = readResponseUrl(this.connection, true);
                        Log.info("TwibbleUpdateWorker mobyUrl: " + mobyUrl);

                        //add the mobypicture url to a twitter update
                        postStatusWithUrl(mobyUrl);
                    }

                    // The tweet list is refreshed after every 200, even when the follow-up status
                    // post failed, since postStatusWithUrl only logs its errors.
                    TweetPager.getInstance().refresh("yeah!");
                    break;
                }
                default:
                    if (this.canceled) {
                        progress.showResult("Request canceled", this.form);
                    } else {
                        progress.showResult("oops ... " + responseMessage, this.form);
                    }

                    break;
            }
        } catch (SecurityException se) {
            // The platform throws SecurityException when permission for the connection is not
            // granted.
            progress.showResult("Network access denied", this.form);
            Log.error("TwibbleUpdateWorker sendHTTPCommand: " + se.getMessage());
            // These returns still run the finally block, which closes whatever is left open.
            return;
        } catch (IOException ioe) {
            // A cancel closes the stream or connection under run's I/O, which arrives here as an
            // IOException. The flag tells this apart from a real failure.
            if (this.canceled) {
                progress.showResult("Request canceled", this.form);
            } else {
                Log.error("TwibbleUpdateWorker sendHTTPCommand: " + ioe.getMessage());
                progress.showResult("Oops ... " + ioe.getMessage(), this.form);
            }

            return;
        } catch (Exception e) {
            // Runtime errors also end here, such as a signed url without a query part or a null
            // value written to a multipart part.
            final String msg = e.getMessage();
            if (this.canceled) {
                progress.showResult("Request canceled", this.form);
            } else {
                Log.error("TwibbleUpdateWorker sendHTTPCommand: " + msg);
                progress.showResult("oops ... " + msg, this.form);
            }

            return;
        } finally {
            //Close all connections open to be sure that they get closed
            if (Log.isDebugEnabled()) {
                Log.debug("TwibbleUpdateWorker sendHTTPCommand: closing connections");
            }

            // A cancel() running at the same time may null the fields between test and close.
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }
            } catch (Exception e) {
                Log.error("TwibbleUpdateWorker sendHTTPCommand: " + e.getMessage());
            }

            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Exception e) {
                Log.error("TwibbleUpdateWorker sendHTTPCommand: " + e.getMessage());
            }
        }
    }
    /**
     * Line ending and prefix used by the multipart format around every boundary and header.
     */
    static private final String CRLF = "\r\n";
    static private final String TWO_DASHES = "--";

    /**
     * The delimiter framed by two dashes on each side, then CRLF. Its byte count is part of the
     * Content-Length sum in run.
     */
    private static String closingBoundary(String contentDelimiter) {
        return TWO_DASHES + contentDelimiter + TWO_DASHES + CRLF;
    }

    /**
     * Writes one text field as a complete part: boundary line, Content-Disposition line, blank
     * line, the UTF-8 value and a CRLF. For name source and value twibble, the part is the
     * boundary, the name="source" line, an empty line, then twibble. Header lines use the platform
     * default encoding, and value must not be null.
     */
    private static void writeTextPart(String name, String value, String contentDelimiter, OutputStream out) throws IOException {
        out.write(TWO_DASHES.getBytes());
        out.write(contentDelimiter.getBytes());
        out.write(CRLF.getBytes());

        out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF).getBytes());
        out.write(CRLF.getBytes());

        out.write(value.getBytes("UTF-8"));
        out.write(CRLF.getBytes());
    }

    /**
     * Only the part header and the blank line are written here. writeFileData supplies the file
     * bytes and the trailing CRLF. The fileType argument is written as the part's Content-Type,
     * and the filename is always twibblePic.
     */
    private static void writeFilePartHeader(String name, String fileType, long fileSize, String contentDelimiter, OutputStream out) throws IOException {
        //Start of the binary part
        out.write(TWO_DASHES.getBytes());
        out.write(contentDelimiter.getBytes());
        out.write(CRLF.getBytes());

        out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + "twibblePic" + "\"" + CRLF).getBytes());

        if (fileType != null) {
            out.write(("Content-Type: " + fileType + CRLF).getBytes());
        }

        // A Content-Length line inside the part header repeats the size passed in.
        out.write(("Content-Length: " + fileSize + CRLF).getBytes());

        out.write(CRLF.getBytes());
    }

    /**
     * The file bytes are streamed in 4096 byte chunks directly to the connection, so the whole
     * image never sits in memory. IO failures are logged and rethrown, so the upload fails.
     */
    private static void writeFileData(String filePath, DataOutputStream out, ProgressAlert messageForm) throws IOException {
        FileConnection fileConnection = null;
        InputStream inputStream = null;

        if (Log.isTraceEnabled()) {
            Log.trace("writeFile: " + filePath);
        }

        try {
            //Open the file
            fileConnection = (FileConnection) Connector.open("file:///" + filePath, Connector.READ);

            //Write file in chunks, this reads only what available at the time.
            if (fileConnection.exists() == true) {
                inputStream = fileConnection.openDataInputStream();

                if (inputStream != null) {
                    byte[] buffer = new byte[4096];

                    long sent = 0;

                    //read input stream and write it to ouput stream in chunks
                    while (true) {
                        // read returns up to 4096 bytes, or -1 at the end of the file.
                        int amountRead = inputStream.read(buffer, 0, buffer.length);

                        if (amountRead == -1) {
                            break;
                        } else {
                            if (Log.isTraceEnabled()) {
                                Log.trace("writing " + amountRead + "bytes");
                            }

                            out.write(buffer, //byte array to send, default
                                    0, //start position
                                    amountRead); //amount of bytes to send

                            sent += amountRead;

                            // Progress uses the file's own size. After 8192 of 20000 bytes,
                            // 819200.0 / 20000 = 40.96, floored to 40.0, so the screen shows
                            // preparing (40.0 percent).
                            messageForm.setMessage("preparing (" + Math.floor(sent * 100.0 / fileConnection.fileSize()) + " percent)");
                        }
                    }

                    // This CRLF ends the file part and supplies the 2 bytes counted in run's
                    // Content-Length sum.
                    out.write(CRLF.getBytes());
                } else {
                    // IllegalArgumentException is not an IOException, so it skips the logging
                    // catch below and reaches run's generic handler.
                    throw new IllegalArgumentException("Input stream cannot be null.");
                }
            } else {
                //file does not exists
                throw new IOException("File does not exists");
            }

        } catch (IOException ioe) {
            Log.error("TwibbleUpdateWorker writeFileData: " + ioe.getMessage());
            // Rethrown after logging, so run reports the failure and no closing boundary is
            // written.
            throw ioe;
        } finally {
            //Close the connections in finally block...

            try {
                // The stream and the file connection are closed in separate try blocks, so a
                // failure closing one still closes the other. Errors here are only logged.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.error("TwibbleUpdateWorker writeFileData: " + e.getMessage());
            }

            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
            } catch (Exception e) {
                Log.error("TwibbleUpdateWorker writeFileData: " + e.getMessage());
            }

        }
    }

    /**
     * Posts the message, a space and url as a status update, with the same reply and coordinate
     * rules as actions 10 and 20. A null url, a missing message or a network error is logged and
     * swallowed, so run goes on to refresh the list.
     */
    private void postStatusWithUrl(String url) {
        try {
            Hashtable params = new Hashtable();
            String httpMethod = "POST";
            String latitude = null;
            String longitude = null;

            if (TwibbleMIDlet.getInstance().isGPSPositionValid()) {
                latitude = TwibbleMIDlet.getInstance().getCurrentLatitude();
                longitude = TwibbleMIDlet.getInstance().getCurrentLongitude();
            }

            String baseUrl = TwibbleMIDlet.getInstance().getTwibbleSettings().getServer();
            if (baseUrl.length() < 4) {
                baseUrl = "http://api.twitter.com";
            }

            String updateUrl = "";
            if ((this.message != null) && (this.message.length() > 0)) {
                updateUrl = baseUrl + "/1/statuses/update.json";

                // Truncate the message so that message, space and url fit into 140 chars
                final int messageLength = this.message.length();
                final int urlLength = url.length();
                // With a 150 character message and a 26 character url, maxMessageLength is 140 -
                // 26 - 1 = 113, so the status is 113 characters, a space and the url, 140 in
                // total. A url over 139 characters makes it negative, and substring throws into
                // the catch below.
                final int maxMessageLength = 140 - urlLength - 1;

                params.put("status", this.message.substring(0, Math.min(messageLength, maxMessageLength)) + " " + url);

                if ((this.statusId != null) && (this.statusId.equals("") == false) && (this.recipient != null) &&
                        (this.recipient.equals("") == false)) {
                    params.put("in_reply_to_status_id", this.statusId);
                }

                if ((latitude != null) && (longitude != null)) {
                    params.put("lat", latitude);
                    params.put("long", longitude);
                }

                params.put("source", "twibble");
            } else {
                throw new IOException("no msg");
            }

            // This reuses the connection field so that cancel() can also abort the follow-up post.
            // The upload's connection, whose answer has been read, is closed first.
            this.connection.close();
            this.connection = (HttpConnection) Connector.open(updateUrl, Connector.READ_WRITE);

            // set HTTP post method
            this.connection.setRequestMethod(httpMethod);
            this.connection.setRequestProperty("User-Agent", TwibbleMIDlet.getInstance().getUserAgent());
            this.connection.setRequestProperty("Accept-Charset", "utf-8");

            TokenPair oauthParams = TwibbleMIDlet.getInstance().getTwibbleSettings().getOAuthToken();

            //Sign the request; the query part of the signed url is the form body
            String oauth = OAuthConfig.consumerCredentials.buildRequestUri(updateUrl, oauthParams, params, httpMethod);
            String[] parts = Util.splitString(oauth, "?");

            //This is what we should send as payload:
            String contentBody = parts[1];

            //Parameter 'contentBody' must be converted into this bytearray
            byte[] body = contentBody.getBytes("UTF-8");

            String contentTypeText = "application/x-www-form-urlencoded; charset=utf-8";

            //Set up HTTP request
            this.connection.setRequestProperty("Content-Type", contentTypeText);
            this.connection.setRequestProperty("Content-Length", body.length + "");
            this.connection.setRequestProperty("Pragma", "no-cache");
            this.connection.setRequestProperty("Cache-Control", "no-cache");

            // The body is written in one call after every header is set, as in run.
            this.outputStream = this.connection.openDataOutputStream();
            this.outputStream.write(body);

            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }
            } catch (IOException e) {
                Log.error("TwibbleUpdateWorker postAfterTwitpic: closing output stream " + e.getMessage());
            }

            // These calls complete the request and wait for the answer. Their values are not
            // checked.
            this.connection.getResponseCode();
            this.connection.getResponseMessage();
        } catch (Exception e) {
            Log.error("TwibbleUpdateWorker postAfterTwitpic: " + e.getMessage());
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
                Log.error("TwibbleUpdateWorker postAfterTwitpic: " + e.getMessage());
            }
        }

    }

    /**
     * Reads the whole response body, parses it as a JSON object and returns its url field. A body
     * that is not JSON, has no url field or cannot be read yields null.
     */
    private static String readResponseUrl(HttpConnection con, boolean useJSON) {
        String responseUrl = null;

        try {
            // The response is decoded with the platform default charset; a body that cannot be
            // read is null, and the String constructor then throws.
            String serverResponse = new String(Util.readResponseBytes(con));

            if (Log.isTraceEnabled()) {
                Log.trace("TwibbleUpdateWorker server response: " + serverResponse);
            }

            JsonObject json = null;

            try {
                json = new JsonObject(serverResponse);
            } catch (Exception jsone) {
                Log.info("TwibbleUpdateWorker jArr is null: " + jsone.getMessage());
            }

            if (json != null) {
                try {
                    responseUrl = json.getString("url");

                    if (Log.isTraceEnabled()) {
                        Log.trace("TwibbleUpdateWorker server response url: " + responseUrl);
                    }
                } catch (Exception jsone) {
                    Log.info("TwibbleUpdateWorker jsonObject is null: " + jsone.getMessage());
                }
            }
        } catch (Exception e) {
            // Any failure leaves the url null
        }

        return responseUrl;
    }
}
