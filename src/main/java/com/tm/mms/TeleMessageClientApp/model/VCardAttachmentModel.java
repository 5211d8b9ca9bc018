/*
 * Builds a model of a vCard attachment from a content Uri. The constructor first copies the Uri's
 * stream into a file in the app's files directory, then reads the Uri again, parses it with
 * VCardParser and VDataBuilder, and turns recognised properties into a list of VCardContact
 * entries labelled with localized strings for the UI. Both steps pass the opened stream through
 * UriChooser.getDecipheredInStream and decode the bytes as UTF-8. mContext and mUri must be set
 * before either step runs. Failures inside both steps are logged rather than thrown, so
 * construction can complete while the contact list is still null.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcard.PropertyNode;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardException;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardParser;
import com.tm.mms.TeleMessageClientApp.data.vcard.VDataBuilder;
import com.tm.mms.TeleMessageClientApp.data.vcard.VNode;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the Attachment model for vCard Attachment.
 * 
 */
public class VCardAttachmentModel {
    /**
     * Supplies the content resolver, the files directory and the localized label strings.
     */
    private Context             mContext;
    /**
     * Null until setContactInfo allocates it; it stays null if reading or parsing fails first, and
     * a failure partway through the loop leaves only the entries added so far.
     */
    private List<VCardContact>  _contactInfo;
    /**
     * Set by initModelFromUri from the written file's extension, falling back to "text/x-vcard"
     * when no MIME type is found.
     */
    private String              mContentType;
    /**
     * Opened once by each step, so the Uri's stream must be readable twice.
     */
    private Uri                 mUri;
    
    
    /**
     * Constructor
     * 
     * @throws MmsException
     */
    public VCardAttachmentModel(Context context, Uri uri) throws MmsException {
        // Both fields are assigned before the helper calls because both helpers read mUri and
        // mContext.
        mContext = context;
        mUri = uri;
    
        // Initialize the vCard model via a file created from the entire incoming filestream of the Uri's InputStream
       initModelFromUri(uri); 
        
        // Set information about a Contact/vCard which will be used in the UI.
        setContactInfo();
    }

    
    /**
     * Returns the list built at construction, or null when parsing failed, so callers should check
     * before iterating.
     */
    public List<VCardContact> getContactInfo(){
        return _contactInfo;
    }

    /**
     * Parse and represent the info about the contact that is present in the vCard file.  This info will be presented in the UI.
     */
    private void setContactInfo(){      
        if(_contactInfo==null){
            InputStream is=null;
            try {
                is=mContext.getContentResolver().openInputStream(mUri);
                // All of the wrapped stream's bytes are buffered before decoding, so a multi-byte
                // UTF-8 character split across two 1024-byte reads is not broken.
                InputStream deciphInpStream = UriChooser.getDecipheredInStream(is,mUri);
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                byte buff[]= new byte[1024];
                int rd;
                while((rd = deciphInpStream.read(buff))>=0)
                    bos.write(buff,0,rd);
                String vCardStr=new String(bos.toByteArray(), "UTF-8");
                System.out.println(vCardStr);
                VCardParser vCardParser=new VCardParser();
                VDataBuilder vDataBuilder=new VDataBuilder();
                // A false result becomes a VCardException, which the catch below only logs,
                // leaving _contactInfo null.
                if(!vCardParser.parse(vCardStr, "UTF-8", vDataBuilder)){
                    throw new VCardException("Could not parse vCard file: ");
                }
                    // Entries from all nodes go into one flat list, in node order and then
                    // property order.
                    List<VNode> vNodeList=vDataBuilder.vNodeList;   
                     _contactInfo = new ArrayList<VCardContact>();
                    for(VNode vNode:vNodeList){             
                        for(PropertyNode pNode: vNode.propList){
                            String fieldValue = "";
                            String fieldType = "";                      
                            // A fresh entry is built for each property; names not matched below
                            // reach continue and are dropped without being added.
                            VCardContact vcard = new VCardContact();    
                            // FN is the only property flagged as the full name.
                            if("FN".equals(pNode.propName)) {
                                vcard.setKey(mContext.getString(R.string.vcard_name));
                                vcard.setFullName(true);
                            }
                            else if ("TEL".equals(pNode.propName))
                                vcard.setKey(mContext.getString(R.string.vcard_phone));
                            else if ("EMAIL".equals(pNode.propName)) 
                                vcard.setKey(mContext.getString(R.string.vcard_email));
                            else if("URL".equals(pNode.propName)) 
                                vcard.setKey(mContext.getString(R.string.vcard_url));
                            else if ("ADR".equals(pNode.propName)) {      
                                // ADR's propValue is rewritten in place: empty segments between
                                // semicolons are skipped and the rest are joined with spaces, e.g.
                                // ";;1 Main St;Springfield;;12345" becomes "1 Main St Springfield
                                // 12345".
                                String   adr  = pNode.propValue;
                                int      index = adr.indexOf(';', 0);
                                int      start = 0;
                                StringBuffer sb2 = new StringBuffer();
                                                        
                                while (index != -1) {
                                    String adrSubStr = adr.substring(start, index);
                                    if (!TextUtils.isEmpty(adrSubStr)){
                                        sb2.append(adrSubStr);
                                        sb2.append(" ");
                                    }
                                        start = index+1;
                                        // A trailing semicolon ends the loop here because no text
                                        // follows it, and the result then ends with a space.
                                        if (start >= adr.length()) break;
                                        index = adr.indexOf(';', start);
                                        // The last segment has no closing semicolon, so it is
                                        // appended here, just before the loop ends.
                                        if (index == -1)sb2.append(adr.substring(start, adr.length()));                     
                                }
                                pNode.propValue = sb2.toString();               
                                vcard.setKey(
                                                mContext.getString(R.string.vcard_address));
                            }                                                       
                            else if ("ORG".equals(pNode.propName))
                                vcard.setKey(mContext.getString(R.string.vcard_organization));
                            else if ("X-NICKNAME".equals(pNode.propName))
                                vcard.setKey(mContext.getString(R.string.vcard_nickname));
                            else if ("TITLE".equals(pNode.propName))
                                vcard.setKey(mContext.getString(R.string.vcard_organization_location));
                            else if ("PHOTO".equals(pNode.propName)) { 
                                // PHOTO is flagged as an image, but its propValue is still stored
                                // as the value, like every other property.
                                vcard.setImage(true);
                                vcard.setKey(mContext.getString(R.string.vcard_image));
                            }
                            else if ("NOTE".equals(pNode.propName)) 
                                vcard.setKey(mContext.getString(R.string.vcard_notes));
                            else {
                                continue;
                            }
                            
                            // For ADR this reads the value rewritten above.
                            fieldValue = pNode.propValue;
                            vcard.setValue(fieldValue);
                            
                            // Only the first TYPE parameter in the collection's iteration order is
                            // used, except that a leading "voice" (in any case) is replaced by the
                            // next one, or by "OTHER" when it stands alone; e.g. voice then cell
                            // gives "cell".
                            if (pNode.paramMap_TYPE != null) 
                            {   
                                Iterator<String > it = pNode.paramMap_TYPE.iterator(); 
                                if ( it.hasNext()) {
                                            
                                    String type = it.next(); 
                                    if (type.toLowerCase().equals("voice")) 
                                    {
                                        if (it.hasNext()) 
                                            type = it.next();
                                        else
                                            type = "OTHER";
                                    }
                                    
                                    fieldType = type;
                                    vcard.setType(fieldType);
                                }else{
                                    vcard.setType(null);    
                                }
                            }else{
                                // A property without any TYPE parameters also gets a null type.
                                vcard.setType(null);
                            }
                        _contactInfo.add(vcard);
                        }   
                    }
            }catch(Exception e){
                // Any exception, including the parse failure above, is only logged.
                e.printStackTrace();
            }finally{
                // closeQuietly accepts null, which covers the case where the stream was never
                // opened.
                closeQuietly(is);
            }           
        }
    }
    
