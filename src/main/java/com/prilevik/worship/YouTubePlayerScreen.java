/*
 * Builds a screen that plays a YouTube video or playlist inside a WebView, with a toolbar, a title
 * label, a player area, a status line and playback buttons. The WebView loads generated HTML that
 * drives the YouTube IFrame API and reports player events back through a JavaScript bridge, tagged
 * with a per-load session token. Events are moved to the main thread and applied to shared flags
 * (ready, active, playerFailed) that decide the status text and the keep-screen-on state. The host
 * forwards its lifecycle through onHostStart, onHostStop and handleBack. close tears everything
 * down once, and detaching the root view also triggers it.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class YouTubePlayerScreen {
    private static String tr(String m){return I18n.t("YouTubePlayerScreen",m);}
    private static final String BRIDGE="PraiseYouTubeEvents";private static final int WRAP=-2,MATCH=-1;
    private final Activity activity;private final FrameLayout root,playerHolder;private final LinearLayout page;private final TextView status;
    private final YouTubeLibrary.Entry entry;private String currentVideoId,session;private WebView webView;private View fullscreen;private WebChromeClient.CustomViewCallback fullscreenCallback;
    private final Handler main=new Handler(Looper.getMainLooper());private boolean active=true,ready,closed,playerFailed;
    /**
     * Posted 18 seconds after each load, and cancelled on ready, error or close; it only shows the
     * slow-loading alert if no ready event has arrived in that time.
     */
    private final Runnable readinessTimeout=()->{if(!closed&&!ready)showStatus(tr("YouTube 加载较慢，可以重试或在 YouTube 打开。"),true);};
    YouTubePlayerScreen(Activity activity,YouTubeLibrary.Entry entry,Runnable openList){
        this.activity=activity;this.entry=entry;currentVideoId=entry.videoId;root=new FrameLayout(activity);root.setBackgroundColor(0xff0c1213);
        page=column();root.addView(page,new FrameLayout.LayoutParams(MATCH,MATCH));
        LinearLayout toolbar=row();toolbar.setGravity(Gravity.CENTER_VERTICAL);toolbar.setPadding(dp(8),dp(3),dp(12),dp(3));
        toolbar.addView(action("‹",tr("关闭 YouTube 播放器"),openList),new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=Ui.text(activity,tr("YouTube 赞美诗"),21,0xfff4eddb);Ui.bold(title);toolbar.addView(title,new LinearLayout.LayoutParams(0,WRAP,1));
        toolbar.addView(action(tr("在 YouTube 打开"),tr("在 YouTube 打开当前视频"),this::openCurrent),new LinearLayout.LayoutParams(WRAP,dp(48)));
        page.addView(toolbar,new LinearLayout.LayoutParams(MATCH,WRAP));
        TextView label=Ui.text(activity,entry.displayName(),15,0xffdec18f);Ui.singleLine(label);label.setPadding(dp(19),dp(7),dp(19),dp(12));page.addView(label,new LinearLayout.LayoutParams(MATCH,WRAP));
        playerHolder=new FrameLayout(activity);playerHolder.setBackgroundColor(Color.BLACK);playerHolder.setMinimumHeight(dp(200));page.addView(playerHolder,new LinearLayout.LayoutParams(MATCH,0,1));
        LinearLayout controls=column();controls.setPadding(dp(16),dp(10),dp(16),dp(12));
        status=Ui.text(activity,"",14,0xfff4eddb);status.setMinHeight(dp(43));status.setGravity(Gravity.CENTER);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);controls.addView(status,new LinearLayout.LayoutParams(MATCH,WRAP));
        LinearLayout actions=row();
        // Previous and next buttons exist only for entries with a playlist id; runScript drops
        // their commands until the player is ready and the screen is active.
        if(!entry.playlistId.isEmpty()){actions.addView(action(tr("上一首"),tr("YouTube 歌单上一首"),()->runScript("previous")),weight());actions.addView(action(tr("下一首"),tr("YouTube 歌单下一首"),()->runScript("next")),weight());
        }
        actions.addView(action(tr("重新加载"),tr("重新加载 YouTube 播放器"),this::loadPlayer),weight());controls.addView(actions,new LinearLayout.LayoutParams(MATCH,WRAP));
        TextView note=Ui.text(activity,tr("前台播放，离开应用会暂停。视频、广告和播放权限由 YouTube 提供。"),12,0xffa9b1a9);note.setGravity(Gravity.CENTER);note.setPadding(dp(6),dp(7),dp(6),0);controls.addView(note,new LinearLayout.LayoutParams(MATCH,WRAP));
        // Closing on detach means the WebView is destroyed even if the host never calls close
        // itself.
        page.addView(controls,new LinearLayout.LayoutParams(MATCH,WRAP));root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){@Override public void onViewAttachedToWindow(View v){}@Override public void onViewDetachedFromWindow(View v){close();}});
        loadPlayer();
    }
    /**
     * onHostStart resumes the WebView and marks the page active again, but does not restart
     * playback; the page's praiseSetActive only pauses when it is given false.
     */
    View view(){return root;}void onHostStart(){if(closed)return;active=true;if(webView!=null){webView.onResume();webView.evaluateJavascript("window.praiseSetActive&&window.praiseSetActive(true)",null);}}
    /**
     * The pause script is sent before WebView.onPause, and keep-screen-on is cleared so a stopped
     * host doesn't hold the display awake.
     */
    void onHostStop(){if(closed)return;active=false;root.setKeepScreenOn(false);if(webView!=null){webView.evaluateJavascript("window.praiseSetActive&&window.praiseSetActive(false)",null);webView.onPause();}showStatus(tr("已暂停，返回后可点按视频继续。"),false);}
    /**
     * Back is consumed only to leave fullscreen; otherwise it returns false so the host can handle
     * it.
     */
    boolean handleBack(){if(fullscreen==null)return false;hideFullscreen();return true;}
    /**
     * Idempotent: removeCallbacksAndMessages(null) drops the pending timeout and any queued bridge
     * events, and every later entry point returns early on closed.
     */
    void close(){if(closed)return;closed=true;active=false;main.removeCallbacksAndMessages(null);root.setKeepScreenOn(false);hideFullscreen();destroyWebView();}
    /**
     * Each reload replaces the WebView and creates a fresh session UUID, so events still arriving
     * from the old page fail the token check in receiveEvent. It also resets currentVideoId to the
     * entry's video.
     */
    private void loadPlayer(){if(closed)return;hideFullscreen();destroyWebView();ready=false;playerFailed=false;session=UUID.randomUUID().toString();currentVideoId=entry.videoId;showStatus(tr("正在加载 YouTube 播放器…"),false);final WebView next;
        // Creating a WebView can throw when the system WebView is unavailable; in that case
        // webView stays null and no timeout is posted.
        try{next=new WebView(activity);}catch(RuntimeException e){showStatus(tr("请更新 Android System WebView，或点「在 YouTube 打开」。"),true);return;}
        webView=next;WebSettings settings=next.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setSupportMultipleWindows(false);settings.setJavaScriptCanOpenWindowsAutomatically(false);
        next.setBackgroundColor(Color.BLACK);next.setContentDescription(tr("YouTube 官方视频播放器"));next.addJavascriptInterface(new Events(),BRIDGE);next.setWebViewClient(new PlayerClient());next.setWebChromeClient(new PlayerChrome());playerHolder.addView(next,new FrameLayout.LayoutParams(MATCH,MATCH));
        // The player page is served from a package-scoped HTTPS origin.
        String origin="https://"+activity.getPackageName().toLowerCase(Locale.ROOT);
        // The base URL gives the page the same package-derived origin that html() passes to the
        // player as origin. The old timeout is removed before a new one is posted, so only one is
        // ever pending.
        next.loadDataWithBaseURL(origin+"/",html(origin),"text/html","utf-8",origin+"/");main.removeCallbacks(readinessTimeout);main.postDelayed(readinessTimeout,18000);
    }
    /**
     * The field is cleared first so later calls see no WebView; the bridge is removed and the page
     * blanked before destroy.
     */
    private void destroyWebView(){if(webView==null)return;WebView old=webView;webView=null;old.removeJavascriptInterface(BRIDGE);old.stopLoading();old.onPause();playerHolder.removeView(old);old.loadUrl("about:blank");old.destroy();}
    /**
     * setText is skipped when the text is unchanged, so an identical message isn't set again on
     * the live region; colour and description are always updated.
     */
    private void showStatus(String value,boolean alert){if(!value.contentEquals(status.getText()))status.setText(value);status.setTextColor(alert?0xffdec18f:0xfff4eddb);status.setContentDescription(tr("YouTube 播放状态，")+value);}
    /**
     * Callers only pass the constants "previous" or "next", which are placed inside a JavaScript
     * string literal.
     */
    private void runScript(String command){if(closed||!active||!ready||webView==null)return;webView.evaluateJavascript("window.praiseControl&&window.praiseControl('"+command+"')",null);}
    private void openCurrent(){String target=entry.url;if(currentVideoId!=null&&currentVideoId.matches("[A-Za-z0-9_-]{11}")){Uri.Builder builder=Uri.parse("https://www.youtube.com/watch").buildUpon().appendQueryParameter("v",currentVideoId);
        if(!entry.playlistId.isEmpty())builder.appendQueryParameter("list",entry.playlistId);target=builder.build().toString();}openExternal(target);}
    /**
     * Only https URLs without user info are accepted, with host youtube.com, any subdomain of
     * youtube.com, or youtu.be; m.youtube.com passes and youtube.com.example fails. Anything else
     * is dropped silently. onHostStop pauses the player before launching, and if no app can handle
     * the link, onHostStart undoes that and a toast is shown.
     */
    private void openExternal(String value){Uri uri=Uri.parse(value);if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getUserInfo()!=null)return;String host=uri.getHost();
        if(host==null||(!host.equalsIgnoreCase("youtube.com")&&!host.toLowerCase(Locale.ROOT).endsWith(".youtube.com")&&!host.equalsIgnoreCase("youtu.be")))return;onHostStop();try{activity.startActivity(new Intent(Intent.ACTION_VIEW,uri).putExtra(Intent.EXTRA_REFERRER,Uri.parse("android-app://"+activity.getPackageName())));}catch(ActivityNotFoundException ignored){onHostStart();Toast.makeText(activity,tr("找不到可打开 YouTube 的应用"),Toast.LENGTH_SHORT).show();}}
    /**
     * Both fields are cleared before the callback, so a re-entrant onHideCustomView finds nothing
     * to hide and returns.
     */
    private void hideFullscreen(){if(fullscreen==null)return;View view=fullscreen;fullscreen=null;root.removeView(view);WebChromeClient.CustomViewCallback callback=fullscreenCallback;fullscreenCallback=null;if(callback!=null)callback.onCustomViewHidden();}
    /**
     * Runs on the main thread, posted by Events. The page sends an empty id when it can't read
     * one, so only well-formed ids replace currentVideoId.
     */
    private void receiveEvent(String eventSession,String kind,int code,String videoId){if(closed||!session.equals(eventSession))return;if(videoId!=null&&videoId.matches("[A-Za-z0-9_-]{11}"))currentVideoId=videoId;switch(kind){
        // The current active flag is pushed to the page because loading may have finished while
        // the host was stopped; in that case onHostStop runs again to pause the WebView and show
        // the paused status. The tap-to-play prompt is not shown over an existing error.
        case"ready":ready=true;main.removeCallbacks(readinessTimeout);if(webView!=null)webView.evaluateJavascript("window.praiseSetActive&&window.praiseSetActive("+active+")",null);if(!active)onHostStop();else if(!playerFailed)showStatus(tr("点按视频画面中的播放键即可播放。"),false);break;
        case"blocked":showStatus(tr("请点按视频画面中的播放键继续。"),false);break;
        case"error":playerFailed=true;root.setKeepScreenOn(false);main.removeCallbacks(readinessTimeout);showStatus(errorText(code),true);break;
        // State codes are handled as 1 playing, 2 paused, 3 buffering and 0 ended. Playing while
        // inactive re-sends the pause and leaves the status alone. Playing clears playerFailed,
        // while other states keep an error message in place. For example, after error 150 a state
        // 2 is ignored, but a state 1 shows the playing status again.
        case"state":if(code==1&&!active){if(webView!=null)webView.evaluateJavascript("window.praiseSetActive&&window.praiseSetActive(false)",null);break;}if(code==1)playerFailed=false;else if(playerFailed)break;root.setKeepScreenOn(active&&code==1);
            if(code==1)showStatus(tr("正在播放 · YouTube"),false);else if(code==2)showStatus(tr("已暂停 · YouTube"),false);else if(code==3)showStatus(tr("正在缓冲，请稍候…"),false);else if(code==0)showStatus(tr("本视频播放结束 · YouTube"),false);break;
    }}
    /**
     * Code -1, which the page sends when the API script fails to load, and any unlisted code fall
     * through to the generic retry message.
     */
    private static String errorText(int code){if(code==101||code==150)return tr("发布方限制了嵌入播放，请点「在 YouTube 打开」。");if(code==100)return tr("视频已移除或设为私享，可在 YouTube 查看。");if(code==5||code==153)return code==5?tr("此设备暂时无法播放该视频，可以在 YouTube 打开。"):tr("YouTube 暂未接受当前播放器身份，可以重试或在 YouTube 打开。");return tr("该视频暂时无法播放，可以重试或在 YouTube 打开。");}
    /**
     * A JSONException is rethrown unchecked, so html() never returns a partial config.
     */
    private String html(String origin){JSONObject config=new JSONObject();try{config.put("video",entry.videoId).put("list",entry.playlistId).put("start",entry.startSeconds).put("index",entry.playlistIndex).put("origin",origin).put("token",session);}catch(JSONException e){throw new IllegalStateException(e);}
        String json=config.toString().replace("<","\\u003c").replace(">","\\u003e");
        // Playlist-only entries are cued at cfg.index once the player is ready. Each emit passes
        // cfg.token so the native side can match the session. The page marks itself inactive and
        // pauses when it is hidden or its pagehide event fires.
        return "<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">\n<style>html,body{margin:0;padding:0;width:100%;height:100%;min-width:200px;min-height:200px;background:#000}\n#player{position:absolute;inset:0;width:100%;height:100%;min-width:200px;min-height:200px}</style>\n</head><body><div id=\"player\"></div><script>\n(function(){\n  var cfg="+json+",player=null,active=true;\n  function current(){try{return player.getVideoData().video_id||'';}catch(e){return '';}}\n  function emit(kind,value){try{PraiseYouTubeEvents.event(cfg.token,kind,value||0,current());}catch(e){}}\n  function pause(){try{if(player)player.pauseVideo();}catch(e){}}\n  window.praiseSetActive=function(value){active=!!value;if(!active)pause();};\n  window.praiseControl=function(action){\n    if(!active||!player)return;\n    if(action==='next')player.nextVideo();\n    else if(action==='previous')player.previousVideo();\n  };\n  document.addEventListener('visibilitychange',function(){if(document.hidden){active=false;pause();}});\n  window.addEventListener('pagehide',pause);\n  window.onYouTubeIframeAPIReady=function(){\n    var vars={controls:1,autoplay:0,playsinline:1,fs:1,origin:cfg.origin,widget_referrer:cfg.origin+'/',start:cfg.start};\n    if(cfg.list){vars.listType='playlist';vars.list=cfg.list;}\n    var options={width:'100%',height:'100%',playerVars:vars,events:{\n      onReady:function(){\n        if(cfg.list&&!cfg.video)player.cuePlaylist({listType:'playlist',list:cfg.list,index:cfg.index,startSeconds:cfg.start});\n        if(!active)pause();emit('ready',0);\n      },\n      onStateChange:function(event){if(event.data===1&&!active)pause();emit('state',event.data);},\n      onError:function(event){emit('error',event.data);},\n      onAutoplayBlocked:function(){emit('blocked',0);}\n    }};\n    if(cfg.video)options.videoId=cfg.video;\n    player=new YT.Player('player',options);\n  };\n  var script=document.createElement('script');script.src='https://www.youtube.com/iframe_api';\n  script.onerror=function(){emit('error',-1);};document.head.appendChild(script);\n})();\n</script></body></html>\n";
    }
    private final class PlayerClient extends WebViewClient{
        /**
         * Subframe navigations stay inside the WebView; only main-frame navigations are routed.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){if(!request.isForMainFrame())return false;return routeMainNavigation(request.getUrl());}
        @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view,String url){
            Uri uri=Uri.parse(url);if("https".equalsIgnoreCase(uri.getScheme())&&"www.youtube.com".equalsIgnoreCase(uri.getHost())&&uri.getPath()!=null&&uri.getPath().startsWith("/embed/"))return false;return routeMainNavigation(uri);
        }
        /**
         * about:blank is allowed because destroyWebView loads it. Every other URL returns true, so
         * the WebView never navigates the main frame itself and non-YouTube targets are simply
         * dropped by openExternal.
         */
        private boolean routeMainNavigation(Uri uri){if("about:blank".equals(uri.toString()))return false;openExternal(uri.toString());return true;}
        /**
         * Only main-frame failures are reported; subresource errors are ignored.
         */
        @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())showStatus(tr("YouTube 暂时无法连接，可以重试或在 YouTube 打开。"),true);}
        /**
         * SSL errors are always cancelled, never proceeded.
         */
        @Override @SuppressWarnings("deprecation") public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel();showStatus(tr("YouTube 安全连接暂时失败，可以重试或在 YouTube 打开。"),true);}
    }
    private final class PlayerChrome extends WebChromeClient{
        /**
         * The fullscreen view is laid over the page inside root. A second request, or one after
         * close, is refused by calling onCustomViewHidden straight away.
         */
        @Override public void onShowCustomView(View view,WebChromeClient.CustomViewCallback callback){if(closed||fullscreen!=null){callback.onCustomViewHidden();return;}fullscreen=view;fullscreenCallback=callback;root.addView(view,new FrameLayout.LayoutParams(MATCH,MATCH));}
        @Override public void onHideCustomView(){hideFullscreen();}
    }
    /**
     * Bridge methods are called off the UI thread, so the event is posted to main. The length caps
     * fit a 36-character UUID, the longest kind "blocked" and an 11-character or empty video id;
     * anything longer or null is dropped.
     */
    public final class Events{@JavascriptInterface public void event(String eventSession,String kind,int code,String videoId){if(eventSession==null||eventSession.length()>40||kind==null||kind.length()>12||videoId==null||videoId.length()>11)return;main.post(()->receiveEvent(eventSession,kind,code,videoId));}}
    /**
     * Layout helpers: row and column are plain LinearLayouts, weight gives equal-width 48dp
     * buttons, and dp converts through Ui.dp.
     */
    private LinearLayout column(){LinearLayout view=row();view.setOrientation(LinearLayout.VERTICAL);return view;}private LinearLayout row(){return new LinearLayout(activity);}private LinearLayout.LayoutParams weight(){return new LinearLayout.LayoutParams(0,dp(48),1);}private TextView action(String value,String description,Runnable action){TextView view=Ui.action(activity,value,description,action);view.setTextColor(0xffdec18f);view.setPadding(dp(10),0,dp(10),0);return view;}private int dp(float value){return Ui.dp(activity,value);}
}
