/*
 * Keeps two lists of PathConnection entries: the camera's file list, which is static and fetched
 * page by page from GlobalData.CAMERA_DEVICE on background threads, and a list of files in the
 * local download folder. When a camera fetch finishes, the shared list itself is posted to the
 * Handler as PREVIEW_GET_FILE_LIST. refresh compares the camera's file count and newest name with
 * the cached list, then either clears it or resumes paging, and reports which through the Handler.
 * Selection flags on the entries drive path collection and deletion, and the listener is told the
 * index of each entry removed. Helpers also clear the download cache and format date and duration
 * metadata read from the camera.
 */
package com.selnelor.cameralib.file;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.struct.HiDefine.PathConnection;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FileListManager {
	private static final String TAG = "FileListManager";

	public static final int FILE_IMAGE = 1;
	public static final int FILE_VIDEO = 2;
	public static final int FILE_ALL = 3;

	/**
	 * Static, so every instance shares it. Entries are appended with rising nPathID, which
	 * splitHalfSearch depends on. Background threads append to it; only the clear in clearFileList
	 * takes HiDefine.mFileListLock.
	 */
	private static ArrayList<PathConnection> mstrDVListFile = new ArrayList<>();
	/**
	 * Incremented once for each camera entry appended and never reset here, so IDs keep rising
	 * across clears.
	 */
	private int mDVPathID;
	private Map<String, String> mapInfo = new HashMap<String,String>();
	/**
	 * Number of files on the camera; -1 means not fetched yet. Decremented when an entry is
	 * removed and set back to -1 by clearFileList.
	 */
	private int mFileCount = -1;
	/**
	 * Rebuilt from the download folder on each non-video fetch; nPathID is the entry's index in
	 * that listing.
	 */
	private ArrayList<PathConnection> mstrPhotoListFile = new ArrayList<>();

	/**
	 * strFilePath and mapFileInfo carry getFileInfo's arguments into its worker thread.
	 */
	private String strFilePath = null;
	private Map<String,String> mapFileInfo = null;

	/**
	 * Set once the first video fetch for the current list has started, so later getImageUrl calls
	 * do not start another; cleared by clearFileList.
	 */
	private boolean bGetAllFileList = false;
	/**
	 * True when no paging thread is running or a stop was requested; the getAllFileList loop
	 * checks it after each page.
	 */
	private boolean bStopRunning = true;
	private Thread mGetFilelist = null;

	private Handler mHandler;
	/**
	 * Used as the message 'what' for refresh results.
	 */
	private int mFreshState = -1;

	private FileListManagerListener mFilelistManagerListen;

	/**
	 * Largest number of names asked for in one getFileList call.
	 */
	private static final int PAGE_FILE_COUNT = 100;

	/**
	 * The index passed to onRemoveBitmap is the entry's position in the list just before it is
	 * removed.
	 */
	public interface FileListManagerListener {
		void onRemoveBitmap(int index);
		void onRemoveAllBitmap();
	}

	public FileListManager() {
	}

	/**
	 * Clears the static list, so every instance loses it.
	 */
	public void release() {
		mstrDVListFile.clear();
	}

	/**
	 * Asks the paging thread to stop after its current page and waits for it to end.
	 */
	public void exit() {
		bStopRunning = true;
		try {
			if (mGetFilelist != null) {
				mGetFilelist.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
	}

	public void setFileListManagerListen(FileListManagerListener filelistManagerListen) {
		mFilelistManagerListen = filelistManagerListen;
	}

	/**
	 * Resumes paging only when the camera holds more files than are loaded and no paging thread is
	 * active.
	 */
	private void getRemainderFileList() {
		 if (mFileCount > mstrDVListFile.size() && bStopRunning) {
			 getAllFileList();
		 }
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * getLastFile posts through mHandler without a null check, so setHandler must be called first.
	 */
	public void refresh(int freshState) {
		mFreshState = freshState;
		getLastFile();
	}

	/**
	 * Stops and joins the paging thread before clearing so it cannot append after the clear. The
	 * listener is called without a null check, so it must already be set.
	 */
	private void clearFileList()
	{
		bStopRunning = true;
		try {
			if (mGetFilelist != null) {
				mGetFilelist.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
		bStopRunning = false;
		mFilelistManagerListen.onRemoveAllBitmap();
		synchronized (HiDefine.mFileListLock)
		{
			mstrDVListFile.clear();
		}
		mFileCount = -1;
		bGetAllFileList = false;
	}

	/**
	 * Any type other than FILE_VIDEO, FILE_ALL included, acts on the photo list; returns the
	 * number of entries changed.
	 */
	public int setSelectStatusAll(int FileType, boolean bSelect) {
		if (FileType == FILE_VIDEO) {
			for (int i = 0; i < mstrDVListFile.size(); i ++) {
				mstrDVListFile.get(i).bSelect = bSelect;
			}
			return mstrDVListFile.size();
		}
		else {
			LogHelper.d(TAG, " mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
			for (int i = 0; i < mstrPhotoListFile.size(); i ++) {
				mstrPhotoListFile.get(i).bSelect = bSelect;
			}
			return mstrPhotoListFile.size();
		}
	}

	/**
	 * Both branches walk backward so remove(i) does not shift entries not yet visited. For camera
	 * entries it only calls deleteOnExit and leaves the list entries in place.
	 */
	public void deleteSelectFile(int FileType) {
		if (FileType == FILE_VIDEO) {
			File file = null;
			for (int i = mstrDVListFile.size() - 1; i >= 0 ; i --) {
				if (mstrDVListFile.get(i).bSelect) {
					file = new File(mstrDVListFile.get(i).strPath);
					file.deleteOnExit();
				}
			}
		}
		else {
			File file = null;
			LogHelper.d(TAG, "mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
			for (int i = mstrPhotoListFile.size() - 1; i >= 0 ; i --) {
				if (mstrPhotoListFile.get(i).bSelect) {
					file = new File(mstrPhotoListFile.get(i).strPath);
					if (file.exists())
					{
						if(!file.delete())
							LogHelper.d(TAG, "" + file.getAbsolutePath() + " delete failed");
					}

					// Swaps the last four characters, the dot and extension, for ".THM", so
					// ".../A001.JPG" gives ".../A001.THM"; paths need at least four characters.
					String thmPath = mstrPhotoListFile.get(i).strPath.substring(0, mstrPhotoListFile.get(i).strPath.length() - 4) + ".THM";
					File thmFile = new File(thmPath);
					if (thmFile.exists())
					{
						if(!thmFile.delete())
							LogHelper.d(TAG, "" + thmFile.getAbsolutePath() + " delete failed");
					}

					// Notified before the removal so the index still matches the entry.
					if (mFilelistManagerListen != null) {
						mFilelistManagerListen.onRemoveBitmap(i);
					}

					mstrPhotoListFile.remove(i);
				}
			}
		}
	}

	/**
	 * Collects the paths of selected entries in list order, adds their nPathID to lstIndex when
	 * one is given, and sets each collected flag to bSelect, so passing false clears the
	 * selection.
	 */
	public ArrayList<String> getSelectPath(int FileType, boolean bSelect, ArrayList<Integer> lstIndex) {
		ArrayList<String> mstrList = new ArrayList<>();
		if (FileType == FILE_VIDEO) {
			for (int i = 0; i < mstrDVListFile.size(); i ++) {
				if (mstrDVListFile.get(i).bSelect) {
					mstrList.add(mstrDVListFile.get(i).strPath);
					if (lstIndex != null) {
						lstIndex.add(Integer.valueOf(mstrDVListFile.get(i).nPathID));
					}
					mstrDVListFile.get(i).bSelect = bSelect;
				}
			}
		}
		else {
			for (int i = 0; i < mstrPhotoListFile.size(); i ++) {
				if (mstrPhotoListFile.get(i).bSelect) {
					mstrList.add(mstrPhotoListFile.get(i).strPath);
					if (lstIndex != null) {
						lstIndex.add(Integer.valueOf(mstrPhotoListFile.get(i).nPathID));
					}
					mstrPhotoListFile.get(i).bSelect = bSelect;
				}
			}
		}
		return mstrList;
	}

	/**
	 * Needs list sorted by rising nPathID with IDs of at least 0, so an entry with ID k is at
	 * index k or lower. It first tries index min(pathId, size-1), then binary-searches 0..end.
	 * Example: IDs 0,1,3,4 with 3 wanted: index 3 holds 4, then mid 1 (ID 1) moves start to 2, and
	 * mid 2 holds 3. An empty list gives end -1 and returns -1.
	 */
	private int splitHalfSearch(ArrayList<PathConnection> list, int pathId){
		int mid = 0;
		int start = 0;
		int end = 0;
		if (list.size() - 1 < pathId)
		{
			end = list.size() - 1;

		}
		else
			end = pathId;
		if (end < 0)
			return -1;
		if (list.get(end).nPathID == pathId)
		{
			mid = end;
		}
		else
		{
			start = 0;
			// tmp is only logged.
			int tmp =  pathId - (list.get(end).nPathID - pathId);
			LogHelper.d(TAG, tmp + ":" + pathId + ":" + list.get(end).nPathID);
			while (start <= end) {
				mid = (end + start) / 2;
				if (list.get(mid).nPathID == pathId) {
					return mid;
				} else if (list.get(mid).nPathID < pathId) {
					start = mid + 1;
				} else {
					end = mid - 1;
				}
			}
			return -1;
		}
		return mid;
	}

	
	/**
	 * Clears localDataPath/cache; returns the bytes removed, or -1 when the data path is unset or
	 * the folder cannot be listed.
	 */
	public static int clearDownloadCache() {
		return clearCache("cache");
	}

	public void clearDownloadCache(String path) {
		clearCache("cache/" + path);
	}

	/**
	 * Goes exactly two levels deep. A top-level entry that cannot be listed as a folder is deleted
	 * directly. Otherwise its files are deleted with their sizes added up, then the folder itself.
	 * A non-empty nested folder fails to delete and is only logged.
	 */
	private static int clearCache(String path)
	{
		File cacheDir = null;
		int removedBytes = 0;
		if (GlobalData.localDataPath == null)
			return -1;
		String strNewPath = GlobalData.localDataPath.getAbsolutePath() + "/" + path;
		cacheDir = new File(strNewPath);
		
		final String type[] = {""};
		final String listDownload[] = cacheDir.list(new fileFilter());
		if (listDownload == null)
			return -1;
		for (int i = 0; i < listDownload.length; i ++)
		{
			File subCacheDir = new File(strNewPath + "/" + listDownload[i]);
			String listSubDownload[] = subCacheDir.list(new fileFilter(type));
			if (listSubDownload == null)
			{
				if (subCacheDir.exists())
					if (!subCacheDir.delete())
						LogHelper.d(TAG, "" + subCacheDir.getAbsolutePath() + " delete failed");
			}
			else
			{
				for (int j = 0; j < listSubDownload.length; j ++)
				{
					File file = new File(strNewPath + "/" + listDownload[i] + "/" + listSubDownload[j]);
					if (file.exists())
					{
						removedBytes += file.length();
						if (!file.delete())
							LogHelper.d(TAG, "" + file.getAbsolutePath() + " delete failed");
					}
				}
				if (subCacheDir.exists())
				{
					if(!subCacheDir.delete())
						LogHelper.d(TAG, "" + subCacheDir.getAbsolutePath() + " delete failed");
				}
			}
		}
		return removedBytes;
	}

	// 获取所有文件列表
	private void getAllFileList() {
		// Nothing to page while the count is unknown (-1) or zero.
		if (mFileCount <= 0) {
			return;
		}
		mGetFilelist = new Thread() {

			@Override
			public void run() {
				// nStart begins at 2 only so the loop body runs at least once.
				int i = 0, j = 0, nFileCount = 0, nStart = 2, nFilelist = 0;
				String strPath = null;
				// Files not yet loaded. getImageUrl loads the highest indexes first, so what
				// remains is indexes 0..nSendFileCount-1.
				int nSendFileCount = mFileCount - mstrDVListFile.size();
				if (nSendFileCount <= 0) {
					return;
				}
				ArrayList<String> strFileList = new ArrayList<>();
				strPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
				boolean isDownloadBig = GlobalData.CAMERA_DEVICE.isDownloadBigVideo();//判断是否能获取到大视频
				bStopRunning = false;

				while (nStart > 1) {
					// Pages go backward. With 250 files and 100 loaded: 150 remain, so 50..149 is
					// asked for; then 50 remain, nStart becomes -49 and is clamped to 1, so 0..49
					// is asked for; nStart 1 ends the loop.
					nStart = nSendFileCount - PAGE_FILE_COUNT + 1;
					if (nStart < 1)
						nStart = 1;
					nFileCount = GlobalData.CAMERA_DEVICE.getFileList(nStart - 1, nSendFileCount - 1, strFileList);
					// On failure the loop ends but the message below is still posted.
					if (nFileCount == -1) {
						LogHelper.d(TAG, "getAllFileList getFileList is failed");
						break;
					}
					for (j = nFileCount - 1; j >= 0; j--) {
						String name = strFileList.get(j);
						// Swaps the last three characters "MP4" for "LRV" for any device type.
						// Entries added here get no name, date or duration metadata.
						if(!isDownloadBig && strFileList.get(j).endsWith(".MP4")){//不能下载大视频时改用LRV
							name = strFileList.get(j).substring(0, strFileList.get(j).length() - 3) + "LRV";
						}
						PathConnection curPathInfo = new PathConnection();
						curPathInfo.strPath = strPath + name;
						curPathInfo.nPathID = mDVPathID ++;
						mstrDVListFile.add(curPathInfo);
					}
					strFileList.clear();
					nSendFileCount -= nFileCount;
					if (bStopRunning) {
						break;
					}
				}
				LogHelper.d(TAG, "mstrDVListFile = " + mstrDVListFile.size());
				// message.obj holds the shared list itself, so the receiver sees later changes to
				// it.
				if(mHandler!=null) {
					Message message = mHandler.obtainMessage();
					message.what = HiDefine.PREVIEW_GET_FILE_LIST;
					message.obj = mstrDVListFile;
					mHandler.sendMessage(message);
				}
				// Marks paging as finished so getRemainderFileList may start it again.
				bStopRunning = true;
			}
		};
		mGetFilelist.start();
	}

	// 获取延迟加载图片地址
	public ArrayList<String> getImageUrl(int mCurrentView,
										 ArrayList<PathConnection> mFileConnection, int nFileType) {
		// Extensions are compared in upper case only. FILE_VIDEO keeps every path not ending in
		// .JPG or .DNG, and any other type returns an empty list.
		ArrayList<String> strList = new ArrayList<String>();
		for (int i = 0; i < mFileConnection.size(); i++) {
			String path = mFileConnection.get(i).strPath;
			switch (nFileType) {
			case FILE_ALL:
				strList.add(mFileConnection.get(i).strPath);
				break;

			case FILE_IMAGE:
				if (path.endsWith(".JPG") || path.endsWith(".DNG")) {
					strList.add(mFileConnection.get(i).strPath);
				}
				break;

			case FILE_VIDEO:
				if (!(path.endsWith(".JPG") || path.endsWith(".DNG"))) {
					strList.add(mFileConnection.get(i).strPath);
				}
				break;
			}
		}
		return strList;
	}

	// 获取文件名称
	public ArrayList<PathConnection> getImageUrl(final int nType) {
		// Returns the shared list at once; it is filled on a background thread and completion
		// arrives through the Handler. Once a page is loaded, the list is complete, or a fetch has
		// started, it returns without fetching. When the count is still -1 these checks are
		// skipped.
		if (nType == FILE_VIDEO) {
			if (mFileCount > 0){
				if(PAGE_FILE_COUNT <= mstrDVListFile.size())
					return mstrDVListFile;
				if (mstrDVListFile.size() == mFileCount)
					return mstrDVListFile;
				if (bGetAllFileList) {
					return mstrDVListFile;
				}
				bGetAllFileList = true;
			}

			new Thread()
			{
				public void run() {
					if (mFileCount < 0)
					{
						// The count is read once per list lifetime; zero or an error posts the
						// still-empty list and stops.
						mFileCount = GlobalData.CAMERA_DEVICE.getFileCount();
						if (mFileCount <= 0)
						{
							if(mHandler!=null) {
								Message message = mHandler.obtainMessage();
								message.what = HiDefine.PREVIEW_GET_FILE_LIST;
								message.obj = mstrDVListFile;
								mHandler.sendMessage(message);
							}
							return;
						}
					}
					ArrayList<String> strFileList = new ArrayList<String>();
					int nFileCount = 0;
					int i = 0;

					// The first page covers the last PAGE_FILE_COUNT indexes. With mFileCount 250
					// it is 150..249; with 40 files it is 0..39. It is appended from its last name to
					// its first, as getAllFileList appends the pages before it, so the list runs from
					// the newest file down.
					int nStart = mFileCount - PAGE_FILE_COUNT + 1;
					LogHelper.d(TAG, "nStart = " + nStart);
					// With the +1 above, this leaves nStart as mFileCount - PAGE_FILE_COUNT when
					// positive, otherwise 0.
					if (nStart > 0)
						nStart -= 1;
					else
						nStart = 0;

					// The end index is the count minus loaded entries minus one, which is 249 for
					// 250 files and an empty list.
					nFileCount = GlobalData.CAMERA_DEVICE.getFileList(nStart, mFileCount - mstrDVListFile.size() - 1,
							strFileList);
					if (nFileCount != -1) {
						LogHelper.d(TAG, "nFileCount = " + nFileCount);
						String strPath = null;
						strPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
						for (i = nFileCount - 1; i >= 0; i--) {
							String name = strFileList.get(i);
							if(DeviceType.getCurrentDevice() == DeviceType.Devices.SPORT_CAMERA && GlobalData.CAMERA_DEVICE.isDownloadBigVideo() == false && strFileList.get(i).endsWith(".MP4")){//运动相机不下载大视频时改用LRV
								name = strFileList.get(i).substring(0,strFileList.get(i).length()-3) + "LRV";
							}
							// mapInfo is reused as scratch for each entry; getFileInfo blocks
							// until the camera has filled it.
							mapInfo.clear();
							PathConnection curPathInfo = new PathConnection();
							curPathInfo.strPath = strPath + name;
							Log.d(TAG,"strImageUrl: " + name);
							String[] strLisTemp = name.split("/");
							getFileInfo(curPathInfo.strPath, mapInfo);
							// The shown name is the last path segment, with LRV shown as MP4.
							curPathInfo.name = strLisTemp[strLisTemp.length - 1].replace("LRV","MP4");
							curPathInfo.strDate = mapInfo.get("create");
							curPathInfo.fileDate = getDate(curPathInfo.strDate);
							curPathInfo.date = getIntDate(mapInfo.get("create"));
							String time = mapInfo.get("time");
							// time is a duration in seconds; a missing value or "0" leaves time
							// unset.
							if(time!=null && !time.equals("0")) {
								curPathInfo.time = getTime(Integer.parseInt(time));
							}
							curPathInfo.nPathID = mDVPathID ++;
							mstrDVListFile.add(curPathInfo);
						}
						if(mHandler!=null) {
							// Over one page, getAllFileList loads the rest and posts the message
							// itself. With no Handler set, nothing is posted and no further pages
							// load.
							if (mFileCount > PAGE_FILE_COUNT) {
								getAllFileList();
							} else {
								Message message = mHandler.obtainMessage();
								message.what = HiDefine.PREVIEW_GET_FILE_LIST;
								message.obj = mstrDVListFile;
								mHandler.sendMessage(message);
							}
						}
					}
					strFileList.clear();
				}

			}.start();
			return mstrDVListFile;
		} else {
			// Rebuilt on every call, and the download folder is created if absent. The filter
			// lowercases names, so .MP4, .JPG and .LRV files in any case match. Entries keep the
			// order File.list returns.
			mstrPhotoListFile.clear();
			if (GlobalData.localDataPath == null)
				return mstrPhotoListFile;
			String strNewPath = GlobalData.localDataPath.getAbsolutePath() + "/download";
			File file = new File(strNewPath);
			if (!file.exists()) {
				if(!file.mkdir())
					LogHelper.d(TAG, "" + file.getAbsolutePath() + " mkdir failed");
			}
			String type[] = { ".mp4", ".jpg",".lrv"};
			String strDownload[] = file.list(new fileFilter(type));
			if (strDownload == null)
				return mstrPhotoListFile;
			String strPath = file.getAbsolutePath();
			for (int i = 0; i < strDownload.length; i++) {
				PathConnection curPathInfo = new PathConnection();
				curPathInfo.strPath = strPath + "/" + strDownload[i];
				curPathInfo.nPathID = i;
				mstrPhotoListFile.add(curPathInfo);
			}
				return mstrPhotoListFile;
		}
	}

	/**
	 * Fetches on the calling thread while holding this instance's monitor. It loads forward from
	 * the current size, so entries are appended oldest first, unlike getImageUrl. A camera count
	 * below the list size clears the list and reloads from index 0.
	 */
	public synchronized ArrayList<PathConnection> getFiles(int nType) {
		if (nType == FILE_VIDEO) {
			int nFileCount = GlobalData.CAMERA_DEVICE.getFileCount();
			if (nFileCount == 0) {
				mstrDVListFile.clear();
				return mstrDVListFile;
			}
			if (nFileCount > 0){
				if (mstrDVListFile.size() == nFileCount)
					return mstrDVListFile;
				if (mstrDVListFile.size() > nFileCount)
					mstrDVListFile.clear();
			}
			ArrayList<String> strFileList = new ArrayList<String>();
			int i = 0;

			// nStart ends up equal to the number loaded; with 30 of 80 loaded it asks for 30..79.
			int nStart = mstrDVListFile.size() + 1;
			LogHelper.d(TAG, "nStart = " + nStart);
			if (nStart > 0)
				nStart -= 1;
			else
				nStart = 0;

			int nListCount = GlobalData.CAMERA_DEVICE.getFileList(nStart, nFileCount - mstrDVListFile.size() - 1,
					strFileList);
			if (nListCount != -1) {
				LogHelper.d(TAG, "nFileCount = " + nListCount);
				String strPath = null;
				strPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
				for (i = 0; i < nListCount; i++) {
					String name = strFileList.get(i);
					if(DeviceType.getCurrentDevice() == DeviceType.Devices.SPORT_CAMERA && GlobalData.CAMERA_DEVICE.isDownloadBigVideo() == false && strFileList.get(i).endsWith(".MP4")){//运动相机不下载大视频时改用LRV
						name = strFileList.get(i).substring(0,strFileList.get(i).length()-3) + "LRV";
					}
					mapInfo.clear();
					PathConnection curPathInfo = new PathConnection();
					curPathInfo.strPath = strPath + name;
					String[] strLisTemp = name.split("/");
					getFileInfo(curPathInfo.strPath, mapInfo);
					String nameTemp = strLisTemp[strLisTemp.length - 1];
					if(nameTemp.contains("LRV")){
						nameTemp = nameTemp.replace("LRV","MP4");
					}
					curPathInfo.name = nameTemp;
					curPathInfo.strDate = mapInfo.get("create");
					curPathInfo.fileDate = getDate(curPathInfo.strDate);
					curPathInfo.date = getIntDate(mapInfo.get("create"));
					String time = mapInfo.get("time");
					if(time!=null && !time.equals("0")) {
						curPathInfo.time = getTime(Integer.parseInt(time));
					}
					// Entries not named .MP4 point strPath at the .THM thumbnail, "A.JPG" giving
					// "A.THM", after the name and metadata were read from the real file.
					if(!strFileList.get(i).endsWith(".MP4")) {
						String thmFileName = strFileList.get(i).substring(0, strFileList.get(i).length() - 4) + ".THM";
						curPathInfo.strPath = strPath + thmFileName;
					}
					curPathInfo.nPathID = mDVPathID ++;
					mstrDVListFile.add(curPathInfo);
				}
				if(mHandler!=null) {
					// getAllFileList works from mFileCount, which this method does not update.
					if (nFileCount > PAGE_FILE_COUNT) {
						getAllFileList();
					} else {
						Message message = mHandler.obtainMessage();
						message.what = HiDefine.PREVIEW_GET_FILE_LIST;
						message.obj = mstrDVListFile;
						mHandler.sendMessage(message);
					}
				}
			}
			strFileList.clear();
			return mstrDVListFile;
		} else {
			mstrPhotoListFile.clear();
			if (GlobalData.localDataPath == null)
				return mstrPhotoListFile;
			String strNewPath = GlobalData.localDataPath.getAbsolutePath() + "/download";
			File file = new File(strNewPath);
			if (!file.exists()) {
				if(!file.mkdir())
					LogHelper.d(TAG, "" + file.getAbsolutePath() + " mkdir failed");
			}
			String type[] = { ".mp4", ".jpg",".lrv"};
			String strDownload[] = file.list(new fileFilter(type));
			if (strDownload == null)
			return mstrPhotoListFile;
			String strPath = file.getAbsolutePath();
			for (int i = 0; i < strDownload.length; i++) {
				PathConnection curPathInfo = new PathConnection();
				curPathInfo.strPath = strPath + "/" + strDownload[i];
				curPathInfo.nPathID = i;
				mstrPhotoListFile.add(curPathInfo);
			}
			return mstrPhotoListFile;
		}
	}

	/**
	 * Removes the first entry with an equal path from the list only; no file is touched.
	 */
	public void deletePhotoFileList(String strPath) {
		for (int i = 0; i < mstrPhotoListFile.size(); i++) {
			if (strPath.equals(mstrPhotoListFile.get(i).strPath)) {
				mstrPhotoListFile.remove(i);
				break;
			}
		}
	}

	/**
	 * Decrementing mFileCount keeps it equal to the camera's count after a deletion there, so
	 * refresh does not see a mismatch.
	 */
	public void deleteDVFileList(String strPath) {
		LogHelper.d(TAG, "strPath = " + strPath);
		for (int i = 0; i < mstrDVListFile.size(); i++) {
			if (strPath.equals(mstrDVListFile.get(i).strPath)) {
				mstrDVListFile.remove(i);
				mFileCount --;
				break;
			}
		}
	}

	/**
	 * Finds the entry by ID with splitHalfSearch and tells the listener before removing it.
	 */
	public void deleteDVFileList(int pathId) {
		int pos = splitHalfSearch(mstrDVListFile, pathId);
		if (pos != -1) {

			if (mFilelistManagerListen != null) {
				mFilelistManagerListen.onRemoveBitmap(pos);
			}
			LogHelper.d(TAG, "remove " + mstrDVListFile.get(pos).strPath);
			mstrDVListFile.remove(pos);
			mFileCount --;
		}
	}

	/**
	 * A camera error or a changed count clears the list and posts obj true. An equal count
	 * compares the camera's newest name (index mFileCount-1) with the first list entry, which
	 * getImageUrl filled newest first. A match posts false and resumes paging; a mismatch clears
	 * and posts true. If the camera does not return exactly one name, or the list is empty,
	 * nothing is posted.
	 */
	private void getLastFile() {
		new Thread() {
			public void run() {
				int nFileCount = GlobalData.CAMERA_DEVICE.getFileCount();
				Message msg = mHandler.obtainMessage();
				msg.what = mFreshState;
				// 有错误
				if (nFileCount < 0) {
					clearFileList();
					msg.obj = true;
					mHandler.sendMessage(msg);
				} else if (mFileCount != nFileCount) {
					msg.obj = true;
					clearFileList();
					mHandler.sendMessage(msg);
				} else {
					ArrayList<String> strFileList = new ArrayList<String>();
					if (mFileCount > 0)
					{
						GlobalData.CAMERA_DEVICE.getFileList(mFileCount -1, mFileCount -1, strFileList);
						if (strFileList.size() == 1 && mstrDVListFile.size() > 0) {
							// The list may hold the .LRV copy, so for MP4 only the name without
							// its extension is matched: "DCIM/A001.MP4" checks for "DCIM/A001.".
							if (!GlobalData.CAMERA_DEVICE.isDownloadBigVideo() && strFileList.get(0).endsWith(".MP4") && mstrDVListFile.get(0).strPath.contains(strFileList.get(0).substring(0, strFileList.get(0).length() - 3))) {
								msg.obj = false;
								getRemainderFileList();
								mHandler.sendMessage(msg);
							} else {
								if (mstrDVListFile.get(0).strPath.contains(strFileList.get(0))) {
									msg.obj = false;
									getRemainderFileList();
								} else {
									msg.obj = true;
									clearFileList();
								}
								mHandler.sendMessage(msg);
							}

						}
					}
					else
					{
						msg.obj = false;
						getRemainderFileList();
						mHandler.sendMessage(msg);
					}
				}

			}

		}.start();

	}

	/**
	 * Works only for paths under the camera download path, and turns them into camera-relative
	 * paths. THM and LRV map to MP4 so metadata comes from the main video. The camera call runs on
	 * a new thread that is joined, so the caller blocks until mapInfo is filled.
	 */
	public void getFileInfo(String strPath,Map<String,String> mapInfo){

		if (strPath == null || GlobalData.CAMERA_DEVICE.getDownloadPath() == null)
			return;
		if(!strPath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath()))
			return;

		strFilePath = strPath.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());
		if(strFilePath.endsWith(".THM") || strFilePath.endsWith(".LRV")){
			strFilePath = strFilePath.substring(0,strFilePath.length()-4)+".MP4";
		}
		LogHelper.d(TAG, "strPath = " + strPath);

		mapFileInfo = mapInfo;
		Thread mThread = new Thread(){
			public void run(){
				getFileInfoThread(mapFileInfo);
			}
		};
		mThread.start();
		try{
			mThread.join();
		}catch (InterruptedException e){
			e.printStackTrace();
		}

	}

	private void getFileInfoThread(Map<String,String> mapInfo){
		GlobalData.CAMERA_DEVICE.getFileInfo(strFilePath,mapInfo);
	}

	/**
	 * These formatters belong to the instance and are reused by every call.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy年M月dd日");
	private SimpleDateFormat numberDateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Reformats a "yyyy/MM/dd HH:mm:ss" string for display; null gives null and a parse failure
	 * gives "".
	 */
	public String getDate(String dateTime){
		if(dateTime == null)
			return null;
		String date = null;
		Date date1 = null;
		try {
			date1 = dateTimeFormat.parse(dateTime);
			date = displayDateFormat.format(date1);
		}catch (Exception e){
			e.printStackTrace();
			date = "";
		}
		return date;
	}

	/**
	 * Same input, returned as a yyyyMMdd number; null or unparseable input gives 0.
	 */
	public int getIntDate(String dateTime){
		if(dateTime == null)
			return 0;
		String date = null;
		Date date1 = null;
		try {
			date1 = dateTimeFormat.parse(dateTime);
			date = numberDateFormat.format(date1);
		} catch (ParseException e) {
			e.printStackTrace();
			date = "0";
		}
		return Integer.parseInt(date);
	}

	private DateFormat minuteSecondFormat =new SimpleDateFormat("mm:ss");
	/**
	 * Seconds are formatted in GMT so no zone offset is added; past an hour the minutes wrap, so
	 * 3725 gives "02:05".
	 */
	public String getTime(int time){

		long timeLong = new Long(time) * 1000;
		minuteSecondFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return minuteSecondFormat.format(timeLong);
	}

	/**
	 * The no-argument form accepts every name and is used to list the cache folders. The typed
	 * form matches the lowercased name against each suffix, so suffixes must be lowercase to ever
	 * match.
	 */
	static class fileFilter implements FilenameFilter {

		private String[] mtype;
		private boolean bGetDir = false;
		public fileFilter(){
			bGetDir = true;
		}
		public fileFilter(String[] type) 
		{
			mtype = type;
		}
		public boolean accept(File dir, String filename) 
		{
			if (bGetDir)
				return true;
			for(String type : mtype)
			{
				if (filename.toLowerCase().endsWith(type)) 
				{
					return true;
				}
			}
			return false;
		}
		
	}
}
