/*
 * Shows a full-screen WebView that loads a server address stored in shared preferences, or a
 * built-in default, with an error panel stacked over it and hidden until needed. onCreate styles
 * the window, reads the stored address, builds the views, asks for the microphone permission and
 * then loads the page. A page's microphone request is granted at once when RECORD_AUDIO is already
 * held; otherwise it waits in pendingPermissionRequest until onRequestPermissionsResult answers
 * it. The mainFrameFailed flag is shared by loadServerUrl, the WebViewClient and onBackPressed,
 * and decides whether a finished load may hide the error panel. A long press on the page, or the
 * link on the error panel, opens a dialog that saves a new address and reloads.
 */
package top.syne.emorob;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    // 默认的远端服务器地址
    public static final String DEFAULT_SERVER_URL = "https://hub.example"; 

    /**
     * Used both for the startup request and for a request raised by a page;
     * onRequestPermissionsResult acts only when the code matches.
     */
    private static final int PERMISSION_REQ_CODE = 1001;
    
    private WebView webView;
    private SharedPreferences prefs;
    private static final String PREFS_NAME = "EmoRobClientPrefs";
    private static final String KEY_SERVER_URL = "server_url";
    private String currentServerUrl;
    private FrameLayout rootContainer;
    private LinearLayout errorView;
    private TextView errorText;
    /**
     * Holds one page audio request while the system permission dialog is open; a newer request
     * overwrites an older one that is still waiting.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Set when the main document fails and cleared before each new load or back navigation,
     * because onPageFinished also fires after a failure and must then leave the error panel
     * visible.
     */
    private boolean mainFrameFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 切换到沉浸式全屏交互体验
        setupImmersiveWindow();

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The stored address takes priority; the default is used only when nothing has been saved
        // yet.
        currentServerUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);

        // initViews must run before loadServerUrl, because it creates the webView that
        // loadServerUrl calls loadUrl on.
        initViews();
        checkAndRequestPermissions();
        loadServerUrl(currentServerUrl);
    }

    private void setupImmersiveWindow() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置状态栏和底部导航栏为深色背景，文字为白色
        int colorDark = Color.parseColor("#0b0f19");
        window.setStatusBarColor(colorDark);
        window.setNavigationBarColor(colorDark);

        View decorView = window.getDecorView();
        // 强制白色文本/图标（由于状态栏是深色背景，应该使用浅色图标，即去除LIGHT_STATUS_BAR标志）
        int oldVis = decorView.getSystemUiVisibility();
        // Clears only the light-status-bar bit and keeps the other visibility flags, so icons are
        // drawn light on the dark bar.
        oldVis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(oldVis);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initViews() {
        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Color.parseColor("#0b0f19"));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); // 本地存储
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // 允许自动播放
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setBackgroundColor(Color.parseColor("#0b0f19"));

        // 拦截浏览器弹窗：自动授予麦克风权限
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Runs on the UI thread, so the pending-request field and the permission dialog
                // are handled on the same thread as onRequestPermissionsResult.
                runOnUiThread(() -> {
                    boolean hasAudio = false;
                    // Only audio capture is looked for; a request that lacks it, for example
                    // camera only, falls through to deny.
                    for (String res : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                            hasAudio = true;
                            break;
                        }
                    }

                    if (hasAudio) {
                        if (hasMicPermission()) {
                            // Grants audio capture alone, even when the page also asked for other
                            // resources in the same request.
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        } else {
                            pendingPermissionRequest = request;
                            ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    PERMISSION_REQ_CODE
                            );
                        }
                    } else {
                        request.deny();
                    }
                });
            }
        });

        // 网页加载客户端（加载成功/失败状态管理）
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 主页面加载失败时也会回调此处，保留错误视图
                if (!mainFrameFailed) hideError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // 仅处理主页面的加载失败
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showError("无法连接到伴侣中枢服务器: " + currentServerUrl);
                }
            }
        });

        // 长按页面打开服务器配置对话框
        webView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the WebView's default long-press handling
            // does not also run.
            showServerConfigDialog();
            return true;
        });

        // The WebView is added before the error panel; a FrameLayout draws later children on top,
        // so the panel covers the page whenever it is visible.
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // 构建极简错误视图
        setupErrorView();

        setContentView(rootContainer);
    }

    private void setupErrorView() {
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.parseColor("#0b0f19"));
        // Padding and margins here are raw pixels, while setTextSize(float) is in sp, so spacing
        // does not scale with text size.
        errorView.setPadding(40, 40, 40, 40);
        errorView.setVisibility(View.GONE);

        errorText = new TextView(this);
        errorText.setTextColor(Color.parseColor("#f8fafc"));
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        errorText.setText("无法连接到伴侣中枢服务器");
        errorView.addView(errorText);

        TextView retryBtn = new TextView(this);
        retryBtn.setText("点击重新连接");
        retryBtn.setTextColor(Color.parseColor("#ffffff"));
        retryBtn.setTextSize(15);
        retryBtn.setBackgroundColor(Color.parseColor("#6366f1")); // 靛紫色
        retryBtn.setPadding(36, 18, 36, 18);
        retryBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.topMargin = 40;
        retryBtn.setLayoutParams(btnParams);
        // Hides the panel first; loadServerUrl then clears mainFrameFailed, and a new main-frame
        // failure shows the panel again.
        retryBtn.setOnClickListener(v -> {
            hideError();
            loadServerUrl(currentServerUrl);
        });
        errorView.addView(retryBtn);

        // 替换服务器的低调链接
        TextView switchBtn = new TextView(this);
        switchBtn.setText("更换服务器地址");
        switchBtn.setTextColor(Color.parseColor("#a5b4fc"));
        switchBtn.setTextSize(14);
        switchBtn.setPadding(20, 20, 20, 20);
        switchBtn.setOnClickListener(v -> showServerConfigDialog());
        LinearLayout.LayoutParams swParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        swParams.topMargin = 20;
        switchBtn.setLayoutParams(swParams);
        errorView.addView(switchBtn);

        rootContainer.addView(errorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    private void showError(String message) {
        // The null checks allow these calls before setupErrorView has created the panel.
        if (errorText != null) errorText.setText(message);
        if (errorView != null) errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        if (errorView != null) errorView.setVisibility(View.GONE);
    }

    private void loadServerUrl(String url) {
        // Null, empty or whitespace-only input falls back to the default, so a value of only
        // spaces loads DEFAULT_SERVER_URL.
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_SERVER_URL;
        }
        // The trimmed value is stored before loading, so the error message, the retry button and
        // the dialog all use the address that was actually loaded.
        currentServerUrl = url.trim();
        mainFrameFailed = false;
        webView.loadUrl(currentServerUrl);
    }

    // -------------- 权限与交互处理 --------------
    private boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkAndRequestPermissions() {
        if (!hasMicPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            // Only the first result is read, because every request here asks for RECORD_AUDIO
            // alone; an empty results array, which is returned when the dialog is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The startup request leaves this field null, so its result grants or denies nothing
            // here.
            if (pendingPermissionRequest != null) {
                if (granted) {
                    pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    pendingPermissionRequest.deny();
                    Toast.makeText(this, "麦克风权限被拒绝，无法使用实时语音功能", Toast.LENGTH_LONG).show();
                }
                // Cleared after answering, so a later result cannot answer the same page request a
                // second time.
                pendingPermissionRequest = null;
            }
        }
    }

    // -------------- 服务器设置对话框 --------------
    private void showServerConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("配置伴侣中枢服务器");

        final EditText input = new EditText(this);
        input.setHint("https://hub.example");
        input.setText(currentServerUrl);
        input.setSingleLine(true);
        int padding = 50;
        input.setPadding(padding, padding, padding, padding);
        builder.setView(input);

        builder.setPositiveButton("保存并连接", (dialog, which) -> {
            String newUrl = input.getText().toString().trim();
            // Blank input is ignored; the dialog still closes, and the address and page stay as
            // they were.
            if (!newUrl.isEmpty()) {
                currentServerUrl = newUrl;
                // apply() writes to storage in the background; the field is already updated, so
                // the reload below uses the new address straight away.
                prefs.edit().putString(KEY_SERVER_URL, currentServerUrl).apply();
                loadServerUrl(currentServerUrl);
                Toast.makeText(this, "已切换服务器至: " + currentServerUrl, Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNeutralButton("重置为默认", (dialog, which) -> {
            // The default is written to preferences explicitly, so the next launch also starts
            // with it.
            currentServerUrl = DEFAULT_SERVER_URL;
            prefs.edit().putString(KEY_SERVER_URL, currentServerUrl).apply();
            loadServerUrl(currentServerUrl);
            Toast.makeText(this, "已重置为: " + DEFAULT_SERVER_URL, Toast.LENGTH_SHORT).show();
        });

        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, and clears the failure flag so that a successful
        // back navigation can hide the error panel.
        if (webView != null && webView.canGoBack()) {
            mainFrameFailed = false;
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy() so that it is released while the
            // activity is being torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
}
