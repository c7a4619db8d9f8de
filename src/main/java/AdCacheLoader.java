/*
 * Caches downloaded ads in RMS record stores and serves them one at a time. The AdCacheTOC store
 * holds start and end lists of ad store ids, a log of served trans_id values, the last download
 * time and the refresh interval in hours, while each AdCache store keeps one ad's URL, HTML and
 * images. loadAd pops the last id from a list, loads and deletes that store, logs the view and may
 * start a single download thread running this class. That thread sends the log with its query,
 * purges the old cache, then rebuilds stores and lists from the parse callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class AdCacheLoader implements Runnable, PageListener {
    
    /**
     * The one download thread that may be running. loadAd creates a new one only when this is null
     * or dead, and run clears it under the class lock that loadAd also holds.
     */
    public static Thread downloadThread = null;
    
    private BrowserCanvas host;
    private String gameId;
    private String deviceInfo;
    
    /**
     * The last trans_id seen on an Ad element. An Ad without one keeps the previous value, which
     * is then written into each following html tag.
     */
    private String transId = null;
    /**
     * Maps an image source to {store name, record id} of the record already holding its bytes, so
     * later ads in the same download copy it instead of keeping new data.
     */
    private Hashtable recordIndex = null;
    /**
     * Refresh interval in hours, as text from the Ads element. endDocument stores 0 if it is
     * absent or not a number.
     */
    private String interval = null;
    /**
     * Placement of the current Ad. Only "en" sends its store id to the end list; anything else,
     * null included, goes to the start list.
     */
    private String placement;
    /**
     * Non-null only while inside an html element. startElement, characters and endElement
     * serialize markup into it.
     */
    private StringBuffer htmlBuffer;
    /**
     * Store ids for start and end placement ads, in the order they are written to TOC records 1
     * and 2.
     */
    private Vector startAdStores;
    private Vector endAdStores;
    /**
     * Image bytes for the current html block, one entry per img tag in document order.
     * storeAdRecords pairs entry i with the i-th image item.
     */
    private Vector images = null;
    
    
    /**
     * Maps a standard Base64 character to its 6-bit value. Padding '=' counts as 0 so a padded
     * group still combines, and any other character throws RuntimeException.
     */
    private static int base64Value(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return 26 + (c - 'a');
        } else if (c >= '0' && c <= '9') {
            return 26 + 26 + (c - '0');
        } else {
            switch (c) {
            case '+': return 62;
            case '/': return 63;
            case '=': return 0;
            default:
                throw new RuntimeException("unexpected code: " + c);
            }
        }
    }
    
    public static byte[] decodeBase64ToBytes(String str) {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeBase64ToStream(str, bos);
        } catch (IOException e) {
            // we never get that, beacause we write memory then
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }
    
    private final static boolean isWhitespace(final char c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
    }
    
    /**
     * Decodes into out and stops at the first padded group, so anything after it is ignored.
     */
    public static void decodeBase64ToStream(final String str, 
            final OutputStream out) throws IOException {
        int i;
        int len = str.length();
        // Skips leading whitespace. After that, only whitespace between 4-character groups is
        // skipped, so a trailing partial group throws StringIndexOutOfBoundsException.
        for (i = 0; i < len; i++) {
            if (!isWhitespace(str.charAt(i)))
                break;
        }
        while (i < len) {
            // Packs four 6-bit values into 24 bits. For "TWFu", 19<<18 + 22<<12 + 5<<6 + 46 =
            // 5071214, whose three bytes are 77, 97, 110 ("Man").
            int tri = (base64Value(str.charAt(i)) << 18) +
                (base64Value(str.charAt(i + 1)) << 12) +
                (base64Value(str.charAt(i + 2)) << 6) +
                (base64Value(str.charAt(i + 3)));
            out.write((tri >> 16) & 255);
            // A '=' in the third position means only one byte was encoded, and in the fourth
            // position two; for example "TQ==" writes just 77.
            if (str.charAt(i + 2) == '=')
                break;
            out.write((tri >> 8) & 255);
            if (str.charAt(i + 3) == '=')
                break;
            out.write(tri & 255);
            
            i += 4;
            while (i < len && isWhitespace(str.charAt(i)))
                i++;
        }
    }
    
    /**
     * Writes an opening tag with each attribute as key="value", in Hashtable enumeration order and
     * without escaping quotes in values.
     */
    private final static void appendTag(
            StringBuffer strBuf, String tag, Hashtable attrs) {
        strBuf.append('<');
        strBuf.append(tag);
        
        for (Enumeration en = attrs.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            Object value = attrs.get(key);
            strBuf.append(' ');
            strBuf.append(key);
            strBuf.append("=\"");
            strBuf.append(value);
            strBuf.append('"');
        }
        
        strBuf.append('>');
    }
    
    /**
     * Deletes the stores listed in TOC records 1 and 2, reads the log text in record 3, deletes
     * the TOC itself, then deletes AdCache stores from index -128 upward, stopping at the first
     * name that does not exist. That stop matches findFreeStoreIndex, which hands out the lowest
     * missing index. Errors are printed or ignored, and the log text, or null, is returned.
     */
    private final static String loadAndPurgeCache() {
        String transId = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            try {
                // Each list is read in its own try, so a missing record 1 does not skip record 2.
                deleteStores(store.getRecord(1));
            } catch (RecordStoreException ex) {
            }
            try {
                deleteStores(store.getRecord(2));
            } catch (RecordStoreException ex) {
            }
            try {
                byte[] bytes = store.getRecord(3);
                transId = new String(bytes);
            } catch (Exception e) {
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
        
        // clear recordstores that are left in use
        try {
            RecordStore.deleteRecordStore("AdCacheTOC");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
        // Store names are "AdCache" plus the signed byte, for example "AdCache-128".
        for (byte i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            try {
                RecordStore.deleteRecordStore("AdCache" + i);
            } catch (RecordStoreNotFoundException e) {
                break;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return transId;
    }
    
    /**
     * Returns the lowest index, from -128 up to 126, whose AdCache store cannot be opened, closing
     * any store it did open. It throws an Error when every one of those 255 names exists.
     */
    private final static byte findFreeStoreIndex() throws Exception {
        for (byte i = Byte.MIN_VALUE; i < Byte.MAX_VALUE; i++) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("AdCache" + i, false);
            } catch (RecordStoreNotFoundException e) {
                return i;
            } finally {
                closeStore(store);
            }
        }
        throw new Error("OMG!!!");
    }
    
    /**
     * Returns the next cached ad for the start list (firstTime) or the end list, or null. It logs
     * the served trans_id, or "0" for an empty start list and "-1" for an empty end list. It is
     * synchronized on the class, so popping a list and checking downloadThread cannot interleave
     * with another caller or with run clearing the thread.
     */
    public final static synchronized AdDocument loadAd(BrowserCanvas host, boolean firstTime) {
        AdDocument doc = null;
        RecordStore store = null;
        Thread newThread = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            byte storeIndex = 0;
            int index = 2;
            // Record 1 holds start-placement ad ids and record 2 end-placement ids. The list is
            // used as a stack, so the last id is served first.
            if(firstTime) index = 1;
            byte[] storeIds = store.getRecord(index);
            // A download is considered once the list is down to one id or none. With one id, that
            // ad is still served below.
            if (storeIds == null || storeIds.length <= 1) {
                long lastModified =  readLongRecord(store,4,0);
                long hours = readLongRecord(store, 5, 0);
                // Records 4 and 5 hold the last download time in milliseconds and the interval in
                // hours, both defaulting to 0. For example, 1000 ms and 2 hours make a download
                // due once the clock passes 7201000. Only a first-time call triggers it.
                if (lastModified + (hours * 60 * 60 * 1000)  < 
                        System.currentTimeMillis() && firstTime){
                    if(downloadThread == null || !downloadThread.isAlive()) {
                        String gameId = host.getGameId();
                        String deviceId = host.getDeviceInfo();
                        AdCacheLoader loader = new AdCacheLoader(
                                host, gameId, deviceId);
                        // The thread is only created here; finally starts it after the TOC has
                        // been closed.
                        downloadThread = newThread = new Thread(loader);
                    }
                }
                if (storeIds == null || storeIds.length == 0) {
                    if(firstTime)
                        logAdView("trans_id", "0");
                    else
                        logAdView("trans_id","-1");
                    return null;
                }
            }
            
            // storeIds has at least one element here.
            storeIndex = storeIds[storeIds.length - 1];
            String storeName = "AdCache" + storeIndex;
            doc = loadAdRecords(storeName);
            
            try {
                RecordStore.deleteRecordStore(storeName);
                
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Rewrites the list without its last element, whether or not loading succeeded, so
            // that store id is not handed out again.
            store.setRecord(index, storeIds, 0, storeIds.length - 1);
            // logged after the list is written: logAdView opens and closes this same store
            if(doc != null) logAdView("trans_id", doc.transId);
            return doc;
        } catch (RecordStoreNotFoundException e) {
            // no data has been stored
            // Start new download thread!
            if(firstTime){
                if(downloadThread == null || !downloadThread.isAlive()) {
                    String gameId = host.getGameId();
                    String deviceId = host.getDeviceInfo();
                    AdCacheLoader loader = new AdCacheLoader(host, gameId, deviceId);
                    downloadThread = newThread = new Thread(loader);
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
            if (newThread != null) {
                newThread.start();
            }
        }
        // Reached when the TOC is missing or an error occurred. The logged value is the same as
        // for an empty list.
        if(firstTime)
            logAdView("trans_id", "0");
        else
            logAdView("trans_id","-1");
        
        return null;
    }
    
    /**
     * Rebuilds an ad from its store. Record 1 is passed to AdDocument.parse as the URL, record 2
     * supplies the HTML, and records 3 onward are decoded as images for the image items in
     * document order, the same order storeAdRecords wrote them. A bad image only leaves that item
     * without an image; any other failure prints and returns null.
     */
    private final static AdDocument loadAdRecords(String name) {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(name, false);
                
                byte[] documentBytes = store.getRecord(1);
                byte[] adBytes = store.getRecord(2);
                AdDocument doc = AdDocument.parse(new String(documentBytes),
                        new ByteArrayInputStream(adBytes));
                
                Vector imgTags = doc.findAllByType(46);
                for (int i = 0; i < imgTags.size(); i++) {
                    ImageItem item = (ImageItem) imgTags.elementAt(i);
                    try {
                        byte[] data = store.getRecord(i + 3);
                        item.setImage(
                                Image.createImage(data, 0, data.length));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return doc;
            } catch (RecordStoreException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            closeStore(store);
        }
    }
    
    // a new table of contents gets its five records, empty
    private final static void addEmptyRecords(RecordStore store) throws RecordStoreException {
        // getNextRecordID is 1 only for a store that has never held a record, so an existing TOC
        // is not overwritten and setRecord always finds ids 1 to 5.
        if (store.getNextRecordID() == 1) {
            byte[] emptyArray = new byte[0];
            for (int i = 0; i < 5; i++) {
                store.addRecord(emptyArray, 0, 0);
            }
        }
    }
    
    /**
     * Appends key=value@millis to TOC record 3, joining entries with '&', for example
     * trans_id=0@1000&trans_id=7@2000. run sends this text with its ad query. The TOC is created
     * if needed.
     */
    public final static void logAdView(String key, String value) {
        System.out.println("logAdView " + key + "=" + value);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            addEmptyRecords(store);
            byte[] logData = store.getRecord(3);
            byte[] bytes = null;
            if (logData == null || logData.length == 0) {
                bytes =  (key + "=" + value + "@" +
                        System.currentTimeMillis()).getBytes();
            } else {
                String logString = new String(logData);
                logString += "&" + key + "=" + value + "@" +
                        System.currentTimeMillis();
                bytes = logString.getBytes();
            }
            store.setRecord(3,bytes,0,bytes.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }
    
    /**
     * Returns a record's bytes, or null if the store or record cannot be read.
     */
    private final static byte[] readRecord(String name, int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(recordId);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            closeStore(store);
        }
    }
    
    /**
     * Reads a value stored as decimal text by writeLongRecord. A missing record, empty data or
     * non-numeric text yields defaultValue.
     */
    public final static long readLongRecord(
            RecordStore store, int recordId, long defaultValue) {
        try {
            byte[] data = store.getRecord(recordId);
            return Long.parseLong(new String(data));
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Accepts null and prints rather than throws, so it can sit in finally blocks.
     */
    private final static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the AdCache store for each id, printing failures and going on with the rest. Null
     * deletes nothing.
     */
    private final static void deleteStores(byte[] ids) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                String name = "AdCache" + ids[i];
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Stores the value as decimal text so readLongRecord can parse it back. Failures are printed,
     * not thrown.
     */
    public final static void writeLongRecord(RecordStore store, int 
            recordId, long value) {
        byte[] data = Long.toString(value).getBytes();
        try {
            store.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    public AdCacheLoader(BrowserCanvas host, String gameId, String deviceInfo) {
        this.host = host;
        this.gameId = gameId;
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * Boxes each byte into the vector. A null array throws, which the catch in startDocument
     * swallows.
     */
    private final void appendBytes(Vector v, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            v.addElement(new Byte(bytes[i]));
        }
    }
    
    
    /**
     * Called after the parse. It writes the collected start and end id lists to TOC records 1 and
     * 2, the current time to record 4 and the interval hours to record 5, which loadAd uses to
     * decide the next download.
     */
    public void endDocument() throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            addEmptyRecords(store);
            
            byte[] startIds = toByteArray(startAdStores, 10);
            byte[] endIds = toByteArray(endAdStores, 10);
            store.setRecord(1, startIds, 0, startIds.length);
            store.setRecord(2, endIds, 0, endIds.length);
            
            writeLongRecord(store, 4, System.currentTimeMillis());
            long hours = 0;
            if (interval != null) {
                try {
                    hours = Long.parseLong(interval);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            writeLongRecord(store, 5, hours);
            
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }
    
    /**
     * Closes captured markup. The end of an html element writes the buffered HTML and its images
     * to a new store and adds that store's id to the placement's list. If storing fails, the ad is
     * dropped but parsing continues.
     */
    public void endElement(String tag) throws Exception {
        if (tag.equals("Ad")) {
            // ignore
        } else if (AdDocument.sameText(tag, "Ads")) {
            // ignore
        } else if (AdDocument.sameText(tag, "html")) {
            htmlBuffer.append('<');
            htmlBuffer.append('/');
            htmlBuffer.append(tag);
            htmlBuffer.append('>');
            
            
            Vector stores = startAdStores;
            if (placement != null && placement.equals("en"))
                stores = endAdStores;
            try {
                byte storeId = storeAdRecords(host.adUrl, htmlBuffer.toString(), images);
                stores.addElement(new Byte(storeId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ends capture, so markup outside html elements is not buffered.
            htmlBuffer = null;
            
        } else {
            if (htmlBuffer != null) {
                htmlBuffer.append('<');
                htmlBuffer.append('/');
                htmlBuffer.append(tag);
                htmlBuffer.append('>');
            }
        }
    }
    
    // waits for loadAd, which writes the log into the same store
    private static synchronized final String readTransIdRecord() {
        // Returns the log text from record 3, or null when the TOC or the record cannot be read.
        String transId = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            try {
                byte[] bytes = store.getRecord(3);
                transId = new String(bytes);
            } catch (Exception ex) {
            }
        } catch (RecordStoreException e) {
            // do nothing
        } finally {
            closeStore(store);
        }
        return transId;
    }
    
    /**
     * Downloads a fresh ad set. The log is read and added to the query before fetching, and the
     * old cache is purged only after the fetch returns, so a failed fetch leaves cached ads in
     * place. Parsing then drives the callbacks of this object, and downloadThread is cleared under
     * the class lock so loadAd can start another.
     */
    public void run() {
        System.out.println("Downloading thread starting");
        String baseUrl = this.host.adUrl;
        String transId  = readTransIdRecord();
        String q = host.buildAdQuery("1.8", "mx");
        if (transId != null) q += "&" + transId;
        InputStream in = null;
        
        try {
            byte[] bytes = AdDocument.fetch(null,baseUrl,q);
            // Deleting the TOC here also clears the log that was just sent and the old lists that
            // startDocument would otherwise carry over.
            loadAndPurgeCache();
            
            in = new ByteArrayInputStream(bytes);
            AdDocument.parseEvents(this, new InputStreamReader(in));
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // A SecurityException ends the application: the browser app is destroyed first, then
            // the MIDlet reports itself destroyed.
            BrowserAppLifecycle browser = host.getBrowser();
            if (browser != null) {
                try {
                    browser.destroyBrowserApp();
                } catch (Exception e2) {
                    // ignore
                }
            }
            MIDlet m = host.getMidlet();
            
            if(m != null){
                m.notifyDestroyed();
                
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (AdCacheLoader.class) {
            downloadThread = null;
        }
        System.out.println("End of download thread!!");
    }
    
    /**
     * Writes one ad to the lowest free AdCache store: record 1 holds the URL, record 2 the HTML,
     * then one record per image item of the parsed HTML. Images already held by an earlier store
     * are copied from there, and new ones come from the images vector by position. On any failure
     * the partial store is deleted and the exception rethrown, so no id is returned for it.
     */
    private final byte storeAdRecords(String url, String adHTML, Vector images)
    throws Exception {
        byte storeIndex = findFreeStoreIndex();
        String storeName = "AdCache" + storeIndex;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                byte[] urlBytes = url.getBytes();
                store.addRecord(urlBytes, 0, urlBytes.length);
                
                byte[] adHTMLBytes = adHTML.getBytes();
                store.addRecord(adHTMLBytes, 0, adHTMLBytes.length);
                
                AdDocument doc = AdDocument.parse(
                        url, new ByteArrayInputStream(adHTML.getBytes()));
                Vector imgTags = doc.findAllByType(46);
                for (int i = 0; i < imgTags.size(); i++) {
                    ImageItem item = (ImageItem) imgTags.elementAt(i);
                    String imgSrc = item.getSource();
                    byte[] imgBytes = null;
                    Object previousRecord = recordIndex.get(imgSrc);
                    if (previousRecord == null) {
                        imgBytes = new byte[0];
                        if (images != null && i < images.size()) {
                            imgBytes = (byte[]) images.elementAt(i);
                        }
                        // Store the image to the recordIndex in case the next ad uses the same image!
                        Object[] objects = {storeName, new Integer(store.getNextRecordID())};
                        // The id from getNextRecordID is the one the addRecord below will receive.
                        recordIndex.put(imgSrc, objects);
                    } else {
                        Object[] objects = (Object[]) previousRecord;
                        // An unreadable earlier record becomes an empty image record, so record
                        // ids stay aligned with image items.
                        imgBytes = readRecord(objects[0].toString(), ((Integer) objects[1]).intValue());
                        if (imgBytes == null) {
                            imgBytes = new byte[0];
                        }
                    }
                    store.addRecord(imgBytes, 0, imgBytes.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Closed before deleting, since an open record store cannot be deleted.
                closeStore(store);
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                throw e;
            }
        } finally {
            closeStore(store);
        }
        return storeIndex;
    }
    
    /**
     * Starts a parse with the id lists already in the TOC, so new ads are added after any still
     * listed; a missing store or records leave the lists empty. recordIndex is reset, so image
     * reuse only spans this download.
     */
    public void startDocument() throws Exception {
        startAdStores = new Vector();
        endAdStores = new Vector();
        recordIndex = new Hashtable();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            try {
                appendBytes(startAdStores, store.getRecord(1));
            } catch (Exception e) {
            }
            
            try {
                appendBytes(endAdStores, store.getRecord(2));
            } catch (Exception e) {
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }
    
    /**
     * Ads sets the interval, Ad sets trans_id and placement, html starts capture, img collects
     * image bytes, and other tags are copied only while capturing. Ad is matched with equals, the
     * others with AdDocument.sameText.
     */
    public void startElement(String tag, Hashtable attrs) throws Exception {
        if (AdDocument.sameText(tag, "Ads")) {
            interval = (String) attrs.get("interval");
        } else if (tag.equals("Ad")) {
            String tmpId = (String) attrs.get("trans_id");
            if (tmpId != null) this.transId = tmpId;
            this.placement = (String) attrs.get("placement");
        } else if (AdDocument.sameText(tag, "html")) {
            htmlBuffer = new StringBuffer(3000);
            if (transId != null) {
                // The current trans_id is written into the stored html tag's attributes.
                attrs.put("trans_id", transId);
            }
            images = new Vector();
            appendTag(htmlBuffer, tag, attrs);
        } else if (AdDocument.sameText(tag, "img")) {
            String src = (String) attrs.get("src");
            String data = (String) attrs.get("data");
            // The data attribute is removed before serializing, so the stored HTML keeps the
            // source while the decoded bytes go to images.
            attrs.remove("data");
            appendTag(htmlBuffer, tag, attrs);
            if (images != null) {
                // Each img adds exactly one entry, so positions match the image items. An empty
                // array is used when there is no source or when an earlier stored ad already holds
                // that source.
                if (src == null) {
                    images.addElement(new byte[0]);
                } else if (recordIndex.containsKey(src)) {
                    images.addElement(new byte[0]);
                } else {
                    byte[] imageData = null;
                    // Inline Base64 data is tried first, then a download. If both fail, the image
                    // is stored empty.
                    if (data != null) {
                        try {
                            imageData = decodeBase64ToBytes(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (imageData == null) {
                        try {
                            imageData = AdDocument.downloadImage(src);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                    if (imageData == null) {
                        imageData = new byte[0];
                    }
                    images.addElement(imageData);
                }
            }
        } else if (htmlBuffer != null) {
            appendTag(htmlBuffer, tag, attrs);
        }
    }
    
    /**
     * Text is kept only inside an html element.
     */
    public void characters(String text) throws Exception {
        if (htmlBuffer != null) {
            htmlBuffer.append(text);
        }
    }
    
    /**
     * Unboxes the Byte ids for writing to a record. The vector holds only Byte elements, added by
     * appendBytes and endElement.
     */
    private byte[] toByteArray(Vector v, int elementCount) {
        byte[] array = new byte[v.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Byte) v.elementAt(i)).byteValue();
        }
        return array;
    }
}
