/*
 * Gets a local unzipped copy of a Parse-hosted zip. It first looks in the app's unzipDir, and if
 * nothing is there it downloads the ParseFile bytes, writes them to zipDir under zip_name, and
 * unzips them with ZipUnit. On failure it posts a code to the activity's handler and returns null.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.os.Message;

import com.parse.ParseFile;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;

import java.io.File;
import java.io.FileOutputStream;

public class ParseFileUnit {

    /**
     * Errors are never rethrown to callers, so null means that the download, write or unzip
     * failed, or that the unzipped file did not exist.
     */
    public static File getParseFile(BaseActivity context,String zip_name,ParseFile pFile){
        File result = null;
        File f = checkUnzipFile(context, zip_name);
        if(f!=null && f.exists()){
            result = f;
        }else {
            try {
                byte[] data = pFile.getData();
                ZipUnit zipUnit = new ZipUnit(context);
                File zipfolder = context.getFileStreamPath("zipDir");
                File file = new File(zipfolder, zip_name);
                FileOutputStream out =null;
                try {
                    out = new FileOutputStream(file);
                    out.write(data);
                }catch (Exception e){
                    throw e;
                }finally {
                    try {
                        // If the FileOutputStream constructor threw, out is still null here; the
                        // resulting NullPointerException is swallowed, so the original exception
                        // reaches the outer catch.
                        out.close();
                    } catch (Exception e) {
                    }
                }

                File unzippedFile = zipUnit.unzip(file.getAbsolutePath(), zip_name);

                if(unzippedFile.exists()){
                    result = unzippedFile;
                }

            } catch (Exception e) {
                Message message = new Message();
                // When offline, code 102 is sent with a localized message; otherwise code 104
                // carries the exception's message.
                if(!context.hasInternet()){
                    message.what = 102;
                    message.obj = context.getString(R.string.alert_with_UnknownHostException);
                }
                else{
                    message.what = 104;
                    message.obj = e.getMessage();
                }
                context.myHandler.sendMessage(message);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * For a directory, returns its first listed entry. An empty directory or a missing path yields
     * null.
     */
    public static File checkUnzipFile(File file) {
        File result=null;
        if(file.exists()) {
            if (!file.isFile()) {
                File files[] = file.listFiles();
                if (files.length > 0) {
                    result = files[0];
                }
            }else{
                //アンジップされたファイルは、ファイルだったら、そのまま実効可能ファイルで有り。
                result = file;
            }
        }
        return result;
    }





    /**
     * Lookups use unzipDir, while downloaded zips are written to zipDir.
     */
    public static File checkUnzipFile(BaseActivity context,String zipPath){
        File filefold = context.getFileStreamPath("unzipDir");
        File file = new File(filefold,zipPath);
        return checkUnzipFile(file);
    }

}
