/*
 * Shows the photo browser screen: a title bar naming the current album, a drop-down album list
 * that opens and closes by animating its height, and a PhotoChartFragment filling the content
 * area. On creation it registers PhotoBrowserModule through ClassRegistry, listens for album-name
 * and refresh events, then asks for the album names; the reply builds the AlbumAdapter and sizes
 * the list. Picking an album marks it in the shared checkedStates map, retitles the bar and posts
 * a photo-list request with the position. The list's view tag records whether it is meant to be
 * shown or hidden, and finish undoes the registrations made in onCreate.
 */
package com.renvivex.swstclient.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.PhotoBrowserModule;
import com.renvivex.swstclient.adapter.AlbumAdapter;
import com.renvivex.swstclient.fragment.PhotoChartFragment;
import com.renvivex.swstclient.transport.ActivityUtil;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.FragmentUtil;
import com.renvivex.swstclient.upload.UploadManager;

import java.util.HashMap;
import java.util.List;

public class PhotoListActivity extends BaseFunctionActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tag used both to add the fragment and to find it again after the activity is recreated.
     */
    private static final String CHART_FRAGMENT_TAG = "char_fragment";
    private PhotoChartFragment contentFragment;
    private FragmentManager fragmentManager;
    private TextView titleView;
    private ImageView photoBackView;
    private ListView listView;
    private List<String> albums; // 相册名列表
    private AlbumAdapter adapter;
    /**
     * Shared with AlbumAdapter, so flags changed here show up after notifyDataSetChanged; it
     * starts with position 0 checked.
     */
    private HashMap<Integer, Boolean> checkedStates; // 已选中项
    private View layerView; // 遮罩层
    private Drawable showIcon, hideIcon; // 弹出列表闭合图标
    private int itemHeight; // 每个item的高度
    /**
     * Full open height of the drop-down, album count times itemHeight, recomputed whenever the
     * album list changes.
     */
    private int listHeight; // 图片列在列表中的高度
    /**
     * Stored as the list view's tag; the tag flips as soon as a toggle starts, before its
     * animation finishes.
     */
    private final String showTag = "show" , hideTag = "hide" ; // 弹出列表显示标记
    private final int animDuration = 400; // 弹出列表动画时间
    private ValueAnimator listAnimator; // The running list animation, cancelled by the next toggle.
    /**
     * Index of the selected album, used by the refresh handler to keep or clamp the selection.
     */
    private int currentPosition; // 当前合焦的列表位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any list is built because computeListHeight multiplies by it.
        itemHeight = getResources().getDimensionPixelSize(R.dimen.photo_file_list_item_height);
        setContentView(R.layout.activity_photo_list);
        // Registers the module before any PhotoBrowserModule events are posted below.
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), PhotoBrowserModule.class);
        initTitleBar();
        layerView = findViewById(R.id.activity_layer);
        initListView();
        layerView.setVisibility(View.GONE);
        layerView.setOnClickListener(this);
        fragmentManager = getFragmentManager();
        // After recreation the framework has restored the fragment, so it is looked up by tag
        // instead of creating a second instance.
        if (savedInstanceState != null) {
            contentFragment = (PhotoChartFragment) getFragmentManager()
                    .findFragmentByTag(CHART_FRAGMENT_TAG);
        } else {
            contentFragment = PhotoChartFragment.newInstance(getInitialMode());
        }
        FragmentUtil.replaceFragment(R.id.activity_content, fragmentManager, contentFragment,
                CHART_FRAGMENT_TAG);
        // Registered before the album request is posted so the reply is received.
        registerListener(eventListener, PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST,
                PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST);
        postEvent(new EventMessage(PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST), eventListener);
    }

    /**
     * @return initial mode of PhotoChartFragment
     */
    private int getInitialMode() {
        // Mode 2 when the upload manager reports capability 14, otherwise mode 1.
        return UploadManager.getInstance().hasCapability(14) ? 2 : 1;
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_photo_topBar);
    }

    private void initTitleBar() {
        photoBackView = (ImageView) findViewById(R.id.photo_back_imageView);
        titleView = (TextView) findViewById(R.id.photo_title_textView);

        // 加载显示图标
        showIcon = getDrawable(R.drawable.icon_photo_show);
        hideIcon = getDrawable(R.drawable.icon_photo_hide);
        applyShowIcon();

        photoBackView.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    private void applyShowIcon() {
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                showIcon, null);
    }

    private void applyHideIcon() {
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                hideIcon, null);
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.activity_popup_listView);
        checkedStates = new HashMap<Integer, Boolean>();
        checkedStates.put(0, true);
        listView.setOnItemClickListener(this);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list starts collapsed at zero height with the hide tag, matching the height check in
        // toggleList.
        params.height = 0;
        listView.setLayoutParams(params);
        listView.setTag(hideTag);
        applyShowIcon();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean usesTopBar() {
        return true;
    }

    @Override
    protected void onBackPressedAction() {
        // An open drop-down is closed by Back instead of leaving the screen.
        if (listView != null && showTag.equals(listView.getTag())) {
            toggleList();
        } else {
            finish();
        }
    }

    private int computeListHeight(ListView listView) {
        // Example: 5 albums with an item height of 60 px give 300 px. An adapter must already be
        // set.
        return listView.getAdapter().getCount() * itemHeight;
    }

    private void toggleList() {
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        int to;

        // The current height, not the tag, decides the direction, so toggling during an opening
        // animation reverses from the partly open height down to 0.
        final int currentHeight = params.height;
        if (currentHeight > 0) {
            listView.setTag(hideTag);
            to = 0;
        } else {
            listView.setTag(showTag);
            to = listHeight;
        }
        animateListHeight(params, currentHeight, to);
    }

    private void animateListHeight(final ViewGroup.LayoutParams params, int height, int toHeight) {
        // Cancelling the running animator also fires its onAnimationEnd, which reads the tag that
        // toggleList has already switched.
        if (listAnimator != null) {
            listAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofInt(height, toHeight);
        listAnimator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Writing params back through setLayoutParams makes the list lay out again at each
                // animated height.
                params.height = (Integer) valueAnimator.getAnimatedValue();
                listView.setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Icon and overlay change only at the end: hidden restores the open icon and
                // removes the overlay, shown swaps to the close icon and shows the overlay that
                // catches outside taps.
                if (hideTag.equals(listView.getTag())) {
                    applyShowIcon();
                    layerView.setVisibility(View.GONE);
                } else {
                    applyHideIcon();
                    layerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(animDuration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();

    }

    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage eventMessage, Object... args) {
            if (eventMessage.equals(PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST)) {
                // args[0] carries the list of album paths.
                albums = (List<String>) args[0];
                if (albums != null && !albums.isEmpty()) {
                    // The title is the text after the last slash: "/sdcard/DCIM/Camera" gives
                    // "Camera", and a name without a slash is shown whole because lastIndexOf
                    // returns -1.
                    titleView.setText(albums.get(0).substring(albums.get(0).lastIndexOf('/') + 1));

                    adapter = new AlbumAdapter(PhotoListActivity.this, albums, checkedStates);
                    listView.setAdapter(adapter);
                    listHeight = computeListHeight(listView);
                    layerView.setVisibility(View.GONE);
                }
            } else if (eventMessage.equals(PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST)) {
                // Refreshes that arrive before the first album list has built the adapter are
                // ignored.
                if (adapter != null) {
                    albums = (List<String>) args[0];
                    adapter.updateAlbums(albums);
                    listHeight = computeListHeight(listView);
                    // 如果当前已被删除，将当前合焦置成最后一个
                    if (currentPosition >= albums.size()) {
                        // Example: with 4 albums and position 3 selected, a deletion leaves 3
                        // albums, so position 2 is selected instead.
                        selectAlbum(albums.size() - 1);
                    } else {
                        selectAlbum(currentPosition);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the overlay or the title both toggle the list, so a tap outside the open
            // list closes it.
            case R.id.activity_layer:
            case R.id.photo_title_textView:
                toggleList();
                break;
            case R.id.photo_back_imageView:
                onBackPressedAction();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Selection happens before the collapse; the fragment's selection is cleared because it
        // belonged to the previous album.
        selectAlbum(position);
        toggleList();
        if (contentFragment != null) {
            contentFragment.clearSelection();
        }
    }

    private void selectAlbum(int position) {
        // 更新选中信息
        for (Integer integer : checkedStates.keySet()) {
            // Every key already in the map is reset to false so only one position stays checked;
            // keys are added here but never removed.
            checkedStates.put(integer, false);
        }
        checkedStates.put(position, true);
        adapter.notifyDataSetChanged();
        // Title and photo request are skipped when no albums are loaded, while the checked flags
        // and analytics still update.
        if (albums != null && !albums.isEmpty()) {
            // 更新标题
            currentPosition = position;
            titleView.setText(albums.get(position).substring(albums.get(position).lastIndexOf('/') + 1));
            // Asks the module for the photos of this album, passing the position.
            postEvent(new EventMessage(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST), position);
        }
        Analytics.trackEvent("client_photo_change_album");
    }

    @Override
    public void finish() {
        // Nulls the listener field, then the unregister and ACTION_REMOVE undo the registrations
        // made in onCreate.
        eventListener = null;
        unregisterListener(PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST, PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), PhotoBrowserModule.class);
        ActivityUtil.release();
        super.finish();
    }
}
