/*
 * Keeps two folders in the app's private file storage and moves files between them and zip
 * archives. The constructor creates the zip and unzip folders, so it must run before either
 * method. zip packs a list of file paths into an archive in the zip folder. unzip extracts an
 * archive's data into one named file in the unzip folder. Both methods return null when any
 * exception is thrown.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.util.Log;

import com.velretix.myprogram.voiceschedule.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUnit {
	public static final String ZIP_DIR = "zipDir";
	public static final String UNZIP_DIR = "unzipDir";
	public static final String EXTEND_NAME = ".zip";
	private static final String LOG_TAG = "VoiceSchedule-ZipUnit";
	private BaseActivity baseActivity;
	private File zipPath;
	private File unzipPath;

	public ZipUnit(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
		// getFileStreamPath resolves the name under the activity's private files directory, and
		// mkdirs creates the folder only when it is missing, so zip and unzip can write into it
		// directly.
		zipPath = baseActivity.getFileStreamPath(ZIP_DIR);
		if (!zipPath.exists()) {
			zipPath.mkdirs();
		}
		unzipPath = baseActivity.getFileStreamPath(UNZIP_DIR);
		if (!unzipPath.exists()) {
			unzipPath.mkdirs();
		}
	}

	public File zip(String files[], String zipFileName) {

		FileInputStream fi = null;
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		int BUFFER = 1024;
		// The extension is added only when absent: "backup" becomes "backup.zip", while
		// "backup.zip" stays unchanged.
		if (!zipFileName.endsWith(EXTEND_NAME)) {
			zipFileName += EXTEND_NAME;
		}
		File zipFile = new File(zipPath, zipFileName);
		try {
			dest = new FileOutputStream((zipFile));
			out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[BUFFER];
			for (int i = 0; i < files.length; i++) {
				Log.v("Compress", "Adding: " + files[i]);
				fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				// The entry name is the text after the last "/", so "/data/x/a.amr" is stored as
				// "a.amr". Two paths with the same base name give the same entry name, which
				// ZipOutputStream rejects with a ZipException, and zip then returns null.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				// Each read fills up to 1024 bytes, and only count bytes are written because the
				// final read of a file is usually shorter than the buffer.
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
				fi.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				fi.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				origin.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				dest.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reached only when no exception was thrown, so a returned File means every input was
		// added.
		Log.d(LOG_TAG, "zip success, file=" + zipFile.getAbsolutePath());
		return zipFile;
	}

	/**
	 * Entry data is written to unzipFileName inside unzipDir, not to the entry's own name. Returns
	 * null on any exception, otherwise whatever ParseFileUnit.checkUnzipFile gives back.
	 */
	public File unzip(String zipFile, String unzipFileName) {
		FileInputStream inputFileStream = null;
		ZipInputStream inputZipStream = null;
		FileOutputStream outputFileStream = null;
		File unzipFile = new File(unzipPath, unzipFileName);
		try {
			inputFileStream = new FileInputStream(zipFile);
			inputZipStream = new ZipInputStream(inputFileStream);
			ZipEntry zipEntry = null;
			// Each entry opens a new FileOutputStream on the same unzipFile, which truncates it,
			// so after the loop the file holds only the last entry's bytes.
			while ((zipEntry = inputZipStream.getNextEntry()) != null) {
				outputFileStream = new FileOutputStream(unzipFile);
				int temp = 0;
				// Bytes are copied one at a time, and read returns -1 at the end of the current
				// entry rather than at the end of the archive.
				while ((temp = inputZipStream.read()) != -1) {
					outputFileStream.write(temp);
				}
				inputZipStream.closeEntry();
				outputFileStream.close();
			}
			inputZipStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				outputFileStream.close();
			} catch (Exception ex) {
			}
			try {
				inputZipStream.close();
			} catch (Exception ex) {
			}
			try {
				inputFileStream.close();
			} catch (Exception ex) {
			}
		}
		Log.d(LOG_TAG, "unzip success, file =" + unzipFile.getAbsolutePath());
		return ParseFileUnit.checkUnzipFile(unzipFile);
	}
}
