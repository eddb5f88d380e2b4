/*
 * Shows the device's pictures and videos as two swipeable three-column grids in a ViewPager, with
 * page 0 for pictures and page 1 for videos, plus a select mode for sharing or deleting several
 * items. Below Android R the lists hold file paths read from disk. From R on they hold MediaStore
 * entries opened by URI, and each branch picks one of the two by SDK level. Each page keeps its
 * own select mode and a boolean array indexed like its list. A background thread extracts video
 * thumbnails and durations, which the UI thread appends so the video grid grows as extraction
 * proceeds, and refreshFileList restarts it after each reload.
 */
package app.drarorio.earpick_vga.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.util.FileUtil;
import app.drarorio.earpick_vga.util.TransformUtil;
import app.drarorio.earpick_vga.util.UIUtil;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AlbumActivity";

    /**
     * Media types double as ViewPager page indices: 0 is the picture page and 1 the video page.
     * That is why switchPage and refreshUI compare page numbers against these constants. They are
     * also passed to FileUtil to pick which media to list or delete.
     */
    private static final int MEDIA_TYPE_PICTURE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * Number of grid columns. columnWidth is the screen width divided by this, so a 1080 px wide
     * screen gives 360 px cells, used for picture crops and for the video frame size below R.
     */
    private static final int COLUMN_NUM = 3;

    ConstraintLayout root;
    ViewPager viewPager;
    Button selectButton;
    Button selectAllButton;
    View selectBar;
    View operationBar;
    TextView selectNumText;
    View slider;
    GridView pictureGridView;
    GridView videoGridView;
    LayoutInflater inflater;
    List<GridView> pages;
    /**
     * The path lists are filled only below Android R, and the MediaStore lists only from R on, so
     * each of a pair stays null on the other SDK range.
     */
    List<String> picturePaths;
    List<String> videoPaths;
    List<FileUtil.MediaStoreFile> videoFiles;
    List<FileUtil.MediaStoreFile> pictureFiles;
    /**
     * thumbnails and videoDurations grow in step, with one entry per video processed so far in
     * list order. They are only touched on the UI thread, and their size is the video grid's item
     * count.
     */
    List<Bitmap> thumbnails;
    List<String> videoDurations;
    int screenWidth;
    int columnWidth;
    MediaGridViewAdapter pictureGridViewAdapter;
    MediaGridViewAdapter videoGridViewAdapter;

    /**
     * Selection flags, one per list entry and indexed by grid position. refreshFileList replaces
     * each with a fresh all-false array of the new list's length.
     */
    boolean[] pictureSelect;
    boolean[] videoSelect;
    /**
     * Each page has its own select mode, so which bars are shown depends on the current page (see
     * refreshUI).
     */
    boolean pictureSelectMode;
    boolean videoSelectMode;
    /**
     * Counts of true flags, recomputed by countSelected. The delete button uses them to decide
     * whether to ask for confirmation at all.
     */
    int pictureSelectNum;
    int videoSelectNum;

    /**
     * Built once in onCreate. Its message is set with the current count each time it is shown.
     */
    AlertDialog deleteDialog;

    VideoMetaDataExtractThread metaDataExtractThread;

    /**
     * Background worker that fills thumbnails and videoDurations for the video grid. It sleeps on
     * its own monitor while done is true. restart() begins a fresh pass and kill() ends the loop.
     * The lists back the grid, so they are changed on the UI thread only, in the order posted.
     */
    private class VideoMetaDataExtractThread extends Thread {
        /**
         * running ends the loop, done means no pass is needed so the worker waits, and restartFlag
         * asks the next step to clear the lists and any pass under way to stop. restart(), kill()
         * and the locked blocks in run() change them under this object's lock.
         */
        boolean running;
        boolean done;
        boolean restartFlag;
        /**
         * Notifying the adapter makes the grid reread getCount, which for videos is
         * thumbnails.size(), so new cells appear as entries are added.
         */
        Runnable refreshVideoList = new Runnable() {
            @Override
            public void run() {
                videoGridViewAdapter.notifyDataSetChanged();
            }
        };

        /**
         * Adds one video's thumbnail and duration together, so a cell and its video keep the same
         * position. An unreadable video still has its cell, with null for what could not be read.
         */
        void addVideo( final Bitmap thumbnail, final String duration ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    thumbnails.add( thumbnail );
                    videoDurations.add( duration );
                    refreshVideoList.run();
                }
            } );
        }

        /**
         * The worker starts idle: done is true, so run() waits until the first restart().
         */
        VideoMetaDataExtractThread() {
            running = false;
            done = true;
            restartFlag = false;
        }

        @Override
        public void run() {
            running = true;
            while( running ) {
                // Nothing to extract, so the thread blocks until restart() or kill() calls notify
                // on this same object. done is checked under that lock, so no notify is missed.
                synchronized( this ) {
                    if( done ) {
                        //  after being woken up, re-check running and done
                        try { wait(); continue; }
                        catch( InterruptedException e ) { e.printStackTrace(); }
                    }
                }

                // Both lists are cleared together at the start of a pass, so a thumbnail and its
                // duration keep the same index. The flag is taken under the lock restart() sets it
                // under, so a restart arriving meanwhile is not lost.
                synchronized( this ) {
                    if( restartFlag ) {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                thumbnails.clear();
                                videoDurations.clear();
                            }
                        } );
                        restartFlag = false;
                    }
                }

                // Below R, videos are read from filesystem paths with
                // FFmpegMediaMetadataRetriever. From R on, each MediaStore entry is opened through
                // the content resolver and read with the platform MediaMetadataRetriever.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                    for( String path : videoPaths ) {
                        // A restart() during the pass stops it early. The next loop iteration then
                        // clears the lists and starts over from the new list.
                        if( restartFlag ) break;

                        // A file that no longer exists still gets a cell, with a null thumbnail
                        // and duration, so grid positions keep matching videoPaths and
                        // videoSelect.
                        File videoFile = new File( path );
                        Bitmap thumbnail = null;
                        String duration = null;
                        if( videoFile.exists() ) {
                            FFmpegMediaMetadataRetriever metaDataRetriever = new FFmpegMediaMetadataRetriever();
                            try {
                                // The frame is scaled to one grid column wide and three quarters
                                // as tall. For example, columnWidth 360 gives 360 / 4 * 3 = 270,
                                // so the frame is 360x270.
                                //Initialise the data source for the MediaMetadataRetriever using the file
                                metaDataRetriever.setDataSource( videoFile.getPath() );
                                //Collect the first frame of the media
                                thumbnail = metaDataRetriever.getScaledFrameAtTime( 0, columnWidth, columnWidth / 4 * 3 );

                                duration = TransformUtil.ms2sec( metaDataRetriever.extractMetadata( "duration" ) );
                            }
                            catch( Exception e ) {
                                // A video the retriever cannot read is kept, and shown without a
                                // thumbnail or duration.
                                e.printStackTrace();
                            }
                            finally {
                                //Release the resources held by this metaDataRetriever since it is no longer necessary
                                metaDataRetriever.release();
                            }
                        }

                        addVideo( thumbnail, duration );
                    }
                } else {
                    for( FileUtil.MediaStoreFile file : videoFiles ) {
                        if( restartFlag ) break;

                        Bitmap thumbnail = null;
                        String duration = null;
                        // The retriever and the descriptor are closed however the reading ends.
                        try( ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor( file.getUri(), "r" );
                             MediaMetadataRetriever retriever = new MediaMetadataRetriever() ) {
                            retriever.setDataSource( descriptor.getFileDescriptor() );
                            // From R on, the frame is a fixed 160x120 rather than scaled to the
                            // column. It is taken at time 0 with OPTION_CLOSEST, so the frame
                            // nearest the start is used and not only a sync frame.
                            thumbnail = retriever.getScaledFrameAtTime( 0, MediaMetadataRetriever.OPTION_CLOSEST, 160, 120 );
                            duration = TransformUtil.ms2sec( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
                        }
                        catch( Exception e ) {
                            e.printStackTrace();
                            // An unreadable MediaStore video is kept, and shown without a
                            // thumbnail or duration.
                        }
                        addVideo( thumbnail, duration );
                    }
                }
                // If a restart arrived during the pass, done stays false so the loop runs another
                // full pass instead of going idle. Checked under the lock restart() holds.
                synchronized( this ) {
                    if( !restartFlag )
                        done = true;
                }
            }
        }

        /**
         * Called from refreshFileList after the video list is replaced, so the next pass reads the
         * new list. Setting done to false keeps the worker from waiting again. restartFlag makes
         * it clear the old entries first and breaks off any pass under way.
         */
        void restart() {
            synchronized( this ) {
                done = false;
                restartFlag = true;
                notify();
            }
        }

        /**
         * An idle worker is woken and exits. A pass under way does not check running, so it
         * finishes first, and the loop ends at its next check.
         */
        void kill() {
            synchronized( this ) {
                running = false;
                notify();
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_album );

        // Above Lollipop the window draws the system bar backgrounds itself, with a translucent
        // navigation bar.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
        }

        // Created before the worker starts, since both addVideo and the clearing step write to
        // them.
        thumbnails = new ArrayList<>();
        videoDurations = new ArrayList<>();

        // Index 0 of the returned size is taken as the width. columnWidth is a third of it.
        int[] screenSize = UIUtil.getScreenSize( this );
        screenWidth = screenSize[0];
        columnWidth = screenWidth / COLUMN_NUM;

        //  find views
        root = findViewById( R.id.root );
        selectButton = findViewById( R.id.btn_select );
        selectAllButton = findViewById( R.id.btn_select_all );
        selectBar = findViewById( R.id.bar_select );
        operationBar = findViewById( R.id.bar_operation );
        selectNumText = findViewById( R.id.txt_select_num );

        slider = findViewById( R.id.slider );

        // The worker must exist and be running before refreshFileList(MEDIA_TYPE_VIDEO) below,
        // which calls restart() on it.
        metaDataExtractThread = new VideoMetaDataExtractThread();
        metaDataExtractThread.start();

        inflater = LayoutInflater.from( this );

        // One listener serves both dialog buttons, and which tells them apart.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Deletion acts on the page currently shown. It walks that page's
                        // selection array and deletes each entry whose flag is set, by path below
                        // R or through FileUtil.deleteFile from R on.
                        int currentPage = viewPager.getCurrentItem();
                        switch(currentPage) {
                            case 0:
                                for( int i = 0; i != pictureSelect.length; i++ ) {
                                    if( pictureSelect[i] ) {
                                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                                            File pictureFile = new File( picturePaths.get( i ) );
                                            if( pictureFile.exists() )
                                                pictureFile.delete();
                                        }
                                        else {
                                            FileUtil.deleteFile( AlbumActivity.this, pictureFiles.get( i ), MEDIA_TYPE_PICTURE );
                                        }
                                    }
                                }
                                // After deleting, select mode is turned off and the list is
                                // reloaded, which also gives a new all-false selection array and,
                                // for videos, restarts thumbnail extraction. The adapter is then
                                // notified so the grid drops the deleted cells and hides the
                                // checkboxes.
                                pictureSelectMode = false;
                                refreshFileList( MEDIA_TYPE_PICTURE );
                                pictureGridViewAdapter.notifyDataSetChanged();
                                break;
                            case 1:
                                for( int i = 0; i != videoSelect.length; i++ ) {
                                    if( videoSelect[i] ) {
                                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                                            File videoFile = new File( videoPaths.get( i ) );
                                            if( videoFile.exists() )
                                                videoFile.delete();
                                        }
                                        else {
                                            FileUtil.deleteFile( AlbumActivity.this, videoFiles.get( i ), MEDIA_TYPE_VIDEO );
                                        }
                                    }
                                }
                                videoSelectMode = false;
                                refreshFileList( MEDIA_TYPE_VIDEO );
                                videoGridViewAdapter.notifyDataSetChanged();
                                break;
                        }

                        //  UI: exit select mode
                        selectNumText.setVisibility( View.INVISIBLE );
                        selectBar.setVisibility( View.INVISIBLE );
                        operationBar.setVisibility( View.INVISIBLE );
                        selectButton.setVisibility( View.VISIBLE );
                        break;
                    // Cancel only closes the dialog, and the selection is kept.
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder( this );
        confirmDialogBuilder.setPositiveButton( R.string.delete, onClickListener )
                .setNegativeButton( R.string.cancel, onClickListener );
        deleteDialog = confirmDialogBuilder.create();

        //  get picture and video files
        refreshFileList( MEDIA_TYPE_PICTURE );
        refreshFileList( MEDIA_TYPE_VIDEO );

        //  initialize picture grid view and adapter
        pictureGridView = (GridView) inflater.inflate( R.layout.media_page, viewPager );
        pictureGridViewAdapter = new MediaGridViewAdapter( MEDIA_TYPE_PICTURE );
        pictureGridView.setAdapter( pictureGridViewAdapter );
        // Both grids use the same adapter and listener classes, told apart by the media type
        // passed in.
        pictureGridView.setOnItemClickListener( new MediaClickListener( MEDIA_TYPE_PICTURE ) );
        pictureGridView.setOnItemLongClickListener( new MediaLongClickListener( MEDIA_TYPE_PICTURE) );

        //  initialize video grid view and adapter
        videoGridView = (GridView) inflater.inflate( R.layout.media_page, viewPager );
        videoGridViewAdapter = new MediaGridViewAdapter( MEDIA_TYPE_VIDEO );
        videoGridView.setAdapter( videoGridViewAdapter );
        videoGridView.setOnItemClickListener( new MediaClickListener( MEDIA_TYPE_VIDEO ) );
        videoGridView.setOnItemLongClickListener( new MediaLongClickListener( MEDIA_TYPE_VIDEO ) );

        // The pager shows these two prebuilt grids. Their order makes page 0 pictures and page 1
        // videos, matching the media type constants.
        pages = new ArrayList<>();
        pages.add( pictureGridView );
        pages.add( videoGridView );
        viewPager = findViewById( R.id.viewpager );
        // instantiateItem returns the grid itself as the page key, which is why isViewFromObject
        // can compare by identity.
        viewPager.setAdapter( new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public void destroyItem( ViewGroup container, int position, Object object ) {
                container.removeView( pages.get( position ) );
            }

            @Override
            public Object instantiateItem( ViewGroup container, int position ) {
                container.addView( pages.get( position ) );
                return pages.get( position );
            }

            @Override
            public boolean isViewFromObject( View view, Object object ) {
                return view == object;
            }
        } );
        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
                // Moves the tab indicator along with the swipe. horizontalBias runs from 0.2 on
                // page 0 to 0.8 on page 1, so halfway between them, position 0 with offset 0.5
                // gives 0.2 + 0.6 * 0.5 = 0.5.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
                params.horizontalBias = 0.2f + 0.6f * ( position + positionOffset );
                slider.setLayoutParams( params );
            }

            @Override
            public void onPageSelected( int position ) {
                // Each page keeps its own select mode, so the bars are redrawn for the page now
                // shown.
                refreshUI( position );
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        } );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Stops the video worker along with the activity. An idle worker exits as soon as it
            // is woken.
            metaDataExtractThread.kill();
            Thread.sleep( 20 );
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches clicks by view id, covering the back, select, select-all, cancel, share and
     * delete buttons and the two page tabs.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick( View v ) {
        int id = v.getId();
        if( id == R.id.btn_back ) {
            finish();
        }
        else if( id == R.id.btn_select ) {
            //  clicked select mode button
            selectButton.setVisibility( View.INVISIBLE );
            operationBar.setVisibility( View.VISIBLE );
            selectBar.setVisibility( View.VISIBLE );
            selectNumText.setVisibility( View.VISIBLE );

            // Recounting first makes the number text and the select-all label reflect the current
            // page's flags.
            countSelected( viewPager.getCurrentItem() );

            // Select mode is turned on only for the page shown. Its adapter is notified so every
            // cell draws its checkbox layer.
            if( viewPager.getCurrentItem() == 0 ) {
                pictureSelectMode = true;
                pictureGridViewAdapter.notifyDataSetChanged();
            }
            else {
                videoSelectMode = true;
                videoGridViewAdapter.notifyDataSetChanged();
            }
        }
        else if( id == R.id.btn_select_all ) {
            selectAll();
        }
        else if( id == R.id.btn_cancel ) {
            selectNumText.setVisibility( View.INVISIBLE );
            selectBar.setVisibility( View.INVISIBLE );
            operationBar.setVisibility( View.INVISIBLE );
            selectButton.setVisibility( View.VISIBLE );
            // Cancel clears only the current page's flags and mode, and the other page keeps its
            // state.
            if( viewPager.getCurrentItem() == 0 ) {
                pictureSelectMode = false;
                Arrays.fill( pictureSelect, false );
                pictureGridViewAdapter.notifyDataSetChanged();
            }
            else {
                videoSelectMode = false;
                Arrays.fill( videoSelect, false );
                videoGridViewAdapter.notifyDataSetChanged();
            }
        }
        else if( id == R.id.btn_share ) {
            shareMedia();
        }
        else if( id == R.id.btn_delete ) {
            // The dialog is only shown when something is selected on the current page, with the
            // count in its message. Otherwise a toast reports that nothing is selected.
            switch( viewPager.getCurrentItem() ) {
                case 0:
                    if( pictureSelectNum > 0 ) {
                        deleteDialog.setMessage( getString( R.string.alert_delete, pictureSelectNum ) );
                        deleteDialog.show();
                    }
                    else {
                        Toast.makeText( this, getString( R.string.alert_no_file_selected ), Toast.LENGTH_SHORT ).show();
                    }
                    break;
                case 1:
                    if( videoSelectNum > 0 ) {
                        deleteDialog.setMessage( getString( R.string.alert_delete, videoSelectNum ) );
                        deleteDialog.show();
                    }
                    else {
                        Toast.makeText( this, getString( R.string.alert_no_file_selected ), Toast.LENGTH_SHORT ).show();
                    }
                    break;
            }
        }
        else if( id == R.id.txt_picture ) {
            switchPage( MEDIA_TYPE_PICTURE );
        }
        else if( id == R.id.txt_video ) {
            switchPage( MEDIA_TYPE_VIDEO );
        }
    }

    /**
     * Shows the select bars and count when the given page is in select mode, and the plain select
     * button otherwise. pageNum is compared with the media type constants because they equal the
     * page indices.
     */
    private void refreshUI( int pageNum ) {
        if( ( pageNum == MEDIA_TYPE_PICTURE && pictureSelectMode ) || ( pageNum == MEDIA_TYPE_VIDEO && videoSelectMode ) ) {
            selectNumText.setVisibility( View.VISIBLE );
            selectBar.setVisibility( View.VISIBLE );
            selectButton.setVisibility( View.INVISIBLE );
            operationBar.setVisibility( View.VISIBLE );
            countSelected( pageNum );
        }
        else {
            selectNumText.setVisibility( View.INVISIBLE );
            selectBar.setVisibility( View.INVISIBLE );
            selectButton.setVisibility( View.VISIBLE );
            operationBar.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Does nothing when the page is already shown. Otherwise it scrolls smoothly to the page and
     * updates the bars for it directly, as well as through the pager's onPageSelected callback.
     */
    private void switchPage( int pageNum ) {
        if( viewPager.getCurrentItem() == pageNum )
            return;

        viewPager.setCurrentItem( pageNum, true );

        refreshUI( pageNum );
    }

    /**
     * Reloads one media list from FileUtil, as paths below R or MediaStore entries from R on, and
     * replaces its selection array with an all-false one of the same length, so old flags never
     * point at shifted entries. The count is then recomputed, which gives zero. For videos the
     * worker is restarted so thumbnails and durations are rebuilt for the new list.
     */
    private void refreshFileList( int mediaType ) {
        if( mediaType == MEDIA_TYPE_PICTURE ) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                picturePaths = FileUtil.getFilePaths( MEDIA_TYPE_PICTURE );
                pictureSelect = new boolean[picturePaths.size()];
            }
            else {
                pictureFiles = FileUtil.getMediaStoreFiles( this, MEDIA_TYPE_PICTURE );
                pictureSelect = new boolean[pictureFiles.size()];
            }
            countSelected( MEDIA_TYPE_PICTURE );
        }
        if( mediaType == MEDIA_TYPE_VIDEO ) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                videoPaths = FileUtil.getFilePaths( MEDIA_TYPE_VIDEO );
                videoSelect = new boolean[videoPaths.size()];
            }
            else {
                videoFiles = FileUtil.getMediaStoreFiles( this, MEDIA_TYPE_VIDEO );
                if( videoFiles == null )
                    Log.e( TAG, "VIDEO NULL" );
                else
                    Log.d( TAG, "video non null" );
                videoSelect = new boolean[videoFiles.size()];
            }
            countSelected( MEDIA_TYPE_VIDEO );
            metaDataExtractThread.restart();
        }
    }

    /**
     * Toggles the current page between all selected and none selected: every flag becomes true
     * unless all are already selected. With 3 of 5 selected, 3 < 5 holds and all five are set.
     * With 5 of 5, the test is false and all are cleared. An empty list leaves nothing to fill.
     */
    private void selectAll() {
        switch( viewPager.getCurrentItem() ) {
            case MEDIA_TYPE_PICTURE:
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                    Arrays.fill( pictureSelect, pictureSelectNum < picturePaths.size() );
                else
                    Arrays.fill( pictureSelect, pictureSelectNum < pictureFiles.size() );
                pictureGridViewAdapter.notifyDataSetChanged();
                countSelected( MEDIA_TYPE_PICTURE );
                break;
            case MEDIA_TYPE_VIDEO:
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                    Arrays.fill( videoSelect, videoSelectNum < videoPaths.size() );
                else
                    Arrays.fill( videoSelect, videoSelectNum < videoFiles.size() );
                videoGridViewAdapter.notifyDataSetChanged();
                countSelected( MEDIA_TYPE_VIDEO );
                break;
        }
    }

    /**
     * Counts the true flags for one media type, stores the count in the matching field, and
     * updates the select-all label and the number text. The label reads unselect all only when
     * every entry is selected and the list is not empty, which agrees with the test in selectAll.
     * The number text uses separate strings for zero, one and more, so a count of 4 gives
     * select_num_plural with 4.
     */
    private void countSelected( int mediaType ) {
        boolean[] selector = ( mediaType == MEDIA_TYPE_PICTURE ) ? pictureSelect : videoSelect;
        int count = 0;
        for( int i = 0; i != selector.length; i++ ) {
            if( selector[i] ) count++;
        }
        if( mediaType == MEDIA_TYPE_PICTURE ) {
            pictureSelectNum = count;
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                if( pictureSelectNum == picturePaths.size() && picturePaths.size() > 0 )
                    selectAllButton.setText( R.string.unselect_all );
                else
                    selectAllButton.setText( R.string.select_all );
            }
            else {
                if( pictureSelectNum == pictureFiles.size() && pictureFiles.size() > 0 )
                    selectAllButton.setText( R.string.unselect_all );
                else
                    selectAllButton.setText( R.string.select_all );
            }
        }
        else {
            videoSelectNum = count;
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                if( videoSelectNum == videoPaths.size() && videoPaths.size() > 0 )
                    selectAllButton.setText( R.string.unselect_all );
                else
                    selectAllButton.setText( R.string.select_all );
            }
            else {
                if( videoSelectNum == videoFiles.size() && videoFiles.size() > 0 )
                    selectAllButton.setText( R.string.unselect_all );
                else
                    selectAllButton.setText( R.string.select_all );
            }
        }

        if( count == 0 )
            selectNumText.setText( getString( R.string.select_num_none ) );
        else if( count == 1 )
            selectNumText.setText( getString( R.string.select_num_one ) );
        else
            selectNumText.setText( getString( R.string.select_num_plural, count ) );
    }

    /**
     * Adapter for one grid, chosen by type. The picture grid counts its full list, while the video
     * grid counts only the thumbnails extracted so far, so video cells appear one by one as the
     * worker adds them.
     */
    private class MediaGridViewAdapter extends BaseAdapter {
        int type;

        MediaGridViewAdapter( int type ) {
            this.type = type;
        }

        @Override
        public int getCount() {
            //  videos show up only once their thumbnails have been extracted
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                return type == MEDIA_TYPE_PICTURE ? picturePaths.size() : thumbnails.size();
            else
                return type == MEDIA_TYPE_PICTURE ? pictureFiles.size() : thumbnails.size();
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        /**
         * Position maps straight to the list index, because the video worker adds entries in list
         * order.
         */
        @Override
        public Object getItem( int position ) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                return type == MEDIA_TYPE_PICTURE ? picturePaths.get( position ) : videoPaths.get( position );
            else
                return type == MEDIA_TYPE_PICTURE ? pictureFiles.get( position ) : videoFiles.get( position );
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // Cells are recycled, so each call sets every view that varies, including hiding the
            // select layer outside select mode, so a reused cell does not keep an old check state.
            if( convertView == null )
                convertView = inflater.inflate( R.layout.grid_item_media, null );

            if( type == MEDIA_TYPE_PICTURE ) {
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                    // Picasso loads each picture and crops it to a square one column wide, such as
                    // 360x360 for 360 px columns. It loads from the file path below R or from the
                    // MediaStore URI from R on.
                    Picasso.with( AlbumActivity.this )
                            .load( new File( picturePaths.get( position ) ) )
                            .resize( columnWidth, columnWidth )
                            .centerCrop().into( (ImageView) convertView.findViewById( R.id.image_thumbnail ) );
                }
                else {
                    Picasso.with( AlbumActivity.this )
                            .load( pictureFiles.get( position ).getUri() )
                            .resize( columnWidth, columnWidth )
                            .centerCrop().into( (ImageView) convertView.findViewById( R.id.image_thumbnail ) );
                }

                if( pictureSelectMode ) {
                    convertView.findViewById( R.id.layer_select ).setVisibility( View.VISIBLE );
                    ( (CheckBox) convertView.findViewById( R.id.checkbox ) ).setChecked( pictureSelect[position] );
                    convertView.findViewById( R.id.shadow_selected ).setVisibility( pictureSelect[position] ? View.VISIBLE : View.INVISIBLE );
                }
                else
                    convertView.findViewById( R.id.layer_select ).setVisibility( View.INVISIBLE );
            }
            else if( type == MEDIA_TYPE_VIDEO ) {
                // A video cell shows its extracted frame and duration, either of which may be null
                // when the video could not be read.
                convertView.findViewById( R.id.layer_video ).setVisibility( View.VISIBLE );
                ( (ImageView) convertView.findViewById( R.id.image_thumbnail ) ).setImageBitmap( thumbnails.get( position ) );
                ( (TextView) convertView.findViewById( R.id.txt_duration ) ).setText( videoDurations.get(position) );

                if( videoSelectMode ) {
                    convertView.findViewById( R.id.layer_select ).setVisibility( View.VISIBLE );
                    ( (CheckBox) convertView.findViewById( R.id.checkbox ) ).setChecked( videoSelect[position] );
                    convertView.findViewById( R.id.shadow_selected ).setVisibility( videoSelect[position] ? View.VISIBLE : View.INVISIBLE );
                }
                else
                    convertView.findViewById( R.id.layer_select ).setVisibility( View.INVISIBLE );
            }

            return convertView;
        }
    }

    /**
     * In select mode a tap toggles the item's flag and updates the tapped cell in place, without a
     * full adapter refresh. Otherwise it opens the item in PictureActivity or VideoActivity,
     * passing a path extra below R and a uri extra from R on.
     */
    private class MediaClickListener implements AdapterView.OnItemClickListener {
        int type;

        MediaClickListener( int type ) {
            this.type = type;
        }

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            switch( type ) {
                case MEDIA_TYPE_PICTURE:
                    if( pictureSelectMode ) {
                        pictureSelect[position] = !pictureSelect[position];
                        ( (CheckBox) view.findViewById( R.id.checkbox ) ).setChecked( pictureSelect[position] );
                        view.findViewById( R.id.shadow_selected ).setVisibility( pictureSelect[position] ? View.VISIBLE : View.INVISIBLE );
                        countSelected( MEDIA_TYPE_PICTURE );
                    }
                    else {
                        Intent intent = new Intent( AlbumActivity.this, PictureActivity.class );
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                            intent.putExtra( "path", picturePaths.get( position ) );
                        else
                            intent.putExtra( "uri", pictureFiles.get( position ).getUri() );
                        startActivity( intent );
                    }
                    break;
                case MEDIA_TYPE_VIDEO:
                    if( videoSelectMode ) {
                        videoSelect[position] = !videoSelect[position];
                        ( (CheckBox) view.findViewById( R.id.checkbox ) ).setChecked( videoSelect[position] );
                        view.findViewById( R.id.shadow_selected ).setVisibility( videoSelect[position] ? View.VISIBLE : View.INVISIBLE );
                        countSelected( MEDIA_TYPE_VIDEO );
                    }
                    else {
                        Intent intent = new Intent( AlbumActivity.this, VideoActivity.class );
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                            intent.putExtra( "path", videoPaths.get( position ) );
                        else
                            intent.putExtra( "uri", videoFiles.get( position ).getUri() );
                        startActivity( intent );
                    }
                    break;
            }
        }
    }

    /**
     * A long press enters select mode with the pressed item already selected, and does nothing
     * else while select mode is on. It returns true in every case, so the event is consumed and no
     * regular click follows.
     */
    private class MediaLongClickListener implements AdapterView.OnItemLongClickListener {
        int type;

        MediaLongClickListener( int type ) {
            this.type = type;
        }

        @Override
        public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
            switch( type ) {
                case MEDIA_TYPE_PICTURE:
                    if( !pictureSelectMode ) {
                        //  UI: enter select mode
                        selectButton.setVisibility( View.INVISIBLE );
                        operationBar.setVisibility( View.VISIBLE );
                        selectBar.setVisibility( View.VISIBLE );
                        selectNumText.setVisibility( View.VISIBLE );

                        // The flag is set and counted before select mode is turned on, so the
                        // first redraw already shows this item checked and counted.
                        pictureSelect[position] = true;
                        countSelected( type );

                        pictureSelectMode = true;
                        pictureGridViewAdapter.notifyDataSetChanged();
                    }
                    break;
                case MEDIA_TYPE_VIDEO:
                    if( !videoSelectMode ) {
                        //  enter select mode
                        selectButton.setVisibility( View.INVISIBLE );
                        operationBar.setVisibility( View.VISIBLE );
                        selectBar.setVisibility( View.VISIBLE );
                        selectNumText.setVisibility( View.VISIBLE );

                        videoSelect[position] = true;
                        countSelected( type );

                        videoSelectMode = true;
                        videoGridViewAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Builds a share intent from the selected items of the current page. Below R, each selected
     * file that exists becomes a URI: through FileProvider on N and later, with the package name
     * plus .fileprovider as authority, or as a plain file URI before N. Missing files are skipped.
     * From R on, the MediaStore URIs are used as they are.
     */
    private void shareMedia() {
        Intent shareIntent = new Intent( );
        ArrayList<Uri> uris = new ArrayList<>();

        int pageNum = viewPager.getCurrentItem();
        String type = ( pageNum == 0 ) ? "image/*" : "video/*";
        List<String> paths = ( pageNum == 0 ) ? picturePaths : videoPaths;
        List<FileUtil.MediaStoreFile> files = ( pageNum == 0 ) ? pictureFiles : videoFiles;
        boolean[] selection = ( pageNum == 0 ) ? pictureSelect : videoSelect;

        for( int i = 0; i != selection.length; i++ ) {
            if( selection[i] ) {
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                    File file = new File( paths.get( i ) );
                    if( file.exists() ) {
                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile( this, getPackageName() + ".fileprovider", file ) : Uri.fromFile( file );
                        uris.add( uri );
                    } else {
                        continue;
                    }
                }
                else
                    uris.add( files.get( i ).getUri() );
            }
        }

        // With nothing to share, no chooser is opened.
        if( uris.isEmpty() )
            return;

        // Several items are sent as ACTION_SEND_MULTIPLE with a URI list, and a single item as
        // ACTION_SEND with one stream. On the video page a toast is also shown when more than one
        // item is shared.
        if( uris.size() > 1 ) {
            shareIntent.setAction( Intent.ACTION_SEND_MULTIPLE );
            shareIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );

            if( pageNum == 1 )
                Toast.makeText( this, getString( R.string.alert_share_one_video_at_once ), Toast.LENGTH_SHORT ).show();
        }
        else {
            shareIntent.setAction( Intent.ACTION_SEND );
            shareIntent.putExtra( Intent.EXTRA_STREAM, uris.get( 0 ) );
        }
        shareIntent.setType( type );
        // The read and write grant flags let the receiving app open the shared URIs.
        shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

        startActivity( Intent.createChooser( shareIntent, getString( R.string.share_to ) ) );
    }
}
