/*
 * Classifies files by the ending of their name into media categories, icon drawables and category
 * labels, and fetches a per-category list text from a remote server. Each extension test
 * lowercases the name and runs plain suffix checks, writing the lowercased name into the shared
 * static field file along the way. The category methods call the single-category tests in a fixed
 * order and return the first match. getFileTypeText builds a URL from Config values and retries a
 * failed request by recursion, counted in the static count.
 */
package com.lorsara.Utilities;

import com.lorsara.cloud.R;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TypeUtil {
	/**
	 * Coarse category returned by getFiletypeByFilename; UNKNOWN also covers null and empty names.
	 */
	public enum FileType {
		UNKNOWN, DOC, VIDEO, AUDIO, PHOTO, APP
	}

	/**
	 * file is scratch space overwritten by every extension test, and count holds the retries
	 * already made by getFileTypeText.
	 */
	static String file;
	static int count = 0;

	/**
	 * Checks categories in the order video, audio, document, image, app and returns the first hit.
	 * Example: "Clip.MP4" lowercases to "clip.mp4" and returns VIDEO before any other test runs.
	 */
	public static FileType getFiletypeByFilename(String filename) {
		if (filename == null || filename.isEmpty()) {
			return FileType.UNKNOWN;
		}
		if (isVideoTypeByFilenameExtension(filename)) {
			return FileType.VIDEO;
		}
		if (isMusicTypeByFilenameExtension(filename)) {
			return FileType.AUDIO;
		}
		if (isDocumentTypeByFilenameExtension(filename)) {
			return FileType.DOC;
		}
		if (isImageTypeByFilenameExtension(filename)) {
			return FileType.PHOTO;
		}
		if (isAppTypeByFilenameExtension(filename)) {
			return FileType.APP;
		}
		return FileType.UNKNOWN;

	}

	/**
	 * Matching looks only at the last characters, with no dot required, so any name ending in one
	 * of these letter groups counts.
	 */
	public static boolean isVideoTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("mp4") || file.endsWith("asf") || file.endsWith("wmv")
				|| file.endsWith("3gp") || file.endsWith("avi")
				|| file.endsWith("mkv") || file.endsWith("mov")
				|| file.endsWith("mwv") || file.endsWith("mpg")
				|| file.endsWith("mpeg")) {
			ret = true;
		}

		return ret;
	}

	public static boolean isImageTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("bmp") || file.endsWith("eps") || file.endsWith("gif")
				|| file.endsWith("jpg") || file.endsWith("jpeg")
				|| file.endsWith("png") || file.endsWith("tif")) {
			ret = true;
		}

		return ret;

	}

	public static boolean isMusicTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("wav") || file.endsWith("mp3") || file.endsWith("wma")
				|| file.endsWith("mid") || file.endsWith("ogg")
				|| file.endsWith("xmf") || file.endsWith("m4a")
				|| file.endsWith("aac")) {
			ret = true;
		}

		return ret;
	}

	/**
	 * The narrower doc, pdf, ppt and xls tests below check subsets of these endings.
	 */
	public static boolean isDocumentTypeByFilenameExtension(String filename) {
		boolean ret = false;

		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("doc") || file.endsWith("docx") || file.endsWith("pdf")
				|| file.endsWith("ppt") || file.endsWith("pptx")
				|| file.endsWith("xls") || file.endsWith("xlsx")
				|| file.endsWith("rtf") || file.endsWith("vcf")
				 || file.endsWith("txt") || file.endsWith("pages")
				|| file.endsWith("numbers") || file.endsWith("key")
				|| file.endsWith("htm") || file.endsWith("html")) {
			ret = true;
		}

		return ret;
	}
	
	public static boolean isDocTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("doc") || file.endsWith("docx")
				) {
			ret = true;
		}
		return ret;
	}

	public static boolean isAppTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("apk")) {
			ret = true;
		}
		return ret;
	}

	public static boolean isPdfTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("pdf")) {
			ret = true;
		}
		return ret;
	}
	
	public static boolean isPptTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("ppt")||file.endsWith("pptx")) {
			ret = true;
		}
		return ret;
	}
	
	public static boolean isXlsTypeByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("xls")||file.endsWith("xlsx")) {
			ret = true;
		}
		return ret;
	}
	public static boolean isJPGByFilenameExtension(String filename) {
		boolean ret = false;
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("jpg")) {
			ret = true;
		}
		return ret;
	}

	/** 判斷檔案類別，回傳 MUSIC、VIDEO、PICTURE、DOCUMENT 或空字串 */
	public static String designFileTypeByFileName(String filename) {

		file = filename;
		file = file.toLowerCase();
		String type = "";
		if (isMusicTypeByFilenameExtension(file)) {
			type = "MUSIC";
		} else if (isVideoTypeByFilenameExtension(file)) {
			type = "VIDEO";
		} else if (isImageTypeByFilenameExtension(file)) {
			type = "PICTURE";
		} else if (isDocumentTypeByFilenameExtension(file)) {
			type = "DOCUMENT";
		}
		return type;

	}

	/**
	 * Takes the text after the last slash and classifies it with music checked first, then video,
	 * image and document. Example: "/sdcard/Music/Song.MP3" gives "song.mp3" and "MUSIC", and a
	 * name that matches no category gives "".
	 */
	public static String designFileTypeByFilePath(String filePath) {
		String[] structure = filePath.toLowerCase().split("/");
		file = structure[structure.length - 1];
		String type = "";
		if (isMusicTypeByFilenameExtension(file)) {
			type = "MUSIC";
		} else if (isVideoTypeByFilenameExtension(file)) {
			type = "VIDEO";
		} else if (isImageTypeByFilenameExtension(file)) {
			type = "PICTURE";
		} else if (isDocumentTypeByFilenameExtension(file)) {
			type = "DOCUMENT";
		}
		return type;

	}

	/**
	 * Picks an icon by ending; txt and any ending not listed both get R.drawable.document.
	 */
	public static int docByDrawable(String filename) {
		file = filename;
		file = file.toLowerCase();
		if (file.endsWith("txt")) {
			return R.drawable.document;
		} else if (file.endsWith("doc") || file.endsWith("docx")) {
			return R.drawable.doc;
		} else if (file.endsWith("xls") || file.endsWith("xlsx")) {
			return R.drawable.sheet;
		} else if (file.endsWith("ppt") || file.endsWith("pptx")) {
			return R.drawable.slide;
		} else if (file.endsWith("pdf")) {
			return R.drawable.pdf;
		} else {
			return R.drawable.document;
		}
	}
	/**
	 * Maps a screen or search layer name to a category label. Names must match exactly, case
	 * included, and an unknown name gives "". SearchInFavorite is grouped with music.
	 */
	public static String getFileListTypeByLayer(String layer)
	{
		String fileType= "";
		if (layer.equals("Music") ||layer.equals("SearchInMusic")
				||layer.equals("SearchInFavorite"))
			fileType = "MUSIC";
		else if (layer.equals("Video")||layer.equals("SearchInVideo"))
			fileType = "VIDEO";
		else if (layer.equals("ListView")||layer.equals("SearchInPhoto")||layer.equals("GridView"))
			fileType = "PICTURE";
		else if (layer.equals("Document")||layer.equals("SearchInDoc"))
			fileType = "DOCUMENT";
		return fileType;
	}
	
	/**
	 * Returns the list text for a category key, or null when three requests fail or the body is
	 * empty or starts with '<'. When TransferAgent.mUsbPath is empty, nothing is requested and
	 * null comes back.
	 */
	public static String getFileTypeText(String key) {
		String contentString = null;

		if (!TransferAgent.mUsbPath.isEmpty()) {
			HttpClient client;
			HttpResponse response;
			// The tunnel is opened before the request is built, and again on each retry, since a
			// retry re-enters this method.
			TunnelUtil.open9000Tunnel();
			HttpPost requestCount;
			client = new DefaultHttpClient();

			String temp;
			String[] tmp = Config.patition.split("/");
	
			if (Config.user_mode.equals("guest")) {
				temp = Config.patition;
				// guests read the list from the parent folder of the partition
				String seg = "/" + tmp[tmp.length-1];
				// Removes the last path segment. Example: partition "/a/b/c" gives seg "/c", and
				// temp becomes "/a/b" before the download address is put in front.
				int idx = temp.lastIndexOf(seg);
				if (idx >= 0)
					temp = temp.substring(0, idx) + temp.substring(idx + seg.length());
				temp = Config.downloadIP + temp ;
			} else {
				temp = Config.downloadIP + Config.patition;
			}
			// The key is lowercased into the file name, so key "Music" requests a file named
			// music_list inside that dot-prefixed folder.
			temp += "/.Fujitsu_config/" + key.toLowerCase() + "_list";
			requestCount = new HttpPost(temp);
			try {
				// count resets on success so that a later call starts with a full set of retries.
				response = client.execute(requestCount);
				count = 0;
			} catch (Exception e) {
				client.getConnectionManager().shutdown();
				// Retries by recursion: count goes from 0 to 1 to 2 across two retries, and a
				// third failure resets it and gives up, so at most three requests are made.
				if (count != 2) {
					count++;
					return getFileTypeText(key);
				} else {
					count = 0;
					response = null;
				}
			}
			if (response == null)
				return null;

			HttpEntity entity = response.getEntity();
			try {
				contentString = EntityUtils.toString(entity);
				if (!contentString.equals("") && contentString != null) {
					// A body whose first character is '<' is discarded and null is returned.
					if (!contentString.substring(0, 1).equals("<")) {
						// EntityUtils decodes with ISO-8859-1 when the response names no charset;
						// turning the text back into those bytes and decoding them as UTF-8
						// recovers UTF-8 content.
						contentString = new String(contentString
								.getBytes("ISO-8859-1"), "UTF-8");
					} else
						contentString = null;
				} else
					contentString = null;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down after reading, whether or not the body
				// parsed.
				client.getConnectionManager().shutdown();
			}
		} 
		return contentString;
	}

	/**
	 * Same endings as isVideoTypeByFilenameExtension, but it uses a local variable and leaves the
	 * shared field alone.
	 */
	public static boolean isOfflineVideo(String filename) {
		boolean ret = false;
		String name = filename.toLowerCase();
		if (name.endsWith("mp4") || name.endsWith("asf") || name.endsWith("wmv")
				|| name.endsWith("3gp") || name.endsWith("avi")
				|| name.endsWith("mkv") || name.endsWith("mov")
				|| name.endsWith("mwv") || name.endsWith("mpg")
				|| name.endsWith("mpeg")) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Only mp4 counts here, a narrower set than isOfflineVideo.
	 */
	public static boolean isOnlineVideo(String filename) {
		boolean ret = false;
		if (filename.toLowerCase().endsWith("mp4") ) {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Like isMusicTypeByFilenameExtension without ogg and xmf, and it uses a local variable rather
	 * than the shared field.
	 */
	public static boolean isOfflineMusic(String filename) {
		boolean ret = false;
		String name = filename.toLowerCase();
		if (name.endsWith("wav") || name.endsWith("mp3") || name.endsWith("wma")
				|| name.endsWith("mid") 
				|| name.endsWith("m4a")
				|| name.endsWith("aac")) {
			ret = true;
		}

		return ret;
	}
}
