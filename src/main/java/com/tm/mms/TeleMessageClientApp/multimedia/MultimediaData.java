/*
 * Describes one attachment chosen for a message. loadFromMedia takes a media type code and a Uri
 * and hands off to an init method for that type. Each init method queries the content resolver,
 * copies the content to a temporary file or reads a local file. Together they fill the shared
 * fields: content type, size, source name, path, extras, duration, orientation and thumbnail.
 * loadFromMedia then checks the content type for some codes and rejects non-video attachments
 * above MAX_MESSAGE_SIZE. The static createThumbnail methods decode downsampled bitmaps and apply
 * EXIF rotation. handleLoadImage reads mPath, so the image init methods set mPath before it runs.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ExceedMessageSizeException;
import com.UnsupportContentTypeException;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.VideoModel;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class MultimediaData
{
    public static String REC_FILE_NAME = "rec.amr";
    private Context mContext;
    private String mContentType;
    private Uri mSourceUri;
    /**
     * Zero means the attachment type is not known yet; type() then derives it from mContentType on
     * demand, and initFileFromUri sets it directly.
     */
    private int mType = 0;
    /**
     * Short source name, usually the part after the last '/' of a file path; initVcardFromUri
     * leaves the uri's path here instead.
     */
    private String mSrc;
    /**
     * Byte length of the backing file, cast from long; a missing file gives 0. loadFromMedia
     * compares it with MAX_MESSAGE_SIZE.
     */
    private int mSize;
    /**
     * Audio tags keyed by MediaStore column name; only initAudioFromUri adds entries, and
     * initApplication replaces it with an empty map.
     */
    private HashMap<String, String> mExtras;
    private boolean isNativeProvider;
    private Bitmap mThumbnail;
    /**
     * Set only through setUri; initMediaDuration reads this field, not the uri handed to the init
     * methods.
     */
    private Uri mUri;
    /**
     * Rotation in degrees, converted from the EXIF orientation tag by handleLoadImage.
     */
    private int mOrientationValue;
    private static String TAG = "MultimediaData";
    private int mDuration;
    private String fileName;
    /**
     * Name of the vCard file written by initVcardFromUri.
     */
    private String mContactName;
    /**
     * Local file path of the content; handleLoadImage reads EXIF from it, and the instance
     * createThumbnailBitmap passes it on for rotation.
     */
    private String mPath;
    /**
     * Set at the very start of loadFromMedia, so it is true even when that load later throws.
     */
    private boolean isInit;
    private Uri mAttachmentPart;
    /**
     * Byte limit checked against mSize at the end of loadFromMedia.
     */
    private static final long MAX_MESSAGE_SIZE = 10240000;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getmPath()
    {
        return mPath;
    }

    public MultimediaData(Context context)
    {
        mContext = context;
    }

    public String src()
    {
        return mSrc;
    }

    public HashMap<String, String> extras()
    {
        return mExtras;
    }

    public Uri uri()
    {
        return mUri;
    }

    public int orientationValue()
    {
        return mOrientationValue;
    }

    public Uri sourceUri()
    {
        return mSourceUri;
    }

    public Bitmap thumbnail()
    {
        return mThumbnail;
    }

    public boolean isNativeProvider()
    {
        return isNativeProvider;
    }

    public String contentType()
    {
        return mContentType;
    }

    /**
     * Derives the attachment code from the MIME type on first use and caches it; if
     * getAttachmentType returns 0, the lookup repeats on every call.
     */
    public int type()
    {
        if (mType == 0)
            mType = WorkingMessage.getAttachmentType(mContentType);
        return mType;
    }

    public int getSize()
    {
        return mSize;
    }

    public void setUri(Uri uri)
    {
        mUri = uri;
    }

    public void setSize(int size)
    {
        mSize = size;
    }

    /**
     * A null argument is ignored and any earlier source uri is kept.
     */
    public void setSourceUri(Uri sourceUri)
    {
        if (sourceUri != null)
            mSourceUri = sourceUri;
    }

    public void setThumbnail(Bitmap thumbnail)
    {
        mThumbnail = thumbnail;
    }

    public void setContentType(String contentType)
    {
        mContentType = contentType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public void setIsNativeProvider(boolean isNativeProvider)
    {
        this.isNativeProvider = isNativeProvider;
    }

    /**
     * Native-provider uris pass through unchanged; otherwise MMS uris go through
     * CommonUtils.appendIPParameter before querying and other uris pass through.
     */
    private Uri getUri(Uri uri)
    {
        if (isNativeProvider)
            return uri;
        return ImageModel.isMmsUri(uri) ? CommonUtils.appendIPParameter
                (uri) : uri;
    }

    /**
     * Fills content type, size, source name and extras for an audio attachment. MMS part rows
     * supply '_data' and 'ct'; other rows are read as MediaStore audio columns. When the query
     * yields no cursor, the uri is taken as a plain file path with a fixed audio/3gpp type.
     */
    private void initAudioFromUri(Uri uri) throws MmsException
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = SqliteWrapper.query(mContext, resolver, getUri(uri),
                null, null, null, null);

        mExtras = new HashMap<String, String>();

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    String src;
                    String contentType;
                    if (ImageModel.isMmsUri(uri))
                    {
                        src = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
                    } else
                    {
                        src = cursor.getString(cursor.getColumnIndexOrThrow
                                (MediaStore.Audio.Media.DATA));
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow
                                (MediaStore.Audio.Media.MIME_TYPE));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow
                                (MediaStore.Audio.Media.ALBUM));
                        if (!TextUtils.isEmpty(album))
                            mExtras.put(MediaStore.Audio.Media.ALBUM, album);
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow
                                (MediaStore.Audio.Media.ARTIST));
                        if (!TextUtils.isEmpty(artist))
                            mExtras.put(MediaStore.Audio.Media.ARTIST, artist);
                    }
                    mContentType = contentType;
                    File file = new File(src);
                    mSize = (int) file.length();
                    // Keeps the part after the last '/': "/sdcard/Music/a.amr" becomes "a.amr"; a
                    // path with no '/' is kept whole because lastIndexOf returns -1.
                    mSrc = src.substring(src.lastIndexOf('/') + 1);

                    // Checked only after size and name are set, so those fields stay filled even
                    // when MmsException is thrown for a missing type.
                    if (TextUtils.isEmpty(mContentType))
                        throw new MmsException("Type of media is unknown.");

                    Log.v(TAG, "New AudioModel created: mSrc=" + mSrc
                            + " mContentType=" + mContentType + " mUri=" + uri
                            + " mExtras=" + mExtras);
                } else
                    throw new MmsException("Nothing found: " + uri);
            } finally
            {
                // this must in the end of the block
                cursor.close();
            }
        } else if (uri != null)
        {
            String path = uri.getPath();
            // Parses the string as a java.net.URI only to validate it; an invalid string throws
            // IllegalArgumentException, which loadFromMedia turns into
            // UnsupportContentTypeException.
            URI.create(uri.toString());

            File file = new File(path);
            if (file.exists())
            {
                // With no row to read a MIME type from, a fixed type is assigned whatever the
                // file's extension.
                mContentType = "audio/3gpp";

                mSize = (int) file.length();
                mSrc = path.substring(path.lastIndexOf('/') + 1);
            } else
                throw new MmsException("Bad URI: " + uri);
        } else
            throw new MmsException("Bad URI: " + uri);
    }

    /**
     * Accepts only MMS part uris, using the '_data' file for size and 'ct' for the type; any other
     * uri that returns a row throws MmsException. mSrc is not set here.
     */
    private void initApplication(Uri uri) throws MmsException
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = SqliteWrapper.query(mContext, resolver, getUri(uri),
                null, null, null, null);

        mExtras = new HashMap<String, String>();

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    String src;
                    String contentType;
                    if (ImageModel.isMmsUri(uri))
                    {
                        src = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
                    } else
                        throw new MmsException("Type of media is unknown.");

                    mContentType = contentType;
                    File file = new File(src);
                    mSize = (int) file.length();

                    if (TextUtils.isEmpty(mContentType))
                        throw new MmsException("Type of media is unknown.");

                    Log.v(TAG, "New AudioModel created: mSrc=" + mSrc
                            + " mContentType=" + mContentType + " mUri=" + uri
                            + " mExtras=" + mExtras);
                } else
                    throw new MmsException("Nothing found: " + uri);
            } finally
            {
                // this must in the end of the block
                cursor.close();
            }
        } else
            throw new MmsException("Bad URI: " + uri);
    }

    private void initFileFromUri(Uri uri) throws MmsException
    {
        // A content uri asks the resolver for its type; any other scheme looks up the MIME type of
        // the lowercased extension taken from the uri string.
        if (uri.getScheme().equals("content"))
        {
            String type = mContext.getContentResolver().getType(uri);
            mContentType = type;
        } else
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        String fileName = getFileNameFromUri(uri);
        setFileName(fileName);
        // Copies the uri's content to a temporary local file; size, source uri and image path then
        // all refer to that copy rather than the original uri.
        String tempFilePath = CommonUtils.createTempFileForGoogleApp(mContext, uri);

        File file = new File(tempFilePath);
        mSize = (int) file.length();
        // The code derived here drives the switch below: images (1) get a path, EXIF and
        // thumbnail, video and audio (2, 3) get a source name, and other codes keep only size and
        // source uri.
        mType = WorkingMessage.getAttachmentType(mContentType);

        setSourceUri(Uri.fromFile(new File(tempFilePath)));

        switch (mType)
        {
            case 1: // image
                mPath = tempFilePath;
                // handleLoadImage reads EXIF from mPath, so mPath must be assigned first.
                handleLoadImage(mSourceUri);
                break;
            case 2: // video
            case 3: // audio
                mSrc = tempFilePath.substring(tempFilePath.lastIndexOf('/') + 1);
                break;
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content uris; otherwise, or when no row or name
     * comes back, uses the last path segment, so "/storage/docs/report.pdf" gives "report.pdf".
     */
    public String getFileNameFromUri(Uri uri)
    {
        String result = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
        {
            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

            try
            {
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex
                            (OpenableColumns.DISPLAY_NAME));
            } finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }

        return result;
    }

    /**
     * Sets mOrientationValue from the EXIF tag of mPath, defaulting to 1 when the tag is absent,
     * then builds a thumbnail bounded by 480 pixels from the given uri. An IOException keeps the
     * previous orientation, and the thumbnail is still attempted.
     */
    private void handleLoadImage(Uri uri)
    {
        try
        {
            ExifInterface ei = new ExifInterface(mPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            mOrientationValue = CommonUtils.parseOrientationToDegrees(orientation);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        setThumbnail(createThumbnailBitmap(480, uri));
    }

    /**
     * Resolves an image from a content uri. The raw query cursor goes through the messaging
     * state's processCursor, and the result must have exactly one row. MMS parts take path and
     * type from their own columns; other providers have their bytes copied to a temporary file,
     * whose path and length are used.
     */
    public void initFromContentUri(Uri uri) throws Exception
    {
        String url = null;
        String type = null;
        final Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), getUri(uri),
                null, null, null, null);
        Cursor c = DefaultMessagingManager.getInstance(mContext).getMessagingState().processCursor(cursor,
                uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContext);
        if (c == null)
        {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try
        {
            if ((c.getCount() != 1) || !c.moveToFirst())
            {
                throw new IllegalArgumentException("Query on " + uri
                        + " returns 0 or multiple rows.");
            }
            Log.d(TAG, "uri " + uri.toString());
            if (ImageModel.isMmsUri(uri))
            {
                // For MMS parts the "_data" file is used as the path and measured for size. The
                // "fn" name is kept only when no "_data" path is present.
                url = c.getString(c.getColumnIndexOrThrow("fn"));
                String dataPath = c.getString(c.getColumnIndexOrThrow("_data"));
                if (!TextUtils.isEmpty(dataPath) || TextUtils.isEmpty(url))
                {
                    url = dataPath;
                    File file = new File(url);
                    mSize = (int) file.length();
                }
                type = c.getString(c.getColumnIndexOrThrow("ct"));
            } else
            {
                // Type sources in order: the row's mime_type column, then the resolver's type for
                // the uri, then image/jpeg as the final default.
                int columnIndex = c.getColumnIndex("mime_type");
                if (columnIndex > -1)
                    type = c.getString(columnIndex);
                else
                {
                    String uriType = mContext.getContentResolver().getType(uri);
                    if (uriType != null && !uriType.isEmpty())
                        type = uriType;
                    else
                        type = "image/jpeg";
                }
                url = CommonUtils.createTempFileForGoogleApp(mContext, uri);

                File file = new File(url);
                mSize = (int) file.length();
            }
            mContentType = type;
            cleanContentTypeIfNeeded();
            mPath = url;
        } finally
        {
            c.close();
        }
    }

    /**
     * A null mContentType makes this string switch throw NullPointerException, which loadFromMedia
     * converts into UnsupportContentTypeException.
     */
    private void cleanContentTypeIfNeeded()
    {
        // Normalize image/x-ms-bmp to image/bmp
        switch (mContentType)
        {
            case "image/x-ms-bmp":
                mContentType = "image/bmp";
                break;
        }
    }

    /**
     * Fills type, size, source name and duration for a video. MMS rows prefer the 'fn' name and
     * measure the '_data' file only when 'fn' is empty, so a named part keeps any earlier mSize.
     * MediaStore rows supply the path, MIME type and, when present, the duration column.
     */
    private void initVideoModelFromUri(Uri uri) throws MmsException
    {
        String contentType;

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = SqliteWrapper.query(mContext, resolver,
                getUri(uri), null, null, null, null);
        if (cursor != null)
        {
            String src;
            try
            {
                if (cursor.moveToFirst())
                {
                    // Unlike the audio and image paths, the MMS test here runs on the uri returned
                    // by getUri, after any appended parameter.
                    if (VideoModel.isMmsUri(getUri(uri)))
                    {
                        src = cursor.getString(cursor.getColumnIndexOrThrow("fn"));
                        if (TextUtils.isEmpty(src))
                        {
                            src = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                            File file = new File(src);
                            mSize = (int) file.length();
                        }
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
                    } else
                    {
                        src = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        File file = new File(src);
                        mSize = (int) file.length();
                        try
                        {
                            // A missing MIME column is caught and leaves the type null, which then
                            // fails the empty-type check below with MmsException.
                            contentType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            contentType = null;
                        }
                        int durationColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                        if (durationColumnIndex != -1)
                        {
                            mDuration = cursor.getInt(durationColumnIndex);
                        }
                        // Runs after the column read, so a successful metadata read from mUri
                        // replaces the duration taken from the cursor.
                        initMediaDuration();
                    }

                    mContentType = contentType;
                    mSrc = src.substring(src.lastIndexOf('/') + 1);

                    if (TextUtils.isEmpty(mContentType))
                        throw new MmsException("Type of media is unknown.");

                    if (Log.isLoggable("Mms:app", 2))
                        Log.v(TAG, "New VideoModel created: mSrc=" + mSrc
                                + " mContentType=" + mContentType + " mUri=" + uri);
                } else
                    throw new MmsException("Nothing found: " + uri);
            } finally
            {
                // this must in the end of the block
                cursor.close();
            }
        } else
            throw new MmsException("Bad URI: " + uri);
    }

    /**
     * Reads the duration in milliseconds from mUri with MediaMetadataRetriever; a missing key sets
     * 0. A null mUri throws inside the outer try and is swallowed silently. A retriever or parse
     * failure is logged, and in both cases mDuration keeps its prior value. The retriever is
     * released on every path.
     */
    protected void initMediaDuration() throws MmsException
    {

        try
        {
            if (mUri == null)
            {
                throw new IllegalArgumentException("Uri may not be null.");
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(mContext, mUri);
                String dur = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mDuration = dur != null ? Integer.parseInt(dur) : 0;
            } catch (Exception ex)
            {
                Log.e(TAG, "MediaMetadataRetriever failed to get duration for " + mUri.getPath(), ex);
            } finally
            {
                retriever.release();
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds to choose a sample size, and the
     * second decodes at that size. If the bounds pass fails, w and h stay 0 and the scale stays 1.
     * The EXIF orientation comes from filePath, or from the uri's file when filePath is null.
     */
    public static Bitmap createThumbnailBitmap(Context context, int fixedSize, Uri requestedUri, String filePath,
                                               boolean isNativeProvider)
    {
        // Non-native uris are mapped through IPMultimedia.getMultimediaUri before opening.
        Uri uri = isNativeProvider ? requestedUri : IPMultimedia.getMultimediaUri(requestedUri);
        int w = 0, h = 0;
        try
        {

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // check the dimension, don't load the whole thing into memory first
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; the stream is closed so the real decode below reopens it.
            BitmapFactory.decodeStream(inputStream, null, opts);
            w = opts.outWidth;
            h = opts.outHeight;

            inputStream.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        int scale = 1;
        // Doubles scale until both sides fit within fixedSize. For 2000x1500 and 480, scales 2 and
        // 4 give 1000 and 500, and scale 8 gives 250x187, which fits. With 0x0 bounds the loop
        // exits at 1.
        while (true)
        {
            if ((w / scale > fixedSize) || (h / scale > fixedSize))
            {
                scale *= 2;
                continue;
            }

            break;
        }
        if (Log.isLoggable("Mms:app", 2))
        {
            Log.v(TAG, "createThumbnailBitmap: scale=" + scale + ", w=" + (w / scale) + ", h=" + (h / scale));
        }

        // scale down
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = null;
        try
        {

            // Determine proper sample size
            inputStream = context.getContentResolver().openInputStream(uri);
            // adjust sample size if needed to avoid OOM
            float free = Runtime.getRuntime().freeMemory();
            // Measures the file at the uri's path; when that path is not a local file the length
            // is 0, the check below is false and the scale is kept.
            float fileSize = new File(uri.getPath()).length();
            if (free < (float) (fileSize * 1.5))
            { // Avoid running out of memory while decoding bitmap (1.5 is a
                // magical number)
                float possibleScale = free / fileSize + 2;
                // Only adjust the sample size if suggested scale is higher than
                // current scale!
                if (possibleScale > scale)
                    scale = (int) possibleScale;
            }

            // BitmapFactory treats inSampleSize as a power-of-two factor, so a value such as 3 is
            // rounded down to 2.
            options.inSampleSize = scale;
            Bitmap b = BitmapFactory.decodeStream(inputStream, null, options);
            if (b != null)
            {

                // Without a given path, the path is resolved from the uri string; when neither
                // yields a path, the bitmap is returned unrotated.
                if (filePath == null)
                    filePath = CommonUtils.getRealPathFromURI(uri.toString());
                if (filePath != null)
                {
                    int orientation = CommonUtils.getImageOrientation(filePath);
                    if (orientation != 0)
                        b = CommonUtils.rotateBitmap(b, orientation);
                }
                return b;
            } else
                return null;

        } catch (FileNotFoundException e)
        {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } catch (OutOfMemoryError e)
        {
            // Out-of-memory is not swallowed: a heap dump is written through MessageUtils and the
            // error is rethrown to the caller.
            MessageUtils.writeHprofDataToFile();
            throw e;

        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally
        {
            if (inputStream != null)
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
        }
    }

    /**
     * Uses the same bounds pass and sample-size choice as createThumbnailBitmap, but always maps
     * the uri through IPMultimedia.getMultimediaUri and returns a rounded-corner image.
     */
    public static Bitmap createThumbnailPreview(Context context, int fixedSize, Uri requestedUri, String filePath)
    {
        Uri uri = IPMultimedia.getMultimediaUri(requestedUri);
        int w = 0, h = 0;

        try
        {

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // check the dimension, don't load the whole thing into memory first
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            w = opts.outWidth;
            h = opts.outHeight;

            inputStream.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        int scale = 1;
        while (true)
        {
            if ((w / scale > fixedSize) || (h / scale > fixedSize))
            {
                scale *= 2;
                continue;
            }

            break;
        }
        if (Log.isLoggable("Mms:app", 2))
        {
            Log.v(TAG, "createThumbnailBitmap: scale=" + scale
                    + ", w=" + (w / scale) + ", h=" + (h / scale));
        }

        // scale down
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = null;
        try
        {

            // Determine proper sample size
            inputStream = context.getContentResolver().openInputStream(uri);
            // adjust sample size if needed to avoid OOM
            float free = Runtime.getRuntime().freeMemory();
            float fileSize = new File(uri.getPath()).length();
            if (free < (float) (fileSize * 1.5))
            { // Avoid running out of memory while decoding bitmap (1.5 is a
                // magical number)
                float possibleScale = free / fileSize + 2;
                // Only adjust the sample size if suggested scale is higher than
                // current scale!
                if (possibleScale > scale)
                    scale = (int) possibleScale;
            }

            options.inSampleSize = scale;
            Bitmap b = BitmapFactory.decodeStream(inputStream, null, options);
            if (b != null)
            {

                if (filePath != null)
                {
                    int orientation = CommonUtils.getImageOrientation(filePath);
                    if (orientation != 0)
                        CommonUtils.rotateBitmap(b, orientation);
                }
                // The returned bitmap comes from a separate decode of the uri by
                // CommonUtils.convertAndCompressUriToBitmap, given corners of radius 10 and scaled
                // to that decode's own width and height. The sampled decode decides only whether a
                // preview is returned. A null result here throws inside the try and yields null.
                Bitmap bitMap = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
                b = Bitmap.createScaledBitmap(UIUtils.getRoundedCornerBitmap(bitMap, 10), bitMap.getWidth(),
                        bitMap.getHeight(), false);
                bitMap.recycle();
                return b;

            } else
                return null;

        } catch (FileNotFoundException e)
        {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } catch (OutOfMemoryError e)
        {
            MessageUtils.writeHprofDataToFile();
            throw e;

        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally
        {
            if (inputStream != null)
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
        }
    }

    /**
     * Decodes the full-size file at the real path resolved from the mapped uri, with no sampling
     * or rotation; a path that cannot be opened makes decodeFile return null.
     */
    public static Bitmap createThumbnailBitmap(Context context, Uri requestedUri, String filePath)
    {
        Uri uri = IPMultimedia.getMultimediaUri(requestedUri);
        String realUri = CommonUtils.getRealPathFromURI(uri.toString());

        return BitmapFactory.decodeFile(realUri);
    }

    /**
     * Instance form that supplies this object's context, mPath for rotation and its
     * native-provider flag.
     */
    public Bitmap createThumbnailBitmap(int fixedSize, Uri uri)
    {
        return createThumbnailBitmap(mContext, fixedSize, uri, mPath, isNativeProvider);
    }

    /**
     * Handles file uris: the path becomes mPath, the MIME type comes from its extension and the
     * size from the file. If MimeTypeMap finds no extension, everything after the last '.' is
     * tried. An unknown extension leaves the type null, which loadFromMedia rejects only for the
     * codes it tests.
     */
    private void initFromFile(Uri uri)
    {
        mPath = uri.getPath();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extFromFilePath = MimeTypeMap.getFileExtensionFromUrl(mPath);
        if (TextUtils.isEmpty(extFromFilePath))
        {
            int index = mPath.lastIndexOf('.');
            if (index >= 0)
                extFromFilePath = mPath.substring(index + 1);
        }
        mContentType = mimeTypeMap.getMimeTypeFromExtension(extFromFilePath);
        File file = new File(mPath);
        mSize = (int) file.length();
    }

    /**
     * Performs a blocking HTTP request and decodes the body; an IOException yields null. Android
     * forbids network access on the main thread, so this must be called from another thread.
     */
    public static Bitmap getBitmapFromURL(String src)
    {
        try
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e)
        {
            return null;
        }
    }

    public String getContactName()
    {
        return mContactName;
    }

    /**
     * Reads the whole vCard stream as UTF-8 text and writes it to a file in the app's files
     * directory. The file takes its name from the provider's DISPLAY_NAME, with contact.vcard as
     * the default. Any existing file of that name is replaced. I/O failures become
     * IllegalStateException.
     */
    private void initVcardFromUri(Uri uri)
    {
        Cursor cursor = null;
        InputStream inStream = null;
        FileOutputStream fs = null;
        OutputStreamWriter osw = null;
        try
        {
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), getUri(uri),
                    null, null, null, null);
            inStream = mContext.getContentResolver().openInputStream(IPMultimedia.getMultimediaUri(uri));
            byte[] buffer = new byte[1000];
            int length = 0;
            StringBuilder vBuilder = new StringBuilder();
            ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
            // Copies 1000-byte chunks until read returns -1; decoding happens once at the end, so
            // multi-byte UTF-8 characters split across chunks stay intact.
            while ((length = inStream.read(buffer)) >= 0)
                vBytes.write(buffer, 0, length);
            vBuilder.append(vBytes.toString("UTF-8"));

            String path = mContext.getFilesDir().getAbsolutePath();
            String name = "contact.vcard";
            if (!path.endsWith("/"))
                path += "/";

            // On a freshly queried cursor, moveToNext moves to the first row.
            if (cursor != null && cursor.moveToNext())
            {
                try
                {
                    String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (!TextUtils.isEmpty(displayName))
                    {
                        // File.getName strips any directory part, and "." and ".." are refused, so
                        // the file is written inside the files directory; "a/b/Jo.vcf" becomes
                        // "Jo.vcf".
                        String baseName = new File(displayName).getName();
                        if (!TextUtils.isEmpty(baseName) && !".".equals(baseName) && !"..".equals(baseName))
                            name = baseName;
                    }
                } catch (Exception e)
                {
                }
            }
            mContactName = name;
            path += name;
            File file = new File(path);
            if (file.exists())
                file.delete();
            file.createNewFile();

            fs = new FileOutputStream(path);
            osw = new OutputStreamWriter(fs, "UTF-8");
            osw.write(vBuilder.toString());
            osw.flush();

            mSrc = path;
            try
            {
                // The type comes from the chosen name's extension; a name without a known
                // extension falls back to text/x-vcard.
                String extFromFilePath = MimeTypeMap.getFileExtensionFromUrl(path);
                mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extFromFilePath);
            } catch (Exception e)
            {
            }
            if (TextUtils.isEmpty(mContentType))
                mContentType = "text/x-vcard";
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally
        {
            if (cursor != null)
                cursor.close();
            if (inStream != null)
                try
                {
                    inStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            if (fs != null)
                try
                {
                    fs.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            if (osw != null)
                try
                {
                    osw.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        // After the finally block mSrc is overwritten with the uri's path, so the written file's
        // location is not held in mSrc; its name remains in mContactName.
        mSrc = uri.getPath();
    }

    public boolean isInit()
    {
        return isInit;
    }

    /**
     * Fields from an earlier call are not cleared; only isInit and mAttachmentPart are set before
     * the type code is dispatched and the resulting type and size are checked.
     */
    public void loadFromMedia(int mediaType, Uri uri) throws UnsupportContentTypeException
    {
        isInit = true;
        mAttachmentPart = uri;

        // Any failure in the init calls is printed and then rejected with
        // UnsupportContentTypeException. An unknown mediaType (such as 14 for a forwarded text-only
        // slide) is only printed and loads nothing. The type and size checks below then reject a
        // bad attachment.
        try
        {
            switch (mediaType)
            {
                case 1: // image
                    // Content uris take the provider route and file uris the path route; any other
                    // scheme sets nothing before handleLoadImage runs.
                    if (uri.getScheme().equals("content"))
                    {
                        initFromContentUri(uri);
                    } else if (uri.getScheme().equals("file"))
                    {
                        initFromFile(uri);
                    }
                    handleLoadImage(uri);
                    break;
                case 2: // video
                    initVideoModelFromUri(uri);
                    break;
                case 3: // audio
                    initAudioFromUri(uri);
                    break;
                case 5: // vcard
                    initVcardFromUri(uri);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    initApplication(uri);
                    break;
                case 7:
                    initApplication(uri);
                    break;
                case 15:
                    initFromFile(uri);
                    break;
                case 100:
                    initFileFromUri(uri);
                    break;
                default:
                    throw new UnsupportContentTypeException();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            if (!(ex instanceof UnsupportContentTypeException))
                throw new UnsupportContentTypeException();
        }

        // Only codes 1, 2, 3, 7 and 9 get a content type check; the others, such as vCard (5) or
        // generic files (100), pass with whatever type their init set.
        switch (mediaType)
        {
            case 1:
                if (!MultimediaSupportedTypes.isSupportedImageType(mContentType))
                    throw new UnsupportContentTypeException();
                break;
            case 9:
                if (!MultimediaSupportedTypes.isTextType(mContentType))
                    throw new UnsupportContentTypeException();
                break;
            case 3:
                if (!MultimediaSupportedTypes.isSupportedAudioType(mContentType))
                    throw new UnsupportContentTypeException();
                break;
            case 7:
                if (!MultimediaSupportedTypes.isApplicationType(mContentType))
                    throw new UnsupportContentTypeException();
                break;
            case 2:
                if (!MultimediaSupportedTypes.isSupportedVideoType(mContentType))
                    throw new UnsupportContentTypeException();
                break;
        }

        // videos are exempt from the size limit
        if (mSize > MAX_MESSAGE_SIZE && mediaType != 2)
            throw new ExceedMessageSizeException();
    }

    /**
     * Returns the uri last passed to loadFromMedia, or null before any load.
     */
    public Uri getAttachmentPart()
    {
        return mAttachmentPart;
    }
}
