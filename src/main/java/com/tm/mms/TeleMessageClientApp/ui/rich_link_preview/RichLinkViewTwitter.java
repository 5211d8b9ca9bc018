/*
 * Builds its child views in code, fetches the head of a page over HttpURLConnection on a worker
 * thread, extracts the preview fields with regular expressions and binds them into the card.
 * setLink starts a load and remembers the URL in mLoadingUrl. The main-thread post drops the
 * result when the view was rebound in the meantime, and setLinkFromMeta makes any pending result
 * drop in the same way. The bound MetaData also drives the click handler.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link preview card under a chat bubble: image, title, description and site, read from the
 * page's Open Graph tags (falling back to its title). Tapping the card opens the link.
 */
public class RichLinkViewTwitter extends LinearLayout {

    private static final String TAG = "RichLinkViewTwitter";
    /**
     * Cap on the characters kept from the page. Reading also stops at the line holding </head>,
     * because only head tags are parsed.
     */
    private static final int MAX_PAGE_CHARS = 200 * 1024;

    private final ImageView mImage;
    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mSite;
    /**
     * Starts empty, so a tap before any load does nothing, because the click handler skips an
     * empty url.
     */
    private MetaData mMetaData = new MetaData();
    /**
     * URL of the latest setLink call, compared in the posted runnable so that only the most recent
     * request may bind. It is null after setLinkFromMeta, which makes every pending result drop.
     */
    private String mLoadingUrl;

    public RichLinkViewTwitter(Context context) {
        this(context, null);
    }

