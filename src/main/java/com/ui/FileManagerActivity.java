/*
 * Browses one folder of camera recordings or photos on external storage, showing its files in both
 * a grid and a list built from the same entry maps. onCreate reads the start folder and a type
 * ("record", "picture", "phone_record" or other) from the intent, and getFileDirectory fills three
 * index-aligned lists (names, paths and filesList), then rebuilds both adapters over filesList.
 * Taps open a folder, the player or the photo viewer; long presses lead to rename or delete
 * dialogs, which change files on disk and then reload or trim the lists. A full wake lock is held
 * from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.player.PlayerActivity;
import com.talrinex.smarp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity {

    private ListView listView;
    /**
     * names, paths and filesList are parallel: index i of each describes the same item, including
     * the ".." entry at index 0 below the root, so a click position indexes all three and every
     * removal must hit all three at the same index.
     */
    private List<String> names;
    private List<String> paths;
    /**
     * Icons by index: 0 for the ".." folder entry, 1 for files of non-picture types, 2 for picture
     * files.
     */
    private int[] fileImg ={R.drawable.directory,R.drawable.def_video_img,R.drawable.def_photo_img};
    /**
     * Folder the browser treats as its top: getFileDirectory adds no ".." entry when showing it,
     * and a successful rename returns the view here.
     */
    private String rootPath="";
    private List<Map<String, Object>> filesList;
    private String download_path = Environment.getExternalStorageDirectory()+"/CHIMED Cam";
    private String filename = "";
    /**
     * Folder type from the intent's "type" extra; it picks titles, icons, thumbnail paths and the
     * rename target folder under external storage.
     */
    private String gl_type;

    FileOutputStream output = null;
    private ImageView mImageNoData;
    private SimpleAdapter simpleAdapter;
    GridView gridView;
    private SimpleAdapter simpleAdapter_grid;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Creates and acquires the lock only when none is held, so repeated onStart calls don't stack
     * acquisitions; the lock keeps the screen fully on.
     */
    private void acquireWakeLock(){
        if(mWakeLock == null){
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Releasing and then nulling the field lets the next acquireWakeLock create a fresh lock; the
     * isHeld check skips a lock that is no longer held.
     */
    private void releaseWakeLock(){
        if (mWakeLock!=null && mWakeLock.isHeld()){
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        // Clearing the flag ends the LoadImage worker loop at its next check.
        gl_isLoadImage = false;
    }
    /**
     * Shared between the UI thread and the LoadImage worker as a stop signal.
     */
    boolean gl_isLoadImage = false;
    /**
     * Walks filesList on a background thread and, for each entry, works out a thumbnail path from
     * its "path" value by type; the loop runs to the end or until onStop clears gl_isLoadImage.
     * The grid adapter is then notified through runOnUiThread, since adapter changes must happen
     * on the UI thread.
     */
    private void LoadImage() {
        if(filesList != null ){
            gl_isLoadImage = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0 ;i<filesList.size() && gl_isLoadImage;i++){
                        Map<String, Object> filesMap = new HashMap<>();
                        if(gl_type.equals("picture")){
                            filesMap.put("bitmap", BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img));
                            filesMap.put("thumbnailPath", filesList.get(i).get("path"));
                        }else if(gl_type.equals("record")){
                            // For "/a/rec/clip.mp4" the split gives "", "a", "rec" and "clip.mp4";
                            // the name becomes "clip.jpg" and the loop below rebuilds "/a/rec/",
                            // so the result is "/a/rec/thumbnail/clip.jpg". replace swaps every
                            // "avi" or "mp4" in the name, not only the extension.
                            String[] tmpPathArray = ((String)filesList.get(i).get("path")).split("/");
                            String thumbnailName = "" ;
                            if(tmpPathArray[tmpPathArray.length-1].contains(".avi")){
                                thumbnailName = tmpPathArray[tmpPathArray.length-1].replace("avi","jpg");
                            }else if(tmpPathArray[tmpPathArray.length-1].contains(".mp4")){
                                thumbnailName = tmpPathArray[tmpPathArray.length-1].replace("mp4","jpg");
                            }
                            String finalPath = "";
                            for (int arrayInt=0;arrayInt<tmpPathArray.length-1;arrayInt++){
                                finalPath+=(tmpPathArray[arrayInt]+"/");
                            }
                            finalPath +="thumbnail/"+thumbnailName;
                            Log.d("FileTag","final path ="+finalPath);
                            filesMap.put("thumbnailPath", finalPath);
                        }else if(gl_type.equals("protect")){
                            String[] tmpPathArray = ((String)filesList.get(i).get("path")).split("/");
                            // Protected files map only "avi" to "jpg"; any other extension keeps
                            // its name.
                            String thumbnailName =  tmpPathArray[tmpPathArray.length-1].replace("avi","jpg");
                            String finalPath = "";
                            for (int arrayInt=0;arrayInt<tmpPathArray.length-1;arrayInt++){
                                finalPath+=(tmpPathArray[arrayInt]+"/");
                            }
                            finalPath +="thumbnail/"+thumbnailName;
                            Log.d("FileTag","final path ="+finalPath);
                            filesMap.put("thumbnailPath", finalPath);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            simpleAdapter_grid.notifyDataSetChanged();
                        }
                    });
                }
            });
            t.start();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the runtime to collect garbage once the activity is torn down; the call is only a
        // hint.
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_manager);
        init();
        names = new ArrayList<String>();
        paths = new ArrayList<String>();
        // Default start folder, replaced by the "filePath" extra; getStringExtra gives null when
        // that extra is absent, and getFileDirectory then only clears the lists and shows the
        // no-data image.
        rootPath = Environment.getExternalStorageDirectory()+"/CHIMED Cam";
        try {
            rootPath = getIntent().getStringExtra("filePath");
        }catch (Exception e){

        }
        Log.d("DirTag", "rootPath12 =" + rootPath);
        // The start folder is rootPath itself, so the first listing has no ".." entry.
        getFileDirectory(rootPath);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes paths directly because paths is filled in the same order as
                // filesList, which backs the grid.
                File file = new File(paths.get(position));
                // Entries the app can't read are ignored without any feedback.
                if (file.canRead()) {
                    if (file.isDirectory()) {
                        Log.d("DirTag", "getFileDirectory1 ="+paths.get(position));
                        // Also covers the ".." entry, whose path is the parent folder, so tapping
                        // it moves up one level.
                        getFileDirectory(paths.get(position));
                    } else {
                        // Extensions are matched with contains, so a name with ".avi" anywhere in
                        // it counts as a video.
                        if (paths.get(position).contains(".avi")||paths.get(position).contains(".mp4")){
                            Intent intent=new Intent(FileManagerActivity.this,PlayerActivity.class);
                            intent.putExtra("playFile",paths.get(position));
                            startActivity(intent);
                            // Passing 0, 0 switches to the player without an animation.
                            overridePendingTransition(0, 0);
                        }else if(paths.get(position).contains(".jpg")){
                            Intent i = new Intent(FileManagerActivity.this,PhotoShowActivity.class);
                            i.putExtra("filename", paths.get(position));
                            startActivity(i);
                        }
                    }
                }
            }
        });
        // Returning true consumes the long press so no click follows it.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openOptionDialog(position);
                return true;
            }
        });
        // A long press in the list goes straight to the rename dialog, without the option dialog
        // the grid shows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openRenameDialog(getString(R.string.rename), "",position);
                return true;
            }
        });

        // Same as the grid handler, but only ".avi" files open in the player here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = new File(paths.get(position));
                if (file.canRead()) {
                    if (file.isDirectory()) {
                        getFileDirectory(paths.get(position));
                    } else {
                        if (paths.get(position).contains(".avi")){
                            Intent intent=new Intent(FileManagerActivity.this,PlayerActivity.class);
                            intent.putExtra("playFile",paths.get(position));
                            startActivity(intent);
                        }else if(paths.get(position).contains(".jpg")){
                            Intent i = new Intent(FileManagerActivity.this,PhotoShowActivity.class);
                            i.putExtra("filename", paths.get(position));
                            startActivity(i);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows Rename, Delete and Cancel for the entry at position; Delete passes that entry's "path"
     * from filesList, the same index the dialog was opened with.
     */
    private void openOptionDialog(final int position) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(R.string.select_mode_title);
        View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
        TextView txt_message =(TextView)choose_view.findViewById(R.id.text_message);
        txt_message.setText(R.string.select_mode_message);
        builder.setView(choose_view);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openRenameDialog(getString(R.string.rename), "",position);
            }
        });
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteRecordFile(filesList.get(position).get("path").toString(),position);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Touches outside the dialog don't close it; only a button does.
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Prefills the editor with the current base name and, on OK, refuses an unchanged, blank or
     * taken name before calling renameFile; the extension is kept apart and reattached there, so
     * the user can't change it.
     */
    private void openRenameDialog(String title, String message, final int position) {
        Log.d("filetag","openRenameDialog position ="+position);
        final String filePath = paths.get(position);
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        View choose_view = getLayoutInflater().inflate(R.layout.rename_dialog, null);
        final EditText edt_rename =(EditText)choose_view.findViewById(R.id.edt_rename);
        // EmojiFilter screens what can be typed into the new name.
        edt_rename.setFilters(new InputFilter[]{new EmojiFilter(this)});
        String[] tmpSplit = filePath.split("/");
        // The name splits at its last dot, which stays with the extension: "clip.avi" gives "clip"
        // and ".avi", "a.b.avi" gives "a.b" and ".avi", and a name without a dot gives "".
        final String fileName = tmpSplit[tmpSplit.length-1];
        final int dot = fileName.lastIndexOf('.');
        final String[] tmpSplitName = dot < 0 ? new String[] { fileName, "" }
                : new String[] { fileName.substring(0, dot), fileName.substring(dot) };
        edt_rename.setText(tmpSplitName[0]);
        builder.setView(choose_view);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Compares against the base name alone: typing "clip" for "clip.avi" shows the
                // please-input-another-name toast.
                if(tmpSplitName[0].equals(edt_rename.getText().toString())){
                    Toast.makeText(FileManagerActivity.this,getString(R.string.please_input_another_name),Toast.LENGTH_SHORT).show();
                }else {
                    // This existence check looks for the typed name with no extension in the
                    // type's folder under external storage; renameFile separately checks the name
                    // with its extension in the file's own folder.
                    File tmpNewNameFile = new File(Environment.getExternalStorageDirectory() + "/CHIMED Cam/" + gl_type + "/" + edt_rename.getText().toString());
                    if (tmpNewNameFile.exists()) {
                        Toast.makeText(FileManagerActivity.this, getString(R.string.please_input_another_name), Toast.LENGTH_SHORT).show();
                    } else if (edt_rename.getText().toString().trim().equals("")) {
                        Toast.makeText(FileManagerActivity.this, getString(R.string.please_input_another_name), Toast.LENGTH_SHORT).show();
                    } else {
                        // Passes the base name and the extension apart so renameFile can rebuild
                        // both the old and new full names.
                        boolean res = renameFile(gl_type, tmpSplitName[0], edt_rename.getText().toString(), tmpSplitName[1], filePath);
                        if (res) {
                            Toast.makeText(FileManagerActivity.this, getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                            // Reloads from rootPath, not the folder on screen, so a rename in a
                            // subfolder lands back at the root.
                            getFileDirectory(rootPath);
                        } else {
                            Toast.makeText(FileManagerActivity.this, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Renames oldName+extension to newName+extension in the folder holding path, then the matching
     * .jpg in the type's thumbnail folder. Returns false when the folder or source is missing or
     * the target already exists; the outcome of the thumbnail rename does not affect the return
     * value.
     */
    public static boolean renameFile(String pathType,String oldName,String newName,String extension,String path){
        Log.d("FileTag","path 1="+Environment.getExternalStorageDirectory() + "/CHIMED Cam/" + pathType);
        String[] tmpPathName = path.split("/");
        String finalPath ="/";
        // For "/sdcard/x/clip.avi" the split gives "", "sdcard", "x", "clip.avi", and the loop
        // builds "///sdcard/x"; java.io.File collapses repeated slashes, so dir is "/sdcard/x".
        for (int i=0;i<tmpPathName.length-1;i++){
            finalPath+=("/"+tmpPathName[i]);
        }
        Log.d("FileTag","path 2="+finalPath);
        File dir = new File(finalPath);
        // The thumbnail folder is fixed by pathType under external storage, whatever folder path
        // itself lies in.
        File thumbnailDir = new File(Environment.getExternalStorageDirectory() + "/CHIMED Cam/" + pathType+"/thumbnail/");
        boolean res = false;
        if (dir.exists()) {
            File from = new File(dir, oldName+extension);
            File thumFrom = new File(thumbnailDir,oldName+".jpg");

            File to = new File(dir, newName+extension);
            File thumto = new File(thumbnailDir,newName+".jpg");
            // An existing target stops the rename, so no file is overwritten.
            if (to.exists()){
                res = false;

            }else if (from.exists()){
                // renameTo reports failure by returning false rather than throwing, and that value
                // becomes the result.
                res = from.renameTo(to);
                // Keep the thumbnail name in step with the renamed file
                if(thumbnailDir.exists() && res){
                    thumFrom.renameTo(thumto);
                }
            }
        }
        return res;
    }
    /**
     * Binds the views, reads the type with "record" as default when the extras lack that key, sets
     * the title from it, and creates the empty filesList; onCreate must call this before
     * getFileDirectory, which needs filesList, the views and gl_type.
     */
    private void init() {
        gridView = (GridView) findViewById(R.id.gridView);
        TextView title_text = (TextView) findViewById(R.id.title_text);
        try {
            gl_type = getIntent().getExtras().getString("type","record");
        }catch (Exception e){

        }
        // Any type other than the three named values gets the protected-files title.
        if(gl_type.equals("record")){
            title_text.setText(getString(R.string.phone_record_file));
        }else if(gl_type.equals("picture")){
            title_text.setText(getString(R.string.phone_photo_file));
        }else if(gl_type.equals("phone_record")){
            title_text.setText(getString(R.string.phone_video_file));
        }else{
            title_text.setText(getString(R.string.phone_protect_file));
        }
        ImageView title_icon =(ImageView)findViewById(R.id.title_icon);
        title_icon.setVisibility(View.VISIBLE);
        title_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dirtag", "File Exit");
                FileManagerActivity.this.finish();
            }
        });

        filesList = new ArrayList<Map<String, Object>>();

        listView = (ListView) findViewById(R.id.listView);
        mImageNoData = (ImageView) findViewById(R.id.image_no_data);
    }

    /**
     * Rebuilds the three parallel lists for filePath and replaces both adapters; the no-data image
     * shows first and hides once any entry is added. A null path or a missing folder leaves the
     * lists empty and the previous adapters set.
     */
    private void getFileDirectory(String filePath) {
        Log.d("DirTag", "getFileDirectory START");
        filesList.clear();
        if (mImageNoData != null) {
            mImageNoData.setVisibility(View.VISIBLE);
        }
        names.clear();
        paths.clear();
        Log.d("DirTag", "getFileDirectory START 1");
        if (filePath != null) {
            Log.d("DirTag", "getFileDirectory START 2"+filePath);
            File file = new File(filePath);
            if (file.exists()) {
                File[] files = file.listFiles();
                try {
                    // File sorts by path name; a null array from listFiles makes sort throw, and
                    // the catch lets the null check below handle it.
                    Arrays.sort(files);
                    Log.d("FileTag","sort00000000");
                }catch (Exception e){
                }
                // Parent-directory entry when below the root
                if (!filePath.equals(rootPath)) {
                    Map<String, Object> filesMap = new HashMap<String, Object>();
                    names.add("..");
                    // The parent path is what a click on ".." passes back into getFileDirectory.
                    paths.add(new File(filePath).getParent());
                    filesMap.put("image", fileImg[0]);
                    filesMap.put("text", "..");
                    filesList.add(filesMap);
                    if (mImageNoData != null) {
                        mImageNoData.setVisibility(View.GONE);
                    }
                }
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {

                        getFolderSize(files[i]);

                        // Only regular files get entries, so subfolders are not listed.
                        if (files[i].isFile()) {
                            Map<String, Object> filesMap = new HashMap<String, Object>();
                            names.add(files[i].getName());
                            paths.add(files[i].getPath());
                            if (files[i].isDirectory()) {
                                filesMap.put("image", fileImg[0]);
                            } else if (files[i].isFile()) {
                                if(gl_type.equals("picture")){
                                    filesMap.put("image", fileImg[2]);
                                }else{
                                    filesMap.put("image", fileImg[1]);
                                }
                            }
                            filesMap.put("text", files[i].getName());
                            filesMap.put("path", files[i].getPath());

                            String tmpThumPath = files[i].getParent();
                            // Video types look for a same-named thumbnail with "jpg" in a
                            // "thumbnail" folder beside the file: "/r/clip.avi" gives
                            // "/r/thumbnail/clip.jpg". Pictures use the file itself as their
                            // thumbnail.
                            if(gl_type.equals("record") || gl_type.equals("protect") ||gl_type.equals("phone_record") ){
                                if(files[i].getName().contains("avi")){
                                    tmpThumPath += "/thumbnail/"+files[i].getName().replace("avi","jpg");
                                }else if(files[i].getName().contains("mp4")){
                                    tmpThumPath += "/thumbnail/"+files[i].getName().replace("mp4","jpg");
                                }
                            }else{
                                tmpThumPath =tmpThumPath +"/"+ files[i].getName();
                            }
                            filesMap.put("thumbnailpath", tmpThumPath);
                            filesList.add(filesMap);

                            if (mImageNoData != null) {
                                mImageNoData.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int widthPixels = metrics.widthPixels;
                // The grid adapter binds "image" and "text", then getView replaces the image:
                // Picasso loads the thumbnail scaled to 320 by 180 when that file exists, or the
                // type's default drawable otherwise.
                simpleAdapter_grid = new SimpleAdapter(this, filesList,
                        R.layout.item_grid_view_phone_file,
                        new String[] { "image", "text" }, new int[] {
                        R.id.img_phone_file, R.id.txt_file_name }) {
                    @Override
                    public View getView(final int position, View convertView,
                                        ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView txt_file_name = (TextView) v
                                .findViewById(R.id.txt_file_name);
                        ImageView img_phone_file = (ImageView) v
                                .findViewById(R.id.img_phone_file);
                        txt_file_name.setText((String) filesList.get(position).get("text"));
                        File f = new File((String)filesList.get(position).get("thumbnailpath"));
                        if(f.exists()){
                            Picasso.with(FileManagerActivity.this).load(f).resize(320,180).into(img_phone_file);
                        }else{
                            int tmpRes;
                            if(gl_type.equals("picture")){
                                tmpRes = R.drawable.def_photo_img;
                            }else {
                                tmpRes = R.drawable.def_video_img;
                            }
                            Picasso.with(FileManagerActivity.this).load(tmpRes).into(img_phone_file);
                        }

                        return v;
                    }
                };
                // The list adapter shows a delete button only for names containing ".avi" or
                // ".jpg"; the button deletes the row at its position.
                simpleAdapter = new SimpleAdapter(this, filesList, R.layout.file_list_adapter,
                        new String[]{"image", "text"}, new int[]{R.id.image,R.id.text})
                {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        ImageView b = (ImageView)v.findViewById(R.id.del_btn);
                        TextView tv = (TextView)v.findViewById(R.id.text);
                        if(tv.getText().toString().contains(".avi")||tv.getText().toString().contains(".jpg")){
                            b.setVisibility(View.VISIBLE);
                        } else {
                            b.setVisibility(View.GONE);
                        }
                        // The listener is set again on each bind, so a recycled row deletes the
                        // position it now shows.
                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                deleteRecordFile(filesList.get(position).get("path").toString(),position);
                            }
                        });
                        return v;
                    }
                };
                listView.setAdapter(simpleAdapter);
                gridView.setAdapter(simpleAdapter_grid);
                Log.d("DirTag", "getFileDirectory END");
            }
        }
    }
    /**
     * Sums byte lengths by recursion: a plain file gives its own length, a folder the total of
     * everything beneath it.
     */
    public static long getFolderSize(File f){
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }
    /**
     * Returns a filtered copy at half width and height, so 640 by 360 becomes 320 by 180; null
     * gives null.
     */
    private static Bitmap small(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }
    /**
     * Gives p_start as a whole percent of p_end, rounded by NumberFormat: 1 of 3 gives 33.3 and so
     * 33, 2 of 3 gives 66.7 and so 67. p_end must not be zero, as the formatted text is then no
     * number and Integer.valueOf throws.
     */
    private int percent(int p_start, int p_end) {
        float p = ((float) p_start / (float) p_end) * 100;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        String result = nf.format(p);
        return Integer.valueOf(result);
    }

    /**
     * Deletes the file at filePath and then drops position from all three lists together and
     * notifies both adapters; nothing changes when the file is already gone.
     */
    private void deleteRecordFile(String filePath, int position){
        File file = new File(filePath);
        if(file.exists()){
            // Pictures are skipped here because their "thumbnailpath" is the file itself, which is
            // deleted just below.
            if(!gl_type.equals("picture")){
                String tmpThumbPath = (String)filesList.get(position).get("thumbnailpath");
                File f = new File(tmpThumbPath);
                if(f.exists()){
                    f.delete();
                }
            }
            file.delete();
            // Removing the same index from each list keeps them aligned for later clicks and
            // dialogs.
            filesList.remove(position);
            paths.remove(position);
            names.remove(position);
            simpleAdapter_grid.notifyDataSetChanged();
            simpleAdapter.notifyDataSetChanged();
        }
    }
}
