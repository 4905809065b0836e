// Stand-in for the Nexage sourcekit VAST player, written from VastVideoAdapter's calls: parses the VAST it is given and hands its media file on.
package org.nexage.sourcekit.vast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a VAST document, reports vastReady or vastError, and plays the first MediaFile by handing
 * it to a video viewer.
 */
public class VASTPlayer {
    /** VAST error code for XML that does not parse. */
    private static final int ERROR_XML_PARSE = 100;
    /** VAST error code for a document without a usable media file. */
    private static final int ERROR_NO_MEDIA_FILE = 403;

    private final Context context;
    private final VASTPlayerListener listener;
    private String mediaFileUrl;

    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadVideoWithData(String xml) {
        mediaFileUrl = null;
        NodeList mediaFiles;
        try {
            mediaFiles = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getElementsByTagName("MediaFile");
        } catch (Exception e) {
            listener.vastError(ERROR_XML_PARSE);
            return;
        }
        if (mediaFiles.getLength() > 0) {
            mediaFileUrl = mediaFiles.item(0).getTextContent().trim();
        }
        if (mediaFileUrl == null || mediaFileUrl.length() == 0) {
            listener.vastError(ERROR_NO_MEDIA_FILE);
        } else {
            listener.vastReady();
        }
    }

    public void play() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(mediaFileUrl), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Never reports vastClick, vastComplete or vastDismiss; the real player shows its own
        // activity and reports them.
        context.startActivity(intent);
    }

    /**
     * Receives the player's events.
     */
    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int error);

        void vastClick();

        void vastComplete();

        void vastDismiss();
    }
}
