/*
 * Shows a remote desktop stream on a TextureView that a ScreenRenderer draws into, with frames
 * arriving through pushFrame. Touches on the texture are clamped to screenRect and forwarded to
 * ImageTouchHandler along with the last reported video size. The quit button, toolbar items and
 * connecting overlay communicate only by posting EventMessages on the EventBus. The first pushed
 * frame posts SUCCESS and reveals the toolbar, and stopStream stops and releases the renderer.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.RemoteDesktopHandler;
import com.renvivex.swstclient.render.ScreenRenderer;
import com.renvivex.swstclient.helper.touch.ImageTouchHandler;
import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.transport.Analytics;

public class RemoteScreenView extends RelativeLayout
        implements View.OnTouchListener, ScreenRenderer.RendererListener {
    private TextureView textureView;
    private ScreenRenderer screenRenderer;
    private View keyBackView;
    private RemoteScreenBtnGroupView buttonGroupView;
    private Button quitButton;
    private RemoteDesktopConnectingView connectingView;
    private ImageTouchHandler touchMapper;
    /**
     * Mirrors the keyboard view's state; toggleKeyboard flips it and any touch-down on the screen
     * clears it.
     */
    private boolean keyboardShown;
    /**
     * Set once by the first pushed frame so SUCCESS is posted and the toolbar shown only a single
     * time.
     */
    private boolean mirrorStarted;
    /**
     * Holds the video size reported by onVideoSizeChanged, not a touch position; it is passed to
     * the touch handler on every event.
     */
    private Point touchPoint = new Point();
    /**
     * The same instance is given to the renderer's canvas as its display rect, and clampEvent
     * reads its bounds.
     */
    private RectF screenRect = new RectF();
    private KeyBoardView keyBoardView;

    public RemoteScreenView(@NonNull Context context) {
        this(context, null);
    }

    public RemoteScreenView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteScreenView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The renderer must exist before initViews, which attaches the canvas to the TextureView;
        // the touch handler is wired to that canvas afterwards.
        initController(context);
        initViews(context);
        touchMapper = new ImageTouchHandler(context);
        touchMapper.setCanvas(screenRenderer.getCanvas());
        screenRenderer.getCanvas().setDisplayRect(screenRect);
    }

    private void initController(@NonNull Context context) {
        screenRenderer = new ScreenRenderer();
        // Initial 1:1 aspect and 1080x1920 size apply until the renderer reports a real video
        // size.
        screenRenderer.setAspectRatio(1, 1);
        screenRenderer.setVideoSize(1080, 1920);
        screenRenderer.setListener(this);
        screenRenderer.start();
        screenRenderer.setBackgroundColor(context.getResources().getColor(R.color.black_33));
    }

    private void initViews(@NonNull Context context) {
        inflate(context, R.layout.remote_screen_container_layout, this);
        keyBoardView = findViewById(R.id.screen_keyboard_view);
        buttonGroupView = findViewById(R.id.remote_screen_tools_views);
        quitButton = findViewById(R.id.controlled_quit_button);
        quitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.QUIT));
                Analytics.trackEvent("client_desktop_mirror_stop");
            }
        });

        // Both runnables are posted to the same queue and run in order, so the toolbar ends up
        // INVISIBLE until the first frame calls showToolbar.
        showToolbar();
        hideToolbar();

        textureView = findViewById(R.id.textureView);
        screenRenderer.getCanvas().setTarget(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Only the first availability hands over the surface; later size changes update
                // the size alone.
                screenRenderer.setSurfaceTexture(surface);
                screenRenderer.setSurfaceSize(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                screenRenderer.setSurfaceSize(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureView.setOnTouchListener(this);
        keyBackView = findViewById(R.id.remote_screen_key_back);

        // Each tool button's tag is used as the event name and must be a String, otherwise the
        // cast throws.
        buttonGroupView.setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new EventMessage((String) v.getTag()));
            }
        });

        connectingView = findViewById(R.id.remote_screen_connecting_view);
        // Tapping the connecting overlay cancels: it posts the same QUIT as the quit button but
        // records a separate analytics event.
        connectingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.QUIT));
                Analytics.trackEvent("client_desktop_mirror_cancel");
            }
        });
    }

    public void toggleKeyboard() {
        if (keyboardShown) {
            keyboardShown = false;
            hideKeyboard();
        } else {
            keyboardShown = true;
            showKeyboard();
        }
        // The analytics event is recorded on every toggle, whether showing or hiding.
        Analytics.trackEvent("client_desktop_mirror_keyboard");
    }

    private void showKeyboard() {
        keyBoardView.show();
    }

    private void hideKeyboard() {
        keyBoardView.hide();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any new touch on the screen closes an open keyboard before the touch is forwarded.
        if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardShown) {
            hideKeyboard();
            keyboardShown = false;
        }
        // The event is altered in place by clampEvent; returning true keeps the rest of the
        // gesture coming to this listener.
        touchMapper.onTouch(keyBackView, clampEvent(event, screenRect), touchPoint);
        return true;
    }

    public void showConnecting() {
        connectingView.setVisibility(VISIBLE);
        // Toolbar items stay disabled while the connecting overlay is up and are re-enabled by
        // hideConnecting.
        buttonGroupView.setItemsEnable(false);
    }

    public void hideConnecting() {
        connectingView.setVisibility(GONE);
        buttonGroupView.setItemsEnable(true);
    }

    public boolean setKeyboardEnabled(boolean enable) {
        return keyBoardView.setKeyboardEnabled(enable);
    }

    private void hideToolbar() {
        // Posted so the visibility change runs on the UI thread after the current message.
        buttonGroupView.post(new Runnable() {
            @Override
            public void run() {
                buttonGroupView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showToolbar() {
        buttonGroupView.post(new Runnable() {
            @Override
            public void run() {
                buttonGroupView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Mutates the given event rather than copying it. Example: rect 0..1080 by 0..1920, touch at
     * (1200, -5) becomes (1080, 0).
     */
    private MotionEvent clampEvent(MotionEvent event, RectF rect) {
        float x = event.getX();
        float y = event.getY();
        if (x < rect.left) {
            x = rect.left;
        } else if (x > rect.right) {
            x = rect.right;
        }

        if (y < rect.top) {
            y = rect.top;
        } else if (y > rect.bottom) {
            y = rect.bottom;
        }

        event.setLocation(x, y);
        return event;
    }

    @Override
    public void onVideoSizeChanged(int x, int y) {
        touchPoint.x = x;
        touchPoint.y = y;
    }

    public void pushFrame(FrameData frame) {
        // The first frame marks the mirror as started, which is why the toolbar hidden during init
        // appears now.
        if (!mirrorStarted) {
            EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.SUCCESS));
            mirrorStarted = true;
            showToolbar();
        }
        if (screenRenderer != null) {
            screenRenderer.drawFrame(frame);
        }
    }

    public void stopStream() {
        if (screenRenderer != null) {
            screenRenderer.stop();
            screenRenderer.release();
        }
    }
}