    /**
     * Create a file from the entireData received on the inputStream.
     * 
     * @param uri
     */
    private void initModelFromUri(Uri uri){
        
        Cursor res = null;
        InputStream is=null;
        FileOutputStream fos = null;
     
        OutputStreamWriter out =null;

        try{
            // The cursor is used only for the display name; a null cursor or an empty result keeps
            // the default "contact.vcard".
            res = SqliteWrapper.query(mContext, mContext
                .getContentResolver(), uri, null,
                null, null, null);

            is=mContext.getContentResolver().openInputStream(uri);
            
            // Passes mUri rather than the uri parameter; the constructor gives both the same
            // value.
            InputStream deciphInpStream = UriChooser.getDecipheredInStream(is,mUri);
            byte buff[]=new byte[1000];
            StringBuilder sb=new StringBuilder();
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            int rd=0;
            while((rd = deciphInpStream.read(buff))>=0)
                bos.write(buff,0,rd);
            // Decoding only after every byte has been read keeps multi-byte characters intact; the
            // text is encoded as UTF-8 again when it is written.
            sb.append(new String(bos.toByteArray(), "UTF-8"));
    
            //Create file
            String filesDir = mContext.getFilesDir().getAbsolutePath();
            // The separator makes the plain concatenation below form a path inside the files
            // directory.
            if (!filesDir.endsWith("/")) {
                filesDir = filesDir + "/";
            }
            
            String contactName = "contact.vcard"; 
                
            if(res!=null)
                if(res.moveToNext()){
                    try {
                            // Any failure reading the name, for example a cursor without a
                            // DISPLAY_NAME column, is swallowed so the default name stays.
                            String contactSensitiveName = res.getString(
                                            res.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            if (!TextUtils.isEmpty(contactSensitiveName)) {                 
                                // Keep only the last path segment so the file stays in the files dir
                                String safeName = new File(contactSensitiveName).getName();
                                if (!TextUtils.isEmpty(safeName)) {
                                    contactName = safeName;
                                }
                            }
                    }
                    catch (Exception e) {}              
                }           
                
            String path = filesDir + contactName;
            File toSend = new File(path);
            // An existing file of the same name is replaced, so each new model overwrites the
            // previous copy.
            if(toSend.exists()){
                toSend.delete();
            }
            toSend.createNewFile();
            
            fos = new FileOutputStream(path);
            out =new OutputStreamWriter(fos, "UTF-8");

            out.write(sb.toString());
            out.flush();
            
            //Find & set content type for this attachment.
            try {
                // The extension comes from the final file name, e.g. "card.vcf" gives "vcf"; a
                // name without an extension yields no type.
                String ext = MimeTypeMap.getFileExtensionFromUrl(path);
                mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            catch (Exception e) {
            }
            
            // This also covers an extension that has no registered MIME type.
            if (TextUtils.isEmpty(mContentType)) {
                mContentType = "text/x-vcard";
            }
            
           
        }catch(IOException e){
            // Only IOExceptions are caught here; the file may then be missing or partial, and
            // mContentType may be left null.
            e.printStackTrace();
        }finally{
            if (res != null) {
                res.close();
            }
            closeQuietly(is);
            // The text was flushed right after it was written, so closing fos before its wrapper
            // out loses nothing that was written above.
            closeQuietly(fos);
       
            if(out!=null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } 
        }
    }
    
    /**
     * Closes a possibly null stream and logs an IOException instead of throwing it, so cleanup in
     * the finally blocks never replaces the outcome of the try block.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
