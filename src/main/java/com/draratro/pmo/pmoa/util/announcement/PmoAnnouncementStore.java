/*
 * Downloads an RSS announcement feed over HTTP, turns its item entries into a PmoAnnouncementDto
 * and keeps that DTO in a disk cache. updateAnnounceInfoCache checks its arguments and then
 * restores the cached DTO. It refetches only when isNeedUpdateAnnounceInfoFromServer finds the
 * language changed, the check date missing or backwards, or six hours passed; otherwise it returns
 * the cached copy. A fetch runs getAnnounceInfoFromServer, then getResponseString, then
 * parseFeedResponseXml, which uses getXmlDoc, getChannelNodeFromRoot and parseItemNode, and the
 * result is saved to the cache. If anything fails during an update, the whole announcement cache
 * directory is cleared before the exception is rethrown, so the next call starts from an empty
 * cache.
 */
package com.draratro.pmo.pmoa.util.announcement;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PmoAnnouncementStore {

    private static final String TAG = "PmoAnnouncementStore";

    private static final String BINARY_TO_STRING_ENCODE = "UTF-8";
    private static final int READ_TIME_OUT = 30 * 1000;         // 30s
    private static final int CONNECTION_TIME_OUT = 30 * 1000;   // 30s

    private static final String FILE_NAME_ANNOUNCEMENT = "pmo_service_announcement.ser";
    
    private static final int RETRY_COUNT_CONNECT_FEED_URL = 3;

    /**
     * Compared with the milliseconds elapsed since the cached DTO's check date: 6 * 60 * 60 * 1000
     * = 21,600,000 ms.
     */
    private static final long IGNORE_SPENT_TIME_UPDATE_ANNOUNCE_INFO = 6 * 60 * 60 * 1000;  // 6h interval

    private static final String FEED_REQUEST_HTTP_METHOD = "GET";

    private static final String FEED_XML_TREE_NODE_NAME_ROOT_NODE = "rss";
    private static final String FEED_XML_TREE_NODE_NAME_SECOND_NODE = "channel";
    private static final String FEED_XML_TREE_NODE_NAME_ENTRY_NODE = "item";
    private static final String FEED_XML_TREE_NODE_NAME_ENTRY_CATEGORY_NODE = "category";
    private static final String FEED_XML_TREE_NODE_NAME_ENTRY_LINK_NODE = "link";
    /**
     * Caps how many child nodes are visited, both under channel and under each item. Text and
     * whitespace nodes count toward the cap too, so fewer than 50 items or fields may be read.
     */
    private static final int PARSE_ITEM_MAX_COUNT = 50;
    
    /**
     * Clears the whole ANNOUNCEMENT cache directory, not just FILE_NAME_ANNOUNCEMENT.
     */
    public static void removeAllCache() throws IOException {
        PmoLog.v(TAG);
        DiskCacheController.clearCacheDir(DiskCacheController.DirId.ANNOUNCEMENT);
    }

    /**
     * Null arguments are rejected here, before the cache is read or cleared, so they never trigger
     * the cache-clearing failure path.
     */
    public static PmoAnnouncementDto updateAnnounceInfoCache(URL feedUrl, Locale nowLocale) 
    		throws IllegalArgumentException, Exception {
    	
    	if (feedUrl == null) {
    		PmoLog.e(TAG, "feedUrl is invalid.");
    		throw new IllegalArgumentException();
    	}
    	if (nowLocale == null) {
    		PmoLog.e(TAG, "nowLocale is null.");
    		throw new IllegalArgumentException();
    	}

		PmoAnnouncementDto dto = updateAnnounceInfoCacheInternal(feedUrl, nowLocale);
		
		return dto;
    }
    
    /**
     * Reads the disk cache only. There is no network access and no freshness or locale check, and
     * it returns null if nothing usable is cached.
     */
    public static PmoAnnouncementDto restreAnnounceInfoCache() {

    	PmoAnnouncementDto dto = restoreAnnounceInfoCache();
    	
    	return dto;
    }

    /*-------------------------------------------------------------------------------------------
     Service_Informationのキャッシュを更新します。
    -------------------------------------------------------------------------------------------*/
    private static PmoAnnouncementDto updateAnnounceInfoCacheInternal(URL feedUrl, Locale nowLocale) 
    		throws Exception {

    	try {
    		
    		PmoAnnouncementDto restoreDto = null;
    		PmoAnnouncementDto dto = null;
    		
	        restoreDto = restoreAnnounceInfoCache();
	
			// A null cache always counts as needing an update, so a first run always goes to the
			// server.
			if (isNeedUpdateAnnounceInfoFromServer(restoreDto, nowLocale)) {// 更新する

				// サービス情報のアナウンスデータ取得(最大3回)
				for (int retry = RETRY_COUNT_CONNECT_FEED_URL; ; ) {

					if (0 < retry) {
						dto = getAnnounceInfoFromServer(feedUrl, nowLocale);
					}

					// Trace: retry 3 leads to a call and becomes 2; retry 2 leads to a call and
					// becomes 1; retry 1 leads to a call and becomes 0, then the loop breaks. So
					// there are at most three calls, and the loop stops early once a non-null DTO
					// arrives.
					retry--;
					if (0 == retry) {
						break;
					}

					if (dto != null) {
						break;
					}
				}
				
				// All three attempts gave null, so this is turned into an exception, which also
				// clears the cache in the catch below.
				if (dto == null) {
					PmoLog.e(TAG, "dto is null.");
		            throw new Exception();
				}
				
				// サービス情報の保存
				saveAnnounceInfoCache(dto);
				
				return dto;
			}

			// キャッシュから復元したdtoを返す
			if (restoreDto == null) {
			    // The need-update check returns true for a null cache, so reaching here with null
			    // means the two checks disagree. It is treated as a failure.
			    PmoLog.e(TAG, "dto is null. invalid sequence.");
			    throw new Exception();
			}
			dto = restoreDto;
			
	        return dto;

		} catch (Exception ex) {
		    PmoLog.e(TAG, ex);

	        // Clearing on failure means a damaged or stale cache is not served later; the next
	        // call finds no cache and fetches again.
	        try {
	            // サービス情報のキャッシュのクリア処理
	        	removeAllCache();
	        }
	        catch (Exception ex2) {
	            PmoLog.e(TAG, ex2);
	            // If clearing fails, that exception is thrown instead of the original one, which
	            // then appears only in the log.
	            throw ex2;
	        }

	        throw ex;
		}
    }
    
	/*-------------------------------------------------------------------------------------------
	 アナウンス情報更新判定
	-------------------------------------------------------------------------------------------*/
	private static boolean isNeedUpdateAnnounceInfoFromServer(PmoAnnouncementDto cachedDto, Locale nowLocale) {

		if (cachedDto == null) {
			PmoLog.d(TAG, "cachedDto is null.");
			return true;
		}
		
		Locale oldLocale = cachedDto.mLocale;
		if (nowLocale == null || oldLocale == null) {
			PmoLog.e(TAG, "currentLocale or oldLocale is null.");
			return true;
		}
		
		// Only the language part is compared (see isEqualLocales), so a change of country alone
		// does not force a refetch.
		if (!isEqualLocales(nowLocale, oldLocale)) {
			// ロケール比較(true:同じ false:違う)
			PmoLog.d(TAG, "locale change.");
			return true;
		}

		Date oldDate = cachedDto.mCheckDate;
		if (oldDate == null) {
			PmoLog.e(TAG, "oldDate is null.");
			return true;
		}

		// 取得日の6時間以内は通信しない。
		Date nowDate = new Date();
		// Example: checked at 10:00 and now 15:00 gives spentTime 18,000,000, which is under
		// 21,600,000, so the cached DTO is reused. At 16:00 or later it is refetched.
		long spentTime = nowDate.getTime() - oldDate.getTime();

		// Zero or negative elapsed time means the clock went back or was not advanced, so the
		// cache is not trusted.
		if (spentTime <= 0) {
			// 時間遡りを考慮して再取得
			PmoLog.e(TAG, "spentTime is invalid.");
			return true;
		}

		if (IGNORE_SPENT_TIME_UPDATE_ANNOUNCE_INFO <= spentTime) {
			PmoLog.d(TAG, "IGNORE_SPENT_TIME_UPDATE_ANNOUNCE_INFO <= spentTime");
			return true;
		}

		return false;
	}
	
	/*-------------------------------------------------------------------------------------------
	 ローカルユーティリティ
	-------------------------------------------------------------------------------------------*/
	public static boolean isEqualLocales(Locale locale1, Locale locale2) throws IllegalArgumentException {

		if (locale1 == null || locale2 == null) {
			PmoLog.e(TAG, "arg is invalid.");
			throw new IllegalArgumentException();
		}

		boolean ret = false;
		
		// 言語のみで判定
		String lang1 = locale1.getLanguage();
		if (isEmptyString(lang1)) {
			PmoLog.e(TAG, "locale1 is invalid.");
		} else {
			String lang2 = locale2.getLanguage();
			if (isEmptyString(lang2)) {
				PmoLog.e(TAG, "locale 2 is invalid.");
			} else if (!lang1.equals(lang2)) {
				PmoLog.d(TAG, "locale change.");
			} else {
				ret = true;
			}
		}

		return ret;
	}

	private static boolean isEmptyString(String checkStr) {
		if (checkStr == null || checkStr.isEmpty()) {
			return true;
		}
		return false;
	}

	/*-------------------------------------------------------------------------------------------
	 Service_Informationを取得します
	-------------------------------------------------------------------------------------------*/
	private static PmoAnnouncementDto getAnnounceInfoFromServer(URL feedUrl, Locale nowLocale) 
			throws IllegalArgumentException, Exception {

		if (feedUrl == null) {
			PmoLog.e(TAG, "locale is null.");
			throw new IllegalArgumentException();
		}

		HttpURLConnection con = null;
		try {
			// The cast assumes feedUrl uses http or https. The openConnection IOException is
			// logged and replaced by a plain Exception.
			con = (HttpURLConnection)feedUrl.openConnection();
			con.setReadTimeout(READ_TIME_OUT);
			con.setRequestMethod(FEED_REQUEST_HTTP_METHOD);
			con.setConnectTimeout(CONNECTION_TIME_OUT);
			con.setInstanceFollowRedirects(true);
		} catch (IOException ex) {
			PmoLog.e(TAG, ex);
			throw new Exception("openConnection error.");
		}

		try {
			int responseCode = -1;

			// ページにアクセス
			try {
				// getResponseCode sends the GET request. Timeout and I/O failures are rethrown as
				// plain Exceptions that keep only a message.
				responseCode = con.getResponseCode();
			} catch (SocketTimeoutException ex) {
				throw new Exception("getResponseCode() : SocketTimeoutException");
			} catch (IOException ex) {
				throw new Exception("getResponseCode() : IOException");
			}

			// Only 200 is accepted. Redirects have already been followed by the connection, so a
			// 3xx shows up here only if it was not followed.
			if (HttpURLConnection.HTTP_OK != responseCode) {
				PmoLog.e(TAG, "responseCode = " + responseCode);
				throw new Exception("responseCode is invalid.");
			}
			
			// Called only after a 200, so getInputStream should give the body rather than an error
			// stream.
			final String responseStr = getResponseString(con);

			if (responseStr == null) { // レスポンスの取得に失敗
				throw new Exception("getBodyJson() error.");
			}

			PmoAnnouncementDto dto = null;

			dto = parseFeedResponseXml(responseStr, nowLocale);

			return dto;
		} finally {
			// Runs on success and on every exception after the connection was set up, releasing
			// the connection either way.
			con.disconnect();
		}
	}
	
	/**
	 * Reads the body fully into memory in 256-byte chunks and decodes it as UTF-8, whatever
	 * charset the response headers declare. It returns null on a null connection, a read error or
	 * a decoding failure.
	 */
	private static String getResponseString(HttpURLConnection connection) {

		if (connection == null) {
			PmoLog.e(TAG, "connection is null.");
			return null;
		}

		String responseStr;	    
		int nRead;
	    byte[] data;

	    InputStream stream = null;
	    try {
			stream = connection.getInputStream();
			if (stream == null) {
				PmoLog.e(TAG, "stream is null.");
				return null;
			}

			// Make byte array
			data = new byte[256];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			while ((nRead = stream.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			buffer.flush();
			data = buffer.toByteArray();
		} catch (IOException ex) {
			// A read error throws away any bytes already buffered, so a partial body is never
			// parsed.
			data = null;
			PmoLog.e(TAG, "IOException occurred.");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					PmoLog.e(TAG, ex);
				}
			}
		}

	    if (data == null) {
	    	responseStr = null;
			PmoLog.e(TAG, "data is null.");
	    } else {
			// byte[]->String		
			try {
				responseStr = new String(data, BINARY_TO_STRING_ENCODE);
			} catch (UnsupportedEncodingException ex) {
				responseStr = null;
				PmoLog.e(TAG, ex);
			}
	    }
		
		return responseStr;
	}
	
	/*-------------------------------------------------------------------------------------------
	 取得した情報をxmlからdtoに変換します
	-------------------------------------------------------------------------------------------*/
	private static PmoAnnouncementDto parseFeedResponseXml(String responseStr, Locale nowLocale) {

		if (nowLocale == null) {
			PmoLog.e(TAG, "currentLocale is null.");
		    return null;
		}

		if (responseStr == null) {
			PmoLog.e(TAG, "responseStr is null.");
		    return null;
		}

		// getXmlDoc returns null for empty or malformed XML. getChannelNodeFromRoot accepts that
		// null and returns null, which ends here as a null DTO that the caller retries.
		Document rootDoc = getXmlDoc(responseStr);

		NodeList channelNodeList = getChannelNodeFromRoot(rootDoc);
		
		if (channelNodeList == null || channelNodeList.getLength() <= 0) {
			PmoLog.e(TAG, "nodes is invalid.");
			return null;
		}
		
		// The DTO is built from the current time and the requested locale, the fields the
		// need-update check later reads. A channel with no item elements still gives a non-null
		// DTO with an empty list.
		PmoAnnouncementDto dto = new PmoAnnouncementDto(new Date(), nowLocale);
		
		Node child;
		Element el;
		String tagName;
		// 2階層目以降のノードを取得
		int nodesSize = channelNodeList.getLength();
		for (int i=0; i<nodesSize && i<PARSE_ITEM_MAX_COUNT; i++) {
			el = null;
			tagName = null;
			child = channelNodeList.item(i);
			if (child instanceof Element) {
				el = (Element)child;
				if (el != null) {
					tagName = el.getTagName();
				}
			}
			if (el != null && tagName != null) {
				// Only item elements become entries. Other channel children such as title or
				// description are ignored, and the tag match ignores case.
				if (tagName.compareToIgnoreCase(FEED_XML_TREE_NODE_NAME_ENTRY_NODE) == 0) {
					PmoAnnouncementEntryDto entryDto = parseItemNode(el.getChildNodes());
					if (entryDto != null) {
						dto.mEntryList.add(entryDto);
					} else {
						PmoLog.e(TAG, "entryDto is null.");
					}
				}
			}
		}
		
		return dto;
	}

	/**
	 * Builds one entry from an item's children. Each category adds to the list in document order,
	 * and if there are several link elements the last one wins.
	 */
	private static PmoAnnouncementEntryDto parseItemNode(NodeList itemNode) {

		PmoAnnouncementEntryDto dto;
		
		// An item with no child nodes gives null, which the caller logs and skips.
		if (itemNode == null || itemNode.getLength() <= 0) {
			PmoLog.e(TAG, "invalid itemNode.");
			return null;
		}

		dto = new PmoAnnouncementEntryDto();
		
		dto.mCategoryList = new ArrayList<String>();
		
		// 2階層目以降のノードを取得
		int nodesSize = itemNode.getLength();
		for (int i=0; i<nodesSize && i<PARSE_ITEM_MAX_COUNT; i++) {
			Node child = itemNode.item(i);
			if (child == null) {
				continue;
			}
			String tagName = child.getNodeName();
			if (tagName == null) {
				continue;
			}
			if (tagName.compareToIgnoreCase(FEED_XML_TREE_NODE_NAME_ENTRY_LINK_NODE) == 0) {
				String val = child.getTextContent();
				dto.mLinkUrl = val;
			} else if (tagName.compareToIgnoreCase(FEED_XML_TREE_NODE_NAME_ENTRY_CATEGORY_NODE) == 0) {
				String val = child.getTextContent();
				dto.mCategoryList.add(val);
			}
		}
		
		return dto;
	}
	
	/**
	 * Walks two fixed levels: it finds the first rss element among the document's children, then
	 * the first channel element inside it. It returns the channel's child nodes, or null if either
	 * element is missing or empty.
	 */
	private static NodeList getChannelNodeFromRoot(Document root) {

		if (root == null || !(root.hasChildNodes())) {
			PmoLog.e(TAG, "root is invalid.");
			return null;
		}
		
		NodeList nodes = root.getChildNodes();
		if (nodes == null) {
			PmoLog.e(TAG, "nodes is invalid.");
			return null;
		}
		
		// rssノードを取得
		NodeList nodeListRss = null;
		int nodesSize = nodes.getLength();
		for (int i = 0; i < nodesSize; i++) {
			Node child = nodes.item(i);
			if (checkNodeTagName(child, FEED_XML_TREE_NODE_NAME_ROOT_NODE)) {
				nodeListRss = child.getChildNodes();
				break;
			}
		}
		
		if (nodeListRss == null || nodeListRss.getLength() <= 0) {
			PmoLog.e(TAG, "nodeListRss is invalid.");
			return null;
		}
		
		// channelノードを取得
		NodeList nodeListChannel = null;
		nodesSize = nodeListRss.getLength();
		for (int i = 0; i < nodesSize; i++) {
			Node child = nodeListRss.item(i);
			if (checkNodeTagName(child, FEED_XML_TREE_NODE_NAME_SECOND_NODE)) {
				nodeListChannel = child.getChildNodes();
				break;
			}
		}
		
		return nodeListChannel;
	}

	/**
	 * Only Element nodes can match, so text, comment and null nodes return false. The name match
	 * ignores case.
	 */
	private static boolean checkNodeTagName(Node node, String checkTag) {
		
		boolean ret = false;
		
		if (node == null) {
			return ret;
		}
		
		if (node instanceof Element) {
			Element el = (Element)node;
			String name = el.getTagName();
			if (name != null && !name.isEmpty()) {
				if (name.compareToIgnoreCase(checkTag) == 0) {
					ret = true;
				}
			}
		}
		
		return ret;
	}

	private static Document getXmlDoc(String xmlString) {
		
		if (xmlString == null || xmlString.isEmpty()) {
			PmoLog.e(TAG, "responseData is invalid");
			return null;
		}

		Document document = null;
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを解決しない
			try {
				// If the parser rejects these features, the error is only logged and parsing still
				// goes ahead with the factory defaults.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ex) {
				PmoLog.e(TAG, ex);
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			try {
				// The string is encoded back to UTF-8 bytes because DocumentBuilder.parse takes a
				// stream. Parse and I/O errors give a null document rather than an exception.
				document = docBuilder.parse(new ByteArrayInputStream(xmlString.getBytes(BINARY_TO_STRING_ENCODE)));
			} catch (SAXException ex) {
				document = null;
				PmoLog.e(TAG, ex);
			} catch (IOException ex) {
				document = null;
				PmoLog.e(TAG, ex);
			}
		} catch (ParserConfigurationException ex) {
			document = null;
			PmoLog.e(TAG, ex);
		}

		return document;
	}

	/*-------------------------------------------------------------------------------------------
	 Service_Informationを保存
	-------------------------------------------------------------------------------------------*/
	private static void saveAnnounceInfoCache(PmoAnnouncementDto saveData) throws IllegalArgumentException {

		if (saveData == null) {
			PmoLog.e(TAG, "saveData is null.");
			throw new IllegalArgumentException();
		}

		// サービス情報の保存
		try {
		    DiskCacheController.saveDataToDiskCache(
		    		DiskCacheController.DirId.ANNOUNCEMENT,
		    		FILE_NAME_ANNOUNCEMENT,
		    		saveData
		    );
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
	}

	/*-------------------------------------------------------------------------------------------
	 Service_Informationを復元
	-------------------------------------------------------------------------------------------*/
	private static PmoAnnouncementDto restoreAnnounceInfoCache() {

		PmoAnnouncementDto ret = null;
		try {
		    Serializable obj = DiskCacheController.restoreDataFromDiskCache(
		    		DiskCacheController.DirId.ANNOUNCEMENT, FILE_NAME_ANNOUNCEMENT);
		    if (obj != null && obj instanceof PmoAnnouncementDto) {
		    	ret = (PmoAnnouncementDto)obj;
		    }
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}

		return ret;
	}
}
