// Stand-in for the Branch SDK's content object: with no link service here, generateShortUrl builds
// the link itself from the values it was given (path = canonical id, query = link data).
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {
    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    private static final String LINK_BASE = "https://invite.example.test/";

    private String canonicalIdentifier = "";
    private String title = "";
    private String description = "";
    private String imageUrl = "";
    private ContentMetadata metadata = new ContentMetadata();
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private CONTENT_INDEX_MODE localIndexMode = CONTENT_INDEX_MODE.PUBLIC;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        indexMode = mode;
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE mode) {
        localIndexMode = mode;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * The context argument is ignored in this stub, and the listener is always called with a null
     * error, whereas the Branch SDK uses the context to build the link through its link service
     * and can report a BranchError.
     */
    public void generateShortUrl(Context context, LinkProperties properties, final Branch.BranchLinkCreateListener callback) {
        Uri.Builder link = Uri.parse(LINK_BASE).buildUpon().appendEncodedPath(canonicalIdentifier);
        append(link, "~channel", properties.getChannel());
        append(link, "~feature", properties.getFeature());
        append(link, "$og_title", title);
        append(link, "$og_description", description);
        append(link, "$og_image_url", imageUrl);
        if (indexMode == CONTENT_INDEX_MODE.PRIVATE || localIndexMode == CONTENT_INDEX_MODE.PRIVATE) {
            append(link, "$publicly_indexable", "false");
        }
        for (Map.Entry<String, String> e : properties.getControlParams().entrySet()) {
            append(link, e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : metadata.getCustomMetadata().entrySet()) {
            append(link, e.getKey(), e.getValue());
        }
        final String url = link.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }

    private static void append(Uri.Builder link, String key, String value) {
        if (value != null && !value.isEmpty()) {
            link.appendQueryParameter(key, value);
        }
    }
}