    public RichLinkViewTwitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Converts 6 dp to pixels for the current density: at a density of 2.0 this gives 12.0,
        // and the cast truncates it to 12 px on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        mImage = new ImageView(context);
        mImage.setAdjustViewBounds(true);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Children are added in this order, so the card stacks the image, the title (2 lines), the
        // description (3 lines) and the site (1 line) vertically.
        mTitle = addText(context, 15, 2);
        mDescription = addText(context, 13, 3);
        mSite = addText(context, 12, 1);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mMetaData.getUrl())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMetaData.getUrl()));
                    // A view's context need not be an activity, and starting an activity from a
                    // non-activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Creates a full-width text row that ellipsizes at the end after maxLines, and appends it
     * below the previous child.
     */
    private TextView addText(Context context, int sizeSp, int maxLines) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Returns the bound instance itself. After setLink replaces mMetaData, a reference obtained
     * earlier still points to the old data.
     */
    public MetaData getMetaData() {
        return mMetaData;
    }

    /**
     * Shows a preview that was already loaded (from MetaDataCache).
     */
    public void setLinkFromMeta(MetaData metaData) {
        // Clearing mLoadingUrl first makes any setLink result still in flight fail its equality
        // check, so it leaves this data alone.
        mLoadingUrl = null;
        mMetaData = metaData;
        bindMetaData();
    }

    /**
     * Loads the page on a background thread. The listener hears onSuccess on the main thread after
     * the card was filled, or onError from the loading thread.
     */
    public void setLink(final String url, final ViewListener listener) {
        mLoadingUrl = url;
        // Each call starts its own thread. An outdated load still runs to the end and is discarded
        // only when its result is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MetaData data = load(url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!url.equals(mLoadingUrl)) {
                                return; // the row was rebound to another link meanwhile
                            }
                            mMetaData = data;
                            bindMetaData();
                            if (listener != null) {
                                // Reported only when this view actually bound the data; a stale
                                // result calls neither onSuccess nor onError.
                                listener.onSuccess(true);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure of load, including its no-preview exception, reaches onError on
                    // the worker thread, even if the view was rebound meanwhile.
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Bubble side: previews of sent messages use the sent bubble, received ones the received bubble.
     */
    public void setBackground(boolean sentFromMe) {
        // Sets the same colour on all three text rows; the image is left as it is.
        setBackgroundResource(sentFromMe ? R.drawable.blue_bubble_s : R.drawable.white_bubble_s);
        int color = getResources().getColor(sentFromMe ? R.color.text_sent : R.color.text_in);
        mTitle.setTextColor(color);
        mDescription.setTextColor(color);
        mSite.setTextColor(color);
    }

    /**
     * Hides the title, description and image when their field is empty, so a card with only a
     * title shrinks to that row. The site row is never hidden here.
     */
    private void bindMetaData() {
        mTitle.setText(mMetaData.getTitle());
        mTitle.setVisibility(TextUtils.isEmpty(mMetaData.getTitle()) ? GONE : VISIBLE);
        mDescription.setText(mMetaData.getDescription());
        mDescription.setVisibility(TextUtils.isEmpty(mMetaData.getDescription()) ? GONE : VISIBLE);
        // Falls back to the host part of the stored url. For data from load the url always carries
        // a scheme, which Uri.parse needs in order to find a host.
        String site = TextUtils.isEmpty(mMetaData.getSiteName()) ? Uri.parse(mMetaData.getUrl()).getHost()
                : mMetaData.getSiteName();
        mSite.setText(site);
        if (TextUtils.isEmpty(mMetaData.getImageUrl())) {
            mImage.setVisibility(GONE);
        } else {
            mImage.setVisibility(VISIBLE);
            // Glide loads asynchronously into the view, and a new load into the same view replaces
            // the earlier request for it.
            Glide.with(getContext()).load(mMetaData.getImageUrl()).into(mImage);
        }
    }

    private static MetaData load(String link) throws Exception {
        String url = link.startsWith("http://") || link.startsWith("https://") ? link : "http://" + link;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds for connecting and for each read, so a stalled server ends in onError
        // instead of holding the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // The length is checked before appending, so one long line can push the buffer past
            // MAX_PAGE_CHARS. The loop ends at the end of the stream, at the cap, or after the
            // line containing </head>.
            while ((line = reader.readLine()) != null && page.length() < MAX_PAGE_CHARS) {
                page.append(line).append('\n');
                if (line.contains("</head>")) {
                    break;
                }
            }
            reader.close();
        } finally {
            // Runs whether reading succeeded or threw, and the exception still propagates to the
            // catch in setLink.
            connection.disconnect();
        }
        String html = page.toString();
        MetaData data = new MetaData();
        data.setUrl(url);
        // Title priority: og:title, then the text of the first <title> element, otherwise empty.
        String title = metaContent(html, "og:title");
        if (TextUtils.isEmpty(title)) {
            Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(html);
            // DOTALL lets the title span lines, and the non-greedy group stops at the first
            // </title>. For example, a title element holding a line break, " News " and another
            // line break yields News after trim.
            title = m.find() ? m.group(1).trim() : "";
        }
        // Entities are decoded after extraction, so an &amp; in a tag value shows as &.
        data.setTitle(unescape(title));
        String description = metaContent(html, "og:description");
        if (TextUtils.isEmpty(description)) {
            // Falls back to the plain description meta tag. Because of the quotes around the key,
            // this key does not match og:description.
            description = metaContent(html, "description");
        }
        data.setDescription(unescape(description));
        data.setImageUrl(metaContent(html, "og:image"));
        data.setSiteName(unescape(metaContent(html, "og:site_name")));
        // A page with neither a title nor a description fails as a whole, so the caller gets
        // onError and the card is not filled. An image or site name alone is not enough.
        if (TextUtils.isEmpty(data.getTitle()) && TextUtils.isEmpty(data.getDescription())) {
            throw new Exception("no preview data in " + url);
        }
        Log.d(TAG, "loaded preview of " + url);
        return data;
    }

    /**
     * The content of a meta tag whose property or name is key, in either attribute order.
     */
    private static String metaContent(String html, String key) {
        // Quote makes the key match as literal text inside the pattern.
        String k = Pattern.quote(key);
        // The first pattern covers property or name before content, and the second covers content
        // before property or name. The content value may use double or single quotes, captured in
        // group 1 or group 2.
        Pattern[] patterns = {
                Pattern.compile("<meta[^>]+(?:property|name)=[\"']" + k + "[\"'][^>]*content=(?:\"([^\"]*)\"|'([^']*)')",
                        Pattern.CASE_INSENSITIVE),
                Pattern.compile("<meta[^>]+content=(?:\"([^\"]*)\"|'([^']*)')[^>]*(?:property|name)=[\"']" + k + "[\"']",
                        Pattern.CASE_INSENSITIVE)};
        // The first pattern that finds a match wins, even if an earlier tag in the page is written
        // in the other attribute order.
        for (Pattern p : patterns) {
            Matcher m = p.matcher(html);
            if (m.find()) {
                // Only one quote alternative takes part in a match, so whichever group is non-null
                // holds the value. For example, content='A' leaves group 1 null and returns A.
                return m.group(1) != null ? m.group(1).trim() : m.group(2).trim();
            }
        }
        return "";
    }

    /**
     * Html.fromHtml also drops tags, so text with markup comes back as plain text; null or empty
     * input returns empty.
     */
    private static String unescape(String text) {
        return TextUtils.isEmpty(text) ? "" : Html.fromHtml(text).toString();
    }
}
